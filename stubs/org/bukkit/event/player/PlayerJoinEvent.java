// Stand-in for the Paper server API (not the real server): a player has joined the server.
package org.bukkit.event.player;

import net.kyori.adventure.text.Component;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

public class PlayerJoinEvent extends PlayerEvent {
    static final HandlerList H = new HandlerList(); public static HandlerList getHandlerList() { return H; }
    public PlayerJoinEvent(Player playerJoined, Component joinMessage) { super(playerJoined); }
}
