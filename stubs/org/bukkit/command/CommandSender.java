// Stand-in for the Paper server API (not the real server): whoever runs a command (the console or an entity).
package org.bukkit.command;

public interface CommandSender {
    void sendMessage(String message);
    String getName();
}
