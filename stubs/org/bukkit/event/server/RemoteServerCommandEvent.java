// Stand-in for the Paper server API (not the real server): a remote console (RCON) is about to run a command line.
package org.bukkit.event.server;

import org.bukkit.command.CommandSender;
import org.bukkit.event.HandlerList;

public class RemoteServerCommandEvent extends ServerCommandEvent {
    static final HandlerList H = new HandlerList(); public static HandlerList getHandlerList() { return H; }
    public RemoteServerCommandEvent(CommandSender sender, String command) { super(sender, command); }
}
