// Stand-in for the Paper server API (not the real server): the tick scheduler (base: standin.Servidor; tasks run in Servidor.tick).
package org.bukkit.scheduler;

import java.util.function.Consumer;
import org.bukkit.plugin.Plugin;

public interface BukkitScheduler {
    BukkitTask runTask(Plugin plugin, Runnable task);
    BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay);
    BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period);
    void runTaskTimer(Plugin plugin, Consumer<? super BukkitTask> task, long delay, long period);
    /** Runs on the next tick like runTask (no threads in the stand-in). */
    BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task);
    void cancelTask(int taskId);
}
