/*
 * Operations on a placed image, addressed by its UUID. Deleting stops the animation at once, then
 * schedules item-frame removal on the main thread and row deletion on an async thread, so both
 * happen after the call returns and in no fixed order. Pause and resume only toggle the
 * scheduler's flag, and lookup reads the database row on the calling thread.
 */
package com.garvetro.api;

import com.garvetro.GarveTro;
import com.garvetro.model.AnimatedImage;
import com.garvetro.storage.Database;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.entity.ItemFrame;
import org.bukkit.persistence.PersistentDataType;

public class GarveTroAPI {

    private final GarveTro plugin;

    public GarveTroAPI(GarveTro plugin) {
        this.plugin = plugin;
    }

    public void deleteImage(UUID imageId) {
        plugin.getAnimationScheduler().stopAnimation(imageId);
        
        // Remove the item frames on the main thread, searching all worlds
         Bukkit.getScheduler().runTask(plugin, () -> {
            for (World world : Bukkit.getWorlds()) {
                for (ItemFrame frame : world.getEntitiesByClass(ItemFrame.class)) {
                    if (frame.getPersistentDataContainer().has(plugin.getImageIdKey(), PersistentDataType.STRING)) {
                         String idStr = frame.getPersistentDataContainer().get(plugin.getImageIdKey(), PersistentDataType.STRING);
                         if (imageId.toString().equals(idStr)) {
                             frame.remove();
                         }
                    }
                }
            }
         });

        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            try (Connection conn = plugin.getDatabase().getConnection();
                 PreparedStatement stmt = conn.prepareStatement("DELETE FROM frames WHERE id = ?")) {
                 stmt.setString(1, imageId.toString());
                 stmt.executeUpdate();
            } catch (Exception e) {
                // A failed row delete is only logged; the frames are still removed and the
                // animation stopped.
                plugin.getLogger().warning("Failed to delete frame from DB: " + e.getMessage());
            }
        });
    }

    public void pauseAnimation(UUID imageId) {
        plugin.getAnimationScheduler().setPaused(imageId, true);
    }

    public void resumeAnimation(UUID imageId) {
        plugin.getAnimationScheduler().setPaused(imageId, false);
    }

    /**
     * Blocks the caller on the query. Returns null when no row matches or when any error occurs,
     * and such an error is printed.
     */
    public AnimatedImage getImage(UUID imageId) {
        // Looked up from the database
        AnimatedImage image = null;
        try (Connection conn = plugin.getDatabase().getConnection();
             PreparedStatement stmt = conn.prepareStatement("SELECT * FROM frames WHERE id = ?")) {
             stmt.setString(1, imageId.toString());
             ResultSet rs = stmt.executeQuery();
             if (rs.next()) {
                 image = Database.readImage(rs);
             }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return image;
    }
}
