// Stand-in for the Paper server API (no Paper server can be had here): only what the plugin calls.
package org.bukkit.scheduler;

import org.bukkit.plugin.java.JavaPlugin;

public abstract class BukkitRunnable implements Runnable {

    public BukkitTask runTaskTimer(JavaPlugin plugin, long delay, long period) {
        return plugin.getServer().getScheduler().runTaskTimer(plugin, this, delay, period);
    }
}
