// Stand-in for the Paper server API (not the real server): the console is about to run a command line (without the slash).
package org.bukkit.event.server;

import org.bukkit.command.CommandSender;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class ServerCommandEvent extends Event implements Cancellable {
    static final HandlerList H = new HandlerList(); public static HandlerList getHandlerList() { return H; }
    private final String command;
    private boolean cancelled;
    public ServerCommandEvent(CommandSender sender, String command) { this.command = command; }
    public String getCommand() { return command; }
    public boolean isCancelled() { return cancelled; }
    public void setCancelled(boolean cancel) { cancelled = cancel; }
}
