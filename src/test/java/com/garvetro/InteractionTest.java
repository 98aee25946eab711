/*
 * Tests delete mode, info mode, deleting by radius and the animation-control commands, driven by
 * commands and interaction events dispatched on the PluginTestBase server. Images are placed at
 * different x positions so their frames stay apart, and their ids are read back from the frames'
 * persistent data tag. Placing, saving, deleting and animating run on scheduled or async tasks, so
 * results are polled with await instead of asserted right after a command.
 */
package com.garvetro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.util.List;
import java.util.UUID;

import org.bukkit.entity.ItemFrame;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.Test;

class InteractionTest extends PluginTestBase {

    /**
     * Every frame passed here comes from place and so carries the tag that UUID.fromString parses.
     */
    private UUID idOf(ItemFrame frame) {
        return UUID.fromString(frame.getPersistentDataContainer().get(plugin.getImageIdKey(), PersistentDataType.STRING));
    }

    /**
     * Returns true when a handler cancelled the right click, which InteractionListener does only
     * when it acted on a tagged frame in one of the modes.
     */
    private boolean rightClick(ItemFrame frame) {
        return server.dispatchEvent(new PlayerInteractEntityEvent(player, frame)).isCancelled();
    }

    /** Waits until the frame has changed colour twice, so that the animations have stepped more than once. */
    private void awaitTwoSteps(ItemFrame frame) throws InterruptedException {
        // Demanding a non-zero colour keeps a moment with no map from counting as a step.
        for (int step = 0; step < 2; step++) {
            int before = colorAt(frame);
            await("the GIF to step", () -> colorAt(frame) != before && colorAt(frame) != 0);
        }
    }

    @Test
    void deleteModeRemovesTheClickedImageOnly() throws Exception {
        String url = serve("halves.png", png(Color.RED, Color.BLUE));
        // A 2 by 1 image at x 0 and a 1 by 1 image at x 4 keep the two images' frames apart.
        List<ItemFrame> doomed = place(url, 2, 1, 0);
        List<ItemFrame> kept = place(url, 1, 1, 4);
        command("/garvetro delete");
        // Clicking the doomed image's second frame must remove both of its frames and its row, not
        // just the clicked frame.
        assertTrue(rightClick(doomed.get(1)));
        await("the frames gone", () -> framesOf(idOf(doomed.get(0)).toString()).isEmpty());
        await("the row gone", () -> plugin.getApi().getImage(idOf(doomed.get(0))) == null);
        // Only the kept image's single frame may remain in the world, and its row must still
        // exist.
        assertEquals(kept, world.getEntitiesByClass(ItemFrame.class));
        assertNotNull(plugin.getApi().getImage(idOf(kept.get(0))));
        // A left click in the air ends delete mode, after which right-clicking a tagged frame is
        // neither cancelled nor removes it.
        click(Action.LEFT_CLICK_AIR, 0, 0, 0, null);
        assertTrue(told("Delete mode ended."));
        assertTrue(!rightClick(kept.get(0)) && kept.get(0).getWorld().getEntities().contains(kept.get(0)));
    }

    @Test
    void infoModeShowsOneImage() throws Exception {
        String url = serve("halves.png", png(Color.RED, Color.BLUE));
        ItemFrame frame = place(url, 1, 1, 0).get(0);
        command("/garvetro info");
        assertTrue(rightClick(frame));
        // The location line shows the clicked block at z 5, which is the stored origin, not the
        // frame's own block.
        await("the details", () -> told("URL: " + url) && told("Location: world 0 64 5"));
        assertTrue(told("=== Image " + idOf(frame)) && told("Size: 1x1") && told("Type: image"));
        // Info mode ends after one use, so the second click passes through uncancelled.
        assertTrue(!rightClick(frame));
    }

    @Test
    void deleteNearCountsAndRemovesCloseFrames() throws Exception {
        String url = serve("halves.png", png(Color.RED, Color.BLUE));
        place(url, 2, 1, 0);
        ItemFrame far = place(url, 1, 1, 40).get(0);
        // A radius of 6 around the player at 0 64 0 reaches the two frames placed from x 0, about
        // four blocks away, but not the one at x 40.
        command("/garvetro delete near 6");
        assertTrue(told("Deleted 2 item frames within 6 blocks."));
        await("the close frames gone", () -> world.getEntitiesByClass(ItemFrame.class).equals(List.of(far)));
    }

    @Test
    void pauseResumeAndStopAllControlAnimations() throws Exception {
        String url = serve("flash.gif", gif());
        ItemFrame paused = place(url, 1, 1, 0).get(0);
        ItemFrame playing = place(url, 1, 1, 2).get(0);
        // While the playing image steps twice, the paused one must keep its colour, and after
        // resume it must step on its own.
        command("/garvetro pause " + idOf(paused));
        awaitTwoSteps(playing);
        int held = colorAt(paused);
        awaitTwoSteps(playing);
        assertEquals(held, colorAt(paused));
        command("/garvetro resume " + idOf(paused));
        awaitTwoSteps(paused);

        // After stopall neither earlier image may change while a newly placed image, used as a
        // clock, steps twice.
        command("/garvetro stopall");
        assertTrue(told("All animations stopped."));
        ItemFrame clock = place(url, 1, 1, 4).get(0);
        awaitTwoSteps(clock);
        int first = colorAt(paused);
        int second = colorAt(playing);
        awaitTwoSteps(clock);
        assertEquals(first, colorAt(paused));
        assertEquals(second, colorAt(playing));
    }

    @Test
    void badUuidAndRadiusAreRefused() {
        // The two bad UUIDs, for pause and for resume, each get "Invalid UUID.", and the
        // non-numeric radius gets "Invalid radius.".
        command("/garvetro pause not-a-uuid");
        command("/garvetro resume 123");
        command("/garvetro delete near far");
        assertEquals(2, player.messages.stream().filter("Invalid UUID."::equals).count());
        assertTrue(told("Invalid radius."));
    }
}
