// Stand-in for the Paper server API (not the real server): the server console (base: standin.Servidor.Consola).
package org.bukkit.command;

public interface ConsoleCommandSender extends CommandSender {
}
