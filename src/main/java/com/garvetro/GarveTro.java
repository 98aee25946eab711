/*
 * Bukkit plugin entry point that wires the plugin's services together on enable, in a fixed order:
 * default config, the image-id data key, the database (opened before anything that may query it),
 * the image manager, the animation scheduler, the API, then the command and both listeners. Saved
 * images are restored one second later on the main thread. The services live in fields reached
 * through getters and a static instance, and onDisable stops the scheduler before closing the
 * database.
 */
package com.garvetro;

import com.garvetro.api.GarveTroAPI;
import com.garvetro.commands.ImageCommand;
import com.garvetro.listeners.InteractionListener;
import com.garvetro.listeners.PlacementListener;
import com.garvetro.manager.ImageManager;
import com.garvetro.scheduler.AnimationScheduler;
import com.garvetro.storage.Database;

import org.bukkit.NamespacedKey;
import org.bukkit.plugin.java.JavaPlugin;

public class GarveTro extends JavaPlugin {

    private static GarveTro instance;
    private Database database;
    private ImageManager imageManager;
    private AnimationScheduler animationScheduler;
    private NamespacedKey imageIdKey;
    private GarveTroAPI api;

    @Override
    public void onEnable() {
        instance = this;
        saveDefaultConfig();

        // Key under which each image's UUID is stored as a string on its item frames; the API and
        // the delete command look frames up by it.
        this.imageIdKey = new NamespacedKey(this, "image_id");

        // Initialize Database
        this.database = new Database(this);
        this.database.init();

        // Initialize Managers
        this.imageManager = new ImageManager(this);
        this.animationScheduler = new AnimationScheduler(this);
        // Runs the scheduler off the main thread on every tick, starting after one tick.
        this.animationScheduler.runTaskTimerAsynchronously(this, 1L, 1L);
        this.api = new GarveTroAPI(this);

        // Register commands
        ImageCommand imageCommand = new ImageCommand(this);
        // The command must be declared under this name in plugin.yml, since getCommand returns
        // null otherwise.
        getCommand("garvetro").setExecutor(imageCommand);
        getCommand("garvetro").setTabCompleter(imageCommand);

        // Register listeners
        getServer().getPluginManager().registerEvents(new PlacementListener(this), this);
        getServer().getPluginManager().registerEvents(new InteractionListener(this), this);

        // Restore saved images shortly after enable
        getServer().getScheduler().runTaskLater(this, () -> {
            imageManager.restoreImages();
        }, 20L); // 20 ticks = 1 second

        getLogger().info("GarveTro has been enabled!");
    }

    @Override
    public void onDisable() {
        // Null checks cover a failed or partial enable, when these fields may never have been set.
        if (animationScheduler != null) {
            animationScheduler.cancel();
        }

        if (database != null) {
            database.close();
        }

        getLogger().info("GarveTro has been disabled!");
    }

    public static GarveTro getInstance() {
        return instance;
    }

    public Database getDatabase() {
        return database;
    }

    public ImageManager getImageManager() {
        return imageManager;
    }

    public AnimationScheduler getAnimationScheduler() {
        return animationScheduler;
    }

    public NamespacedKey getImageIdKey() {
        return imageIdKey;
    }

    public GarveTroAPI getApi() {
        return api;
    }
}
