// Stand-in for the Paper server API (not the real server): a scheduled task (base: standin.Servidor.Tarea).
package org.bukkit.scheduler;

public interface BukkitTask {
    int getTaskId();
    boolean isCancelled();
    void cancel();
}
