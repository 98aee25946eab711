/*
 * Checks what enabling and disabling leave behind and how the command answers bad callers and bad
 * input. The checks cover the default config with max-scale 10, an empty frames table, the image
 * command, cancelled animations and a closed pool after disable, and help for bare or unknown
 * subcommands. They also cover refusals for the console and for a player without garvetro.create,
 * and tab completion offered only to players.
 */
package com.garvetro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import org.junit.jupiter.api.Test;

class LifecycleTest extends PluginTestBase {

    @Test
    void enableWritesConfigMakesTableAndRegistersCommand() throws Exception {
        // Enabling writes the default config under plugins/GarveTro in the server's temporary
        // folder.
        assertTrue(Files.readString(folder.resolve("plugins/GarveTro/config.yml")).contains("max-scale: 10"));
        try (Connection conn = plugin.getDatabase().getConnection()) {
            // COUNT(*) on frames proves init created the table, and it is zero because each test
            // starts in a fresh folder.
            assertEquals(0, conn.createStatement().executeQuery("SELECT COUNT(*) FROM frames").getInt(1));
        }
        assertNotNull(server.getPluginCommand("image"));
    }

    @Test
    void disableStopsAnimationsAndClosesPool() throws Exception {
        // After disable the animation scheduler reports cancelled and the closed pool refuses
        // connections.
        server.disablePlugin(plugin);
        assertTrue(plugin.getAnimationScheduler().isCancelled());
        assertThrows(SQLException.class, () -> plugin.getDatabase().getConnection());
    }

    @Test
    void bareAndUnknownSubcommandsShowHelp() {
        command("/garvetro");
        // /image reaches the same handler as /garvetro, so both print the help header.
        command("/image bogus");
        assertEquals(2, player.messages.stream().filter("=== GarveTro Help ==="::equals).count());
    }

    @Test
    void consoleAndUnpermittedPlayerAreRefused() {
        server.dispatchCommand(server.getConsoleSender(), "garvetro create x 1");
        // The lists must match exactly, so each refusal must be the only message sent.
        assertEquals(List.of("Only players can use this command."), server.getConsoleSender().messages);
        player.setPermission("garvetro.create", false);
        command("/garvetro create x 1");
        assertEquals(List.of("No permission."), player.messages);
    }

    @Test
    void tabCompletesSubcommandsForPlayersOnly() {
        assertEquals(List.of("delete"), server.tabComplete(player, "/garvetro de"));
        assertEquals(List.of("near"), server.tabComplete(player, "/garvetro delete n"));
        // The console gets no completions, even for an empty argument.
        assertEquals(List.of(), server.tabComplete(server.getConsoleSender(), "/garvetro "));
    }
}
