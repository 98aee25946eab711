// Stand-in for the Paper server and API, which can't be had here.
// The console start: one world and one player, Steve, at 0 64 0; the plug-in jar named on the command line is
// loaded as a server loads it, then each line read is what Steve or the console does (README.md lists them).
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Locale;

import javax.imageio.ImageIO;

import org.bukkit.block.BlockFace;
import org.bukkit.entity.ItemFrame;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.map.MapView;
import org.bukkit.plugin.java.JavaPlugin;

public final class Console {

    private Console() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("Usage: java -jar paper-stand-in-1.0-server.jar <plug-in jar>");
            System.exit(2);
        }
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] [%3$s] %5$s%6$s%n");
        File jar = new File(args[0]);
        Server server = new Server(new File("."), "world");
        World world = server.getWorld("world");
        Player player = server.addPlayer("Steve", new Location(world, 0, 64, 0), true);
        JavaPlugin plugin = server.loadPlugin(loaderFor(jar));
        System.out.println("Steve is at 0 64 0 in world. Type a line; stop ends.");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line = in.readLine(); line != null && !line.trim().equals("stop"); line = in.readLine()) {
            String[] w = line.trim().split("\\s+");
            try {
                switch (w[0]) {
                    case "right", "left" -> {
                        boolean left = w[0].equals("left");
                        if (w.length == 1) {
                            server.dispatchEvent(new PlayerInteractEvent(player, left ? Action.LEFT_CLICK_AIR : Action.RIGHT_CLICK_AIR, null, null));
                        } else {
                            server.dispatchEvent(new PlayerInteractEvent(player, left ? Action.LEFT_CLICK_BLOCK : Action.RIGHT_CLICK_BLOCK,
                                    point(world, w).getBlock(), BlockFace.valueOf(w[4].toUpperCase(Locale.ROOT))));
                        }
                    }
                    case "frame" -> {
                        Location at = point(world, w);
                        ItemFrame frame = world.getEntitiesByClass(ItemFrame.class).stream()
                                .filter(f -> f.getLocation().getBlock().getLocation().distanceSquared(at) == 0).findFirst().orElse(null);
                        if (frame == null) System.out.println("No item frame at " + w[1] + " " + w[2] + " " + w[3] + ".");
                        else server.dispatchEvent(new PlayerInteractEntityEvent(player, frame));
                    }
                    case "move" -> {
                        player.teleport(point(world, w));
                        System.out.println("Steve is at " + w[1] + " " + w[2] + " " + w[3] + ".");
                    }
                    case "grant", "take" -> player.setPermission(w[1], w[0].equals("grant"));
                    case "console" -> server.dispatchCommand(server.getConsoleSender(), line.trim().substring(7));
                    case "tab" -> System.out.println(server.tabComplete(player, line.stripLeading().substring(4)));
                    case "reload" -> {
                        server.disablePlugin(plugin);
                        plugin = server.loadPlugin(loaderFor(jar));
                    }
                    case "save" -> saveMaps(world, player, new File(w[1]));
                    default -> {
                        if (line.trim().startsWith("/")) server.dispatchCommand(player, line);
                        else if (!line.isBlank()) System.out.println("Unknown line; README.md lists the lines this console takes.");
                    }
                }
            } catch (Exception e) {
                System.out.println("Could not do that: " + e);
            }
        }
        server.disablePlugin(plugin);
        server.shutdown();
    }

    private static ClassLoader loaderFor(File jar) throws Exception {
        return new URLClassLoader(new URL[] {jar.toURI().toURL()}, Console.class.getClassLoader());
    }

    private static Location point(World world, String[] w) {
        return new Location(world, Double.parseDouble(w[1]), Double.parseDouble(w[2]), Double.parseDouble(w[3]));
    }

    /** Writes what Steve sees on each map hanging in the world as mapID_X_Y_Z.png, X Y Z being its frame's block. */
    private static void saveMaps(World world, Player player, File folder) throws Exception {
        folder.mkdirs();
        int saved = 0;
        for (ItemFrame frame : world.getEntitiesByClass(ItemFrame.class)) {
            MapView map = Server.mapIn(frame);
            if (map == null) continue;
            Location at = frame.getLocation();
            String name = "map" + map.getId() + "_" + at.getBlockX() + "_" + at.getBlockY() + "_" + at.getBlockZ() + ".png";
            ImageIO.write(player.getCanvas(map).toImage(), "png", new File(folder, name));
            saved++;
        }
        System.out.println("Saved " + saved + " maps in " + folder + ".");
    }
}
