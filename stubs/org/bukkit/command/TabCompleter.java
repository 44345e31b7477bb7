// Stand-in for the Paper server API (not the real server): suggests completions for a command's last argument.
package org.bukkit.command;

import java.util.List;

public interface TabCompleter {
    List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args);
}
