// Stand-in for the Paper server API (no Paper server can be had here): only what the plugin calls.
package org.bukkit.event;

/** Base of all events; the cancel flag serves the events that implement Cancellable. */
public abstract class Event {
    private boolean cancelled;

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }
}
