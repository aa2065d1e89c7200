// Stand-in for the Paper server API (not the real server): a task that can schedule and cancel itself.
package org.bukkit.scheduler;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

public abstract class BukkitRunnable implements Runnable {
    private BukkitTask task;
    private boolean cancelled;

    public synchronized void cancel() {
        cancelled = true;
        if (task != null) task.cancel();
    }

    public synchronized boolean isCancelled() {
        return cancelled;
    }

    public synchronized BukkitTask runTask(Plugin plugin) {
        // Scheduling twice is allowed here; the server throws IllegalStateException.
        return task = Bukkit.getScheduler().runTask(plugin, this);
    }

    public synchronized BukkitTask runTaskLater(Plugin plugin, long delay) {
        return task = Bukkit.getScheduler().runTaskLater(plugin, this, delay);
    }

    public synchronized BukkitTask runTaskTimer(Plugin plugin, long delay, long period) {
        return task = Bukkit.getScheduler().runTaskTimer(plugin, this, delay, period);
    }
}
