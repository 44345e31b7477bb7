// Stand-in for the Paper server API (not the real server): runs a command; false makes the server send the usage line.
package org.bukkit.command;

public interface CommandExecutor {
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
