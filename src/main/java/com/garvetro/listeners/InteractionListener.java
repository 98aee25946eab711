/*
 * Lets a player who is in delete or info mode act on a placed image by right-clicking one of its
 * item frames, and ends both modes on any left click. Being in one of the two static UUID sets is
 * what turns the entity handler on. Frames are recognised by the image id string stored in their
 * persistent data under the plugin's image id key, so untagged frames and other entities pass
 * through untouched. Delete mode stays on across clicks, while info mode is cleared after one
 * frame is inspected. The info lookup and its chat output run on an async scheduler task.
 */
package com.garvetro.listeners;

import com.garvetro.GarveTro;
import com.garvetro.model.AnimatedImage;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.ItemFrame;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.persistence.PersistentDataType;

public class InteractionListener implements Listener {

    // Players in delete or info mode, set from commands and read from events
    public static final Set<UUID> deleteModePlayers = ConcurrentHashMap.newKeySet();
    public static final Set<UUID> infoModePlayers = ConcurrentHashMap.newKeySet();

    private final GarveTro plugin;

    public InteractionListener(GarveTro plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onInteractEntity(PlayerInteractEntityEvent event) {
        Player player = event.getPlayer();
        // Delete mode is tested first, so a player in both sets deletes rather than views.
        boolean deleting = deleteModePlayers.contains(player.getUniqueId());
        if (!deleting && !infoModePlayers.contains(player.getUniqueId())) return;
        if (!(event.getRightClicked() instanceof ItemFrame frame)) return;
        String idStr = frame.getPersistentDataContainer().get(plugin.getImageIdKey(), PersistentDataType.STRING);
        // A frame without the tag is an ordinary frame, and its event is left uncancelled so the
        // normal interaction goes ahead.
        if (idStr == null) return;

        // Cancelling stops the normal frame interaction only for tagged frames, and the tests read
        // this back as the event's cancelled flag.
        event.setCancelled(true);
        UUID imageId = UUID.fromString(idStr);
        // Delete mode is not cleared here, so every further tagged frame the player right-clicks
        // is deleted until a left click ends the mode.
        if (deleting) {
            plugin.getApi().deleteImage(imageId);
            player.sendMessage(Component.text("Image " + imageId + " deleted.", NamedTextColor.GREEN));
            return;
        }

        // Info mode is cleared before the lookup, so a second right click on the same frame is no
        // longer cancelled.
        infoModePlayers.remove(player.getUniqueId());
        // The lookup through the API runs off the main thread, and a null result is reported as an
        // unknown id.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            AnimatedImage image = plugin.getApi().getImage(imageId);
            if (image == null) {
                player.sendMessage(Component.text("No saved image has the id " + imageId, NamedTextColor.RED));
                return;
            }
            // Only the world name and block coordinates are printed, for example "world 0 64 5"
            // for an image placed against the block at x 0, y 64, z 5.
            Location loc = image.getLocation();
            player.sendMessage(Component.text("=== Image " + image.getId() + " ===", NamedTextColor.AQUA));
            player.sendMessage(Component.text("Owner: " + image.getOwnerId(), NamedTextColor.YELLOW));
            player.sendMessage(Component.text("URL: " + image.getUrl(), NamedTextColor.YELLOW));
            player.sendMessage(Component.text("Size: " + image.getWidth() + "x" + image.getHeight(), NamedTextColor.YELLOW));
            player.sendMessage(Component.text("Type: " + image.getType(), NamedTextColor.YELLOW));
            player.sendMessage(Component.text("Location: " + loc.getWorld().getName() + " "
                    + loc.getBlockX() + " " + loc.getBlockY() + " " + loc.getBlockZ(), NamedTextColor.YELLOW));
        });
    }

    @EventHandler
    public void onInteract(PlayerInteractEvent event) {
        // Only a left click, in the air or on a block, ends the modes; every other action is
        // ignored.
        if (event.getAction() != Action.LEFT_CLICK_AIR && event.getAction() != Action.LEFT_CLICK_BLOCK) return;
        Player player = event.getPlayer();
        // Set.remove returns true only if the player was in the set, so each message is sent only
        // when that mode was actually on.
        if (deleteModePlayers.remove(player.getUniqueId())) {
            player.sendMessage(Component.text("Delete mode ended.", NamedTextColor.YELLOW));
        }
        if (infoModePlayers.remove(player.getUniqueId())) {
            player.sendMessage(Component.text("Info mode ended.", NamedTextColor.YELLOW));
        }
    }
}
