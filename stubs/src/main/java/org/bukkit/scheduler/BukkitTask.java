// Stand-in for the Paper server API (no Paper server can be had here): only what the plugin calls.
package org.bukkit.scheduler;

import org.bukkit.plugin.java.JavaPlugin;

/** A scheduled task. */
public final class BukkitTask {
    final JavaPlugin owner;
    final Runnable body;
    final long period;
    long nextTick;
    private volatile boolean cancelled;

    BukkitTask(JavaPlugin owner, Runnable body, long nextTick, long period) {
        this.owner = owner;
        this.body = body;
        this.nextTick = nextTick;
        this.period = period;
    }

    public void cancel() {
        cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }
}
