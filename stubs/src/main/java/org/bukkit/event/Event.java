// Stand-in for the Paper server and API, which can't be had here.
package org.bukkit.event;

/** Every event here can be cancelled; the handlers see the flag as it stands. */
public abstract class Event {

    private volatile boolean cancelled;

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancel) {
        cancelled = cancel;
    }
}
