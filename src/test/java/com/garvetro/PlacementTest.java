/*
 * End-to-end tests of placing images. They cover PNG tiles split across frames and saved, GIF
 * stepping and disposal, MP4 playback through ffmpeg, cancelled and refused placement, a URL that
 * is not an image, create's argument checks, and maps restored after a reload. Media comes from
 * the base class's local HTTP server and is placed by a command plus a dispatched right click.
 * Pixel checks read the colour the player sees through colorAt and poll with await, because
 * downloading and map drawing run on other tasks.
 */
package com.garvetro;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garvetro.animation.GifDecoder;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.net.URL;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.List;

import org.bukkit.block.BlockFace;
import org.bukkit.entity.ItemFrame;
import org.bukkit.event.block.Action;
import org.junit.jupiter.api.Test;

class PlacementTest extends PluginTestBase {

    @Test
    void pngIsSplitAcrossTaggedFramesAndSaved() throws Exception {
        String url = serve("halves.png", png(Color.RED, Color.BLUE));
        command("/garvetro create " + url + " 2 1");
        // With a session open, the placement listener cancels the right click on the north face of
        // block 0 64 5.
        assertTrue(click(Action.RIGHT_CLICK_BLOCK, 0, 64, 5, BlockFace.NORTH).isCancelled());
        await("the image placed", () -> told("Image placed"));
        List<ItemFrame> frames = world.getEntitiesByClass(ItemFrame.class);
        assertEquals(2, frames.size());
        // The second column of the 2 by 1 image lands at x -1, one block west of the first.
        ItemFrame left = frames.stream().filter(f -> f.getLocation().getBlockX() == 0).findFirst().orElseThrow();
        ItemFrame right = frames.stream().filter(f -> f.getLocation().getBlockX() == -1).findFirst().orElseThrow();
        assertEquals(4, left.getLocation().getBlockZ());
        assertEquals(BlockFace.NORTH, right.getFacing());
        // The PNG's red left half must end up on the x 0 frame and its blue right half on the x -1
        // frame.
        await("the picture's halves", () -> colorAt(left) == RED && colorAt(right) == BLUE);
        await("the row", () -> {
            try (Connection conn = plugin.getDatabase().getConnection();
                 ResultSet rs = conn.createStatement().executeQuery("SELECT * FROM frames")) {
                // The row keeps the clicked block's z of 5 rather than the frame's 4, and stores
                // the width 2 as scale.
                return rs.next() && rs.getString("url").equals(url) && rs.getInt("scale") == 2 && rs.getInt("height") == 1
                        && rs.getInt("z") == 5 && rs.getString("facing").equals("NORTH") && rs.getString("type").equals("image");
            } catch (Exception e) {
                return false;
            }
        });
    }

    @Test
    void gifStepsThroughItsFrames() throws Exception {
        ItemFrame frame = place(serve("flash.gif", gif()), 1, 1, 0).get(0);
        // The GIF's middle is red in its first frame and blue in its second, and the map must show
        // both in turn.
        await("the first frame", () -> colorAt(frame) == RED);
        await("the second frame", () -> colorAt(frame) == BLUE);
    }

    @Test
    void gifPatchesAreDrawnAtTheirPlaceAndDisposed() throws Exception {
        // The sample points 32 and 96 are the quarter centres of a 128 pixel frame, where each 8
        // pixel GIF patch fills one quarter.
        List<GifDecoder.GifFrame> frames = GifDecoder.readGif(new URL(serve("patches.gif", gif())), 1, 1);
        // Each frame's quarters: top left, top right, bottom left, bottom right; 0 is cleared
        int[][] quarters = {{RED, RED, RED, RED}, {RED, RED, RED, BLUE}, {GREEN, RED, RED, RED}, {0, BLUE, RED, RED}};
        // Frame 1 adds blue at the bottom right, and restoreToPrevious turns that corner back to
        // red for frame 2. Frame 2's green at the top left is then cleared to 0 by
        // restoreToBackgroundColor, so frame 3 shows 0 there beside its new blue at the top right.
        for (int i = 0; i < quarters.length; i++) {
            BufferedImage image = frames.get(i).getImage();
            assertArrayEquals(quarters[i], new int[] {image.getRGB(32, 32), image.getRGB(96, 32), image.getRGB(32, 96), image.getRGB(96, 96)});
        }
    }

    @Test
    void mp4IsStreamedOntoTheMaps() throws Exception {
        place(serve("empty.mp4", new byte[0]), 1, 1, 2); // ffmpeg can't open it; the rest play on
        // The test expects ffmpeg's lime to appear as Color.GREEN at the map's centre, even though
        // the empty file placed before it could not play.
        ItemFrame frame = place(serve("clip.mp4", mp4("lime")), 1, 1, 0).get(0);
        await("the video's pixels", () -> colorAt(frame) == GREEN);
    }

    @Test
    void leftClickCancelsAndTopFaceIsRefused() throws Exception {
        String url = serve("halves.png", png(Color.RED, Color.BLUE));
        command("/garvetro create " + url + " 1");
        // A top-face click is refused but keeps the session, and the left click then ends it. The
        // final north-face click is therefore not cancelled and spawns nothing.
        click(Action.RIGHT_CLICK_BLOCK, 0, 64, 5, BlockFace.UP);
        assertTrue(told("Click the side of a block"));
        click(Action.LEFT_CLICK_AIR, 0, 0, 0, null);
        assertTrue(told("Placement cancelled."));
        assertFalse(click(Action.RIGHT_CLICK_BLOCK, 0, 64, 5, BlockFace.NORTH).isCancelled());
        assertTrue(world.getEntitiesByClass(ItemFrame.class).isEmpty());
    }

    @Test
    void urlThatIsNoImageIsReported() throws Exception {
        // A text body gives no image, so the failure message is sent and no frame is spawned.
        command("/garvetro create " + serve("notes.txt", "just text".getBytes()) + " 1");
        click(Action.RIGHT_CLICK_BLOCK, 0, 64, 5, BlockFace.NORTH);
        await("the failure", () -> told("Could not load an image"));
        assertTrue(world.getEntitiesByClass(ItemFrame.class).isEmpty());
    }

    @Test
    void scaleAndArgumentsAreChecked() {
        // Scale 0 and scale 11 are refused, 11 being above the config's max-scale of 10. The
        // non-numeric height "y" also counts as an invalid scale, making three such messages,
        // while a missing scale gives the usage line.
        command("/garvetro create x 0");
        command("/garvetro create x 11");
        command("/garvetro create x 2 y");
        command("/garvetro create x");
        assertEquals(3, player.messages.stream().filter(m -> m.startsWith("Invalid scale")).count());
        assertTrue(told("Usage: /image create <url> <scale> [height]"));
    }

    @Test
    void imagesComeBackAfterReload() throws Exception {
        List<ItemFrame> frames = place(serve("halves.png", png(Color.RED, Color.BLUE)), 2, 1, 0);
        // The frames stay in the world across the disable with their items removed, so the fresh
        // enable must put the maps back from the stored rows.
        server.disablePlugin(plugin);
        frames.forEach(frame -> frame.setItem(null));
        plugin = (GarveTro) server.loadPlugin(getClass().getClassLoader());
        // The order of place's frames is not fixed, so left and right are picked by block x.
        ItemFrame left = frames.get(0).getLocation().getBlockX() == 0 ? frames.get(0) : frames.get(1);
        ItemFrame right = frames.get(0) == left ? frames.get(1) : frames.get(0);
        await("the restored picture", () -> colorAt(left) == RED && colorAt(right) == BLUE);
    }
}
