/*
 * Handles the garvetro command and its tab completion, for players only. The lowercased first
 * argument picks a subcommand, and each subcommand checks its own permission before acting. create
 * validates the size and hands the URL to the image manager's placement session. delete either
 * removes every tagged frame near the player or puts the player into an interaction mode, and info
 * does the same, both through static sets on InteractionListener. pause and resume parse a UUID
 * for the API, and onCommand returns true on every path, so Bukkit never prints its own usage
 * text.
 */
package com.garvetro.commands;

import com.garvetro.GarveTro;
import com.garvetro.listeners.InteractionListener;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Entity;
import org.bukkit.entity.ItemFrame;
import org.bukkit.entity.Player;
import org.bukkit.persistence.PersistentDataType;
import org.jetbrains.annotations.NotNull;

public class ImageCommand implements CommandExecutor, TabCompleter {

    private final GarveTro plugin;

    public ImageCommand(GarveTro plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        // Console and command blocks are turned away, since every subcommand works on a player.
        if (!(sender instanceof Player)) {
            sender.sendMessage("Only players can use this command.");
            return true;
        }

        Player player = (Player) sender;

        if (args.length == 0) {
            sendHelp(player);
            return true;
        }

        // Lowercased so that, for example, CREATE and Create both match the create case.
        String subCommand = args[0].toLowerCase();

        switch (subCommand) {
            case "create":
                if (!player.hasPermission("garvetro.create")) {
                    player.sendMessage(Component.text("No permission.", NamedTextColor.RED));
                    return true;
                }
                // Needs at least a URL and a width; a height is optional.
                if (args.length < 3) {
                    player.sendMessage(Component.text("Usage: /image create <url> <scale> [height]", NamedTextColor.RED));
                    return true;
                }
                String url = args[1];
                int width, height;
                try {
                    width = Integer.parseInt(args[2]);
                    // Height falls back to width: create <url> 3 gives a 3 by 3 grid, and create
                    // <url> 4 2 gives 4 wide and 2 tall.
                    height = args.length > 3 ? Integer.parseInt(args[3]) : width; // Height defaults to width
                    
                    int maxScale = plugin.getConfig().getInt("max-scale", 10);
                    // Out-of-range sizes reuse the NumberFormatException path, so a non-number and
                    // a value such as 0 or 11 (with the default max-scale of 10) get the same
                    // message.
                    if (width < 1 || width > maxScale || height < 1 || height > maxScale) {
                        throw new NumberFormatException();
                    }
                } catch (NumberFormatException e) {
                    player.sendMessage(Component.text("Invalid scale. Must be between 1 and " + plugin.getConfig().getInt("max-scale", 10), NamedTextColor.RED));
                    return true;
                }

                // Start placement
                plugin.getImageManager().startPlacementSession(player, url, width, height);
                player.sendMessage(Component.text("Placement mode entered. Right click a block to place. Left click to cancel.", NamedTextColor.GREEN));
                player.sendActionBar(Component.text("Right Click to place | Left Click to cancel", NamedTextColor.YELLOW));
                break;

            case "delete":
                if (!player.hasPermission("garvetro.delete")) {
                    player.sendMessage(Component.text("No permission.", NamedTextColor.RED));
                    return true;
                }
                // Only the exact three-argument form delete near <radius> takes this branch; any
                // other arguments, such as delete near alone, fall through to delete mode.
                if (args.length == 3 && args[1].equalsIgnoreCase("near")) {
                     try {
                        int radius = Integer.parseInt(args[2]);
                        int count = 0;
                        // The search box reaches radius blocks from the player on each axis. Each
                        // tagged frame counts once and triggers its own deleteImage call, so an
                        // image spread over six frames is deleted six times and adds six to the
                        // count.
                        for (Entity e : player.getNearbyEntities(radius, radius, radius)) {
                            // Check if it is a frame of an image
                            if (e instanceof ItemFrame frame) {
                                if (frame.getPersistentDataContainer().has(plugin.getImageIdKey(), PersistentDataType.STRING)) {
                                    String idStr = frame.getPersistentDataContainer().get(plugin.getImageIdKey(), PersistentDataType.STRING);
                                    plugin.getApi().deleteImage(UUID.fromString(idStr));
                                    count++;
                                }
                            }
                        }
                        player.sendMessage(Component.text("Deleted " + count + " item frames within " + radius + " blocks.", NamedTextColor.GREEN));
                     } catch (NumberFormatException e) {
                         player.sendMessage(Component.text("Invalid radius.", NamedTextColor.RED));
                     }
                     return true;
                }
                // Interaction-based delete mode
                InteractionListener.deleteModePlayers.add(player.getUniqueId());
                InteractionListener.infoModePlayers.remove(player.getUniqueId());
                player.sendMessage(Component.text("Delete mode entered. Right click an image to delete. Left click air to cancel.", NamedTextColor.GREEN));
                player.sendActionBar(Component.text("Right Click an image to delete | Left Click to cancel", NamedTextColor.YELLOW));
                break;
            case "info":
                if (!player.hasPermission("garvetro.info")) {
                    player.sendMessage(Component.text("No permission.", NamedTextColor.RED));
                    return true;
                }
                InteractionListener.infoModePlayers.add(player.getUniqueId());
                InteractionListener.deleteModePlayers.remove(player.getUniqueId());
                player.sendMessage(Component.text("Info mode entered. Right click an image to view info.", NamedTextColor.GREEN));
                player.sendActionBar(Component.text("Right Click an image to view info", NamedTextColor.YELLOW));
                break;
            case "pause": // /image pause <uuid>
                 if (!player.hasPermission("garvetro.pause")) {
                    player.sendMessage(Component.text("No permission.", NamedTextColor.RED));
                    return true;
                }
                // The usage hint is sent on every pause, before the argument is checked.
                player.sendMessage(Component.text("Use /image pause <uuid>", NamedTextColor.YELLOW));
                if (args.length > 1) {
                    try {
                        plugin.getApi().pauseAnimation(UUID.fromString(args[1]));
                        player.sendMessage(Component.text("Animation paused.", NamedTextColor.GREEN));
                    } catch (IllegalArgumentException e) {
                        player.sendMessage(Component.text("Invalid UUID.", NamedTextColor.RED));
                    }
                }
                break;
            case "resume":
                if (!player.hasPermission("garvetro.resume")) {
                    player.sendMessage(Component.text("No permission.", NamedTextColor.RED));
                    return true;
                }
                player.sendMessage(Component.text("Use /image resume <uuid>", NamedTextColor.YELLOW));
                if (args.length > 1) {
                    try {
                        plugin.getApi().resumeAnimation(UUID.fromString(args[1]));
                        player.sendMessage(Component.text("Animation resumed.", NamedTextColor.GREEN));
                    } catch (IllegalArgumentException e) {
                        player.sendMessage(Component.text("Invalid UUID.", NamedTextColor.RED));
                    }
                }
                break;
            case "stopall":
                if (!player.hasPermission("garvetro.admin")) {
                    player.sendMessage(Component.text("No permission.", NamedTextColor.RED));
                    return true;
                }
                plugin.getAnimationScheduler().stopAll();
                player.sendMessage(Component.text("All animations stopped.", NamedTextColor.GREEN));
                break;
            case "cache":
                 if (!player.hasPermission("garvetro.cache")) {
                    player.sendMessage(Component.text("No permission.", NamedTextColor.RED));
                    return true;
                }
                // Only reports a message; no cache is read or cleared here.
                player.sendMessage(Component.text("Cache sizes are managed internally by Caffeine.", NamedTextColor.GREEN));
                break;
            default:
                // Any unknown subcommand shows the help text.
                sendHelp(player);
                break;
        }

        return true;
    }

