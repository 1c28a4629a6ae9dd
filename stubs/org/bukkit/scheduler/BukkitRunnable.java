package org.bukkit.scheduler;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

/** Stand-in for Bukkit's BukkitRunnable: a task that schedules itself. */
public abstract class BukkitRunnable implements Runnable {

    /**
     * Unlike Bukkit, which throws IllegalStateException when a runnable is scheduled a second
     * time, this stub schedules it again without any check.
     */
    public BukkitTask runTaskLater(Plugin plugin, long delay) {
        return Bukkit.getServer().getScheduler().runTaskLater(plugin, this, delay);
    }

    public BukkitTask runTaskTimer(Plugin plugin, long delay, long period) {
        return Bukkit.getServer().getScheduler().runTaskTimer(plugin, this, delay, period);
    }
}
