// Stand-in for the Paper server API (not the real server): a task that can schedule and cancel itself.
package org.bukkit.scheduler;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

/**
 * Unlike Bukkit's BukkitRunnable, this stub has no asynchronous run methods.
 */
public abstract class BukkitRunnable implements Runnable {
    private BukkitTask task;

    private void free() { if (task != null) throw new IllegalStateException("Already scheduled as " + task.getTaskId()); }
    private BukkitTask task() { if (task == null) throw new IllegalStateException("Not scheduled yet"); return task; }
    public BukkitTask runTask(Plugin plugin) { free(); return task = Bukkit.getScheduler().runTask(plugin, (Runnable) this); }
    public BukkitTask runTaskLater(Plugin plugin, long delay) { free(); return task = Bukkit.getScheduler().runTaskLater(plugin, (Runnable) this, delay); }
    public BukkitTask runTaskTimer(Plugin plugin, long delay, long period) { free(); return task = Bukkit.getScheduler().runTaskTimer(plugin, (Runnable) this, delay, period); }
    public void cancel() { task().cancel(); }
    public boolean isCancelled() { return task().isCancelled(); }
    public int getTaskId() { return task().getTaskId(); }
}
