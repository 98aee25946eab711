// Stand-in for the Paper server and API, which can't be had here.
package org.bukkit.scheduler;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.plugin.java.JavaPlugin;

/** One main thread that ticks 20 times a second, and a pool for async work; a tick is 50 ms. */
public class BukkitScheduler {

    private final ScheduledExecutorService main = Executors.newSingleThreadScheduledExecutor(r -> new Thread(r, "Server thread"));
    private final ScheduledExecutorService async = Executors.newScheduledThreadPool(4);

    public void runTask(JavaPlugin plugin, Runnable task) {
        schedule(false, task, 0, 0);
    }

    public void runTaskLater(JavaPlugin plugin, Runnable task, long delay) {
        schedule(false, task, delay, 0);
    }

    public void runTaskAsynchronously(JavaPlugin plugin, Runnable task) {
        schedule(true, task, 0, 0);
    }

    /** Runs the task after delay ticks, then each period ticks if above 0; a failing run is logged. */
    public ScheduledFuture<?> schedule(boolean async, Runnable task, long delay, long period) {
        ScheduledExecutorService executor = async ? this.async : main;
        Runnable logged = () -> {
            try {
                task.run();
            } catch (Throwable t) {
                Logger.getLogger("Server").log(Level.SEVERE, "Task failed", t);
            }
        };
        return period > 0
                ? executor.scheduleAtFixedRate(logged, delay * 50, period * 50, TimeUnit.MILLISECONDS)
                : executor.schedule(logged, delay * 50, TimeUnit.MILLISECONDS);
    }

    /** Runs the work on the main thread and waits for it. */
    public <T> T sync(Callable<T> work) {
        try {
            return main.submit(work).get();
        } catch (ExecutionException e) {
            throw e.getCause() instanceof RuntimeException r ? r : new IllegalStateException(e.getCause());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
    }

    public void shutdown() {
        main.shutdownNow();
        async.shutdownNow();
    }
}
