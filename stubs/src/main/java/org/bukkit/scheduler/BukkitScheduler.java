// Stand-in for the Paper server API (no Paper server can be had here): only what the plugin calls.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Sync tasks run when the server's ticks advance; async tasks run in order on one worker thread.
 */
public final class BukkitScheduler {
    private final List<BukkitTask> tasks = new ArrayList<>();
    private final ExecutorService async = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "Async Scheduler");
        t.setDaemon(true);
        return t;
    });
    private long currentTick;

    /** A delay below one tick runs on the next tick. */
    public synchronized BukkitTask runTaskTimer(JavaPlugin plugin, Runnable body, long delay, long period) {
        BukkitTask t = new BukkitTask(plugin, body, currentTick + Math.max(1L, delay), Math.max(1L, period));
        tasks.add(t);
        return t;
    }

    public BukkitTask runTaskAsynchronously(JavaPlugin plugin, Runnable body) {
        BukkitTask t = new BukkitTask(plugin, body, currentTick, 0);
        async.execute(() -> {
            if (!t.isCancelled()) {
                body.run();
            }
        });
        return t;
    }

    /** Stand-in: one server tick; runs every due task. */
    public void tick() {
        List<BukkitTask> due = new ArrayList<>();
        synchronized (this) {
            currentTick++;
            tasks.removeIf(BukkitTask::isCancelled);
            for (BukkitTask t : tasks) {
                if (t.nextTick <= currentTick) {
                    due.add(t);
                    t.nextTick += t.period;
                }
            }
        }
        for (BukkitTask t : due) {
            if (!t.isCancelled()) {
                t.body.run();
            }
        }
    }

    /** Stand-in: cancels the plugin's sync tasks. */
    public synchronized void cancelTasks(JavaPlugin plugin) {
        tasks.forEach(t -> {
            if (t.owner == plugin) {
                t.cancel();
            }
        });
    }

    /** Stand-in: waits for every async task queued so far. */
    public void drain() {
        try {
            async.submit(() -> { }).get(30, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new IllegalStateException("async tasks did not finish", e);
        }
    }

    /** Stand-in: active sync tasks (tests read this to see a preview or sweep running). */
    public synchronized long activeTasks() {
        return tasks.stream().filter(t -> !t.isCancelled()).count();
    }
}
