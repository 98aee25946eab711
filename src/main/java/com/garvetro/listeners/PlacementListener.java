/*
 * Turns a player's open placement session into a wall of item frames that show the image. A right
 * click on the side of a block ends the session and starts an asynchronous download through
 * ImageManager. Its callback then moves to the main thread to spawn a width by height grid of
 * frames, each tagged with a fresh image id and given its map tile. The image is then saved to the
 * database on an async task and, if any frame got a map, handed to the animation scheduler. A left
 * click while a session is open cancels the session instead.
 */
package com.garvetro.listeners;

import com.garvetro.GarveTro;
import com.garvetro.manager.ImageManager;
import com.garvetro.model.AnimatedImage;
import com.garvetro.model.ImageRecord;
import com.garvetro.scheduler.AnimationScheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.ItemFrame;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.persistence.PersistentDataType;

public class PlacementListener implements Listener {

    private final GarveTro plugin;

    public PlacementListener(GarveTro plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onInteract(PlayerInteractEvent event) {
        Player player = event.getPlayer();
        ImageManager imageManager = plugin.getImageManager();
        ImageManager.PlacementSession session = imageManager.getPlacementSession(player);
        // Players with no open session return here, so this handler does nothing for ordinary
        // clicks.
        if (session == null) return;

        if (event.getAction() == Action.LEFT_CLICK_AIR || event.getAction() == Action.LEFT_CLICK_BLOCK) {
            imageManager.endPlacementSession(player);
            player.sendMessage(Component.text("Placement cancelled.", NamedTextColor.YELLOW));
            return;
        }
        // Only a right click on an actual block places the image, and a right click in the air
        // leaves the session open.
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK || event.getClickedBlock() == null) return;

        BlockFace face = event.getBlockFace();
        // Frames go only on the sides of blocks. A top or bottom face is refused and the session
        // stays open, so the player can click again.
        if (face == BlockFace.UP || face == BlockFace.DOWN) {
            player.sendMessage(Component.text("Click the side of a block to place the image.", NamedTextColor.RED));
            return;
        }

        // The session ends before the download starts, so a second right click during loading
        // finds no session and places nothing.
        event.setCancelled(true);
        imageManager.endPlacementSession(player);
        Location origin = event.getClickedBlock().getLocation();
        player.sendMessage(Component.text("Loading image...", NamedTextColor.YELLOW));
        // A null record means nothing usable came from the URL, such as a text file, and it is
        // reported without spawning any frames.
        imageManager.downloadImage(session.getUrl(), session.getWidth(), session.getHeight()).thenAccept(record -> {
            if (record == null) {
                player.sendMessage(Component.text("Could not load an image from " + session.getUrl(), NamedTextColor.RED));
                return;
            }
            // The callback may run on another thread, so spawning is moved to the server thread
            // with runTask, as Bukkit entity calls require.
            Bukkit.getScheduler().runTask(plugin, () -> place(player, session, origin, face, record));
        });
    }

    /**
     * Rows y run from 0 to height-1 and columns x from 0 to width-1, and
     * ImageManager.frameLocation maps each cell from the origin and face. For example, a 2 by 1
     * image on the north face of the block at 0 64 5 puts frames at x 0 and x -1, and the tests
     * find the x 0 frame at z 4.
     */
    private void place(Player player, ImageManager.PlacementSession session, Location origin, BlockFace face, ImageRecord record) {
        UUID imageId = UUID.randomUUID();
        List<AnimationScheduler.ItemFrameMapContext> mappedFrames = new ArrayList<>();
        for (int y = 0; y < session.getHeight(); y++) {
            for (int x = 0; x < session.getWidth(); x++) {
                Location loc = ImageManager.frameLocation(origin, face, x, y);
                // The spawn consumer sets the facing and the id tag before the entity joins the
                // world, so the frame already carries its tag when it appears.
                ItemFrame frame = loc.getWorld().spawn(loc, ItemFrame.class, spawned -> {
                    spawned.setFacingDirection(face);
                    spawned.getPersistentDataContainer().set(plugin.getImageIdKey(), PersistentDataType.STRING, imageId.toString());
                });
                // A null context means the frame got no map to animate; the frame stays in the
                // world but is left out of the list.
                AnimationScheduler.ItemFrameMapContext context = plugin.getImageManager().applyMap(frame, record, x, y);
                if (context != null) mappedFrames.add(context);
            }
        }

        // Video wins over animated, so a record that is both is saved as "video". A still picture
        // is saved as "image", which shows up in info mode as "Type: image".
        String type = record.isVideo() ? "video" : record.isAnimated() ? "gif" : "image";
        // The width is passed in the slot that Database stores as the scale column.
        AnimatedImage image = new AnimatedImage(imageId, player.getUniqueId(), origin, face,
                session.getWidth(), session.getHeight(), session.getUrl(), type);
        // The database write runs off the server thread. The frames are already in the world
        // before their row exists.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> plugin.getDatabase().saveImage(image));

        // Still images with mapped frames are handed to the scheduler too, which gets the record
        // together with the tile contexts.
        if (!mappedFrames.isEmpty()) {
            plugin.getAnimationScheduler().startAnimation(imageId, record, mappedFrames);
        }
        player.sendMessage(Component.text("Image placed. ID: " + imageId, NamedTextColor.GREEN));
    }
}
