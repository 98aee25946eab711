// Stand-in for the Paper server and API, which can't be had here.
package org.bukkit.scheduler;

import java.util.concurrent.ScheduledFuture;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

public abstract class BukkitRunnable implements Runnable {

    private volatile ScheduledFuture<?> task;

    public void runTaskTimerAsynchronously(JavaPlugin plugin, long delay, long period) {
        task = Bukkit.getScheduler().schedule(true, this, delay, period);
    }

    public void cancel() {
        if (task != null) task.cancel(false);
    }

    public boolean isCancelled() {
        return task != null && task.isCancelled();
    }
}
