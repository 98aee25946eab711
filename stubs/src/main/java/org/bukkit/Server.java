// Stand-in for the Paper server and API, which can't be had here.
package org.bukkit;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.ItemFrame;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.MapMeta;
import org.bukkit.map.MapCanvas;
import org.bukkit.map.MapRenderer;
import org.bukkit.map.MapView;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public class Server {

    private static final byte TERRAIN = 14;

    private final File folder;
    private final Map<String, World> worlds = new ConcurrentHashMap<>();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final PluginManager pluginManager = new PluginManager();
    private final Map<String, PluginCommand> commands = new ConcurrentHashMap<>();
    private final Map<String, String> permissionDefaults = new ConcurrentHashMap<>();
    private final ConsoleCommandSender console = new ConsoleCommandSender();
    private final AtomicInteger nextMapId = new AtomicInteger();

    /** Starts a server with one world; plug-ins keep their data under folder/plugins. */
    public Server(File folder, String worldName) {
        this.folder = folder;
        worlds.put(worldName, new World(worldName));
        Bukkit.server = this;
        scheduler.schedule(false, this::renderMaps, 1, 1);
    }

    public List<World> getWorlds() {
        return List.copyOf(worlds.values());
    }

    public World getWorld(String name) {
        return worlds.get(name);
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    public PluginCommand getPluginCommand(String name) {
        return commands.get(name.toLowerCase(Locale.ROOT));
    }

    public MapView createMap(World world) {
        MapView map = new MapView(nextMapId.getAndIncrement(), world);
        map.addRenderer(new MapRenderer(false) {
            @Override
            public void render(MapView view, MapCanvas canvas, Player player) {
                // The server's own renderer draws the land, here plain grey.
                for (int i = 0; i < 128 * 128; i++) canvas.setPixel(i % 128, i / 128, TERRAIN);
            }
        });
        return map;
    }

    public Player addPlayer(String name, Location location, boolean op) {
        Player player = new Player(name, location, op);
        location.getWorld().getEntities().add(player);
        return player;
    }

    /** A permission nobody granted or took: plugin.yml's default for it, op when it names none. */
    public boolean permissionDefault(String permission, boolean op) {
        return switch (permissionDefaults.getOrDefault(permission, "op")) {
            case "true" -> true;
            case "false" -> false;
            case "not op" -> !op;
            default -> op;
        };
    }

    /** Loads a plug-in as a server does, from its plugin.yml, and enables it. */
    @SuppressWarnings("unchecked")
    public JavaPlugin loadPlugin(ClassLoader loader) throws IOException, ReflectiveOperationException {
        Map<String, Object> description;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            if (in == null) throw new FileNotFoundException("plugin.yml");
            description = new Yaml().load(in);
        }
        String name = (String) description.get("name");
        JavaPlugin plugin = (JavaPlugin) loader.loadClass((String) description.get("main")).getDeclaredConstructor().newInstance();
        plugin.init(this, name, new File(folder, "plugins/" + name), loader);
        ((Map<String, Map<String, Object>>) description.getOrDefault("commands", Map.of())).forEach((label, properties) -> {
            PluginCommand command = new PluginCommand(label, plugin);
            // Commands are registered here only under the bare label and aliases, while Bukkit
            // also registers each one as the lower-cased plug-in name, a colon, then the label.
            commands.put(label, command);
            for (Object alias : (List<Object>) properties.getOrDefault("aliases", List.of())) {
                commands.put(alias.toString(), command);
            }
        });
        ((Map<String, Map<String, Object>>) description.getOrDefault("permissions", Map.of())).forEach((permission, properties) ->
                permissionDefaults.put(permission, String.valueOf(properties.get("default"))));
        // Bukkit calls onLoad before enabling a plug-in, but this calls only onEnable.
        scheduler.sync(() -> {
            plugin.onEnable();
            return null;
        });
        return plugin;
    }

    public void disablePlugin(JavaPlugin plugin) {
        scheduler.sync(() -> {
            plugin.onDisable();
            return null;
        });
        // Bukkit's disable also cancels the plug-in's scheduled tasks, but this does not.
        pluginManager.unregisterEvents(plugin);
        commands.values().removeIf(command -> command.getPlugin() == plugin);
    }

    /** A command line typed by a player or the console, slash or not, run on the main thread. */
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] words = commandLine.replaceFirst("^/", "").trim().split("\\s+");
        PluginCommand command = getPluginCommand(words[0]);
        return scheduler.sync(() -> {
            if (command == null) {
                sender.sendMessage("Unknown command. Type \"/help\" for help.");
                return false;
            }
            return command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
        });
    }

    /** Completions for a partly typed command line; a trailing space starts a new, empty argument. */
    public List<String> tabComplete(CommandSender sender, String commandLine) {
        String[] words = commandLine.replaceFirst("^/", "").split(" ", -1);
        PluginCommand command = getPluginCommand(words[0]);
        if (command == null) return List.of();
        return scheduler.sync(() -> command.tabComplete(sender, words[0], Arrays.copyOfRange(words, 1, words.length)));
    }

    /** Calls the event on the main thread and hands it back. */
    public <E extends Event> E dispatchEvent(E event) {
        return scheduler.sync(() -> {
            pluginManager.callEvent(event);
            return event;
        });
    }

    public static MapView mapIn(ItemFrame frame) {
        ItemStack item = frame.getItem();
        return item != null && item.getItemMeta() instanceof MapMeta meta ? meta.getMapView() : null;
    }

    /** Each tick, shows the maps in item frames near a player to that player. */
    private void renderMaps() {
        for (World world : worlds.values()) {
            for (Player player : world.getPlayers()) {
                for (ItemFrame frame : world.getEntitiesByClass(ItemFrame.class)) {
                    MapView map = mapIn(frame);
                    if (map != null && frame.getLocation().distanceSquared(player.getLocation()) < 64 * 64) map.render(player);
                }
            }
        }
    }

    public void shutdown() {
        scheduler.shutdown();
    }
}
