// Stand-in for the Paper server API (not the real server): a player is leaving the server.
package org.bukkit.event.player;

import net.kyori.adventure.text.Component;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

public class PlayerQuitEvent extends PlayerEvent {
    static final HandlerList H = new HandlerList(); public static HandlerList getHandlerList() { return H; }
    public PlayerQuitEvent(Player who, Component quitMessage) { super(who); }
}