    /**
     * Lists only create, delete, delete near, info and stopall; pause, resume and cache are left
     * out.
     */
    private void sendHelp(Player player) {
        player.sendMessage(Component.text("=== GarveTro Help ===", NamedTextColor.AQUA));
        player.sendMessage(Component.text("/garvetro create <url> <scale>", NamedTextColor.YELLOW));
        player.sendMessage(Component.text("/garvetro delete", NamedTextColor.YELLOW));
        player.sendMessage(Component.text("/garvetro delete near <radius>", NamedTextColor.YELLOW));
        player.sendMessage(Component.text("/garvetro info", NamedTextColor.YELLOW));
        player.sendMessage(Component.text("/garvetro stopall", NamedTextColor.YELLOW));
    }

    /**
     * Completes the first argument by prefix, matched case-insensitively against what was typed
     * (st gives stopall). The second argument is completed only for delete, where it offers near.
     * Other positions and non-players get an empty list.
     */
    @Override
    public List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command, @NotNull String alias, @NotNull String[] args) {
        List<String> completions = new ArrayList<>();
        if (!(sender instanceof Player)) return completions;

        if (args.length == 1) {
            String[] subCommands = {"create", "delete", "info", "stopall", "pause", "resume", "cache"};
            for (String sub : subCommands) {
                if (sub.startsWith(args[0].toLowerCase())) {
                    completions.add(sub);
                }
            }
        } else if (args.length == 2) {
            if (args[0].equalsIgnoreCase("delete")) {
                if ("near".startsWith(args[1].toLowerCase())) {
                    completions.add("near");
                }
            }
        }

        return completions;
    }
}
