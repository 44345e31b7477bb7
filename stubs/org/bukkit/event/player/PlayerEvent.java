// Stand-in for the Paper server API (not the real server): base of player events (the player, and the cancel flag of the cancellable ones).
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;

public abstract class PlayerEvent extends Event {
    protected Player player;
    private boolean cancelled;
    public PlayerEvent(Player who) { player = who; }
    public final Player getPlayer() { return player; }
    public boolean isCancelled() { return cancelled; }
    public void setCancelled(boolean cancel) { cancelled = cancel; }
}
