// Stand-in for the Paper server API (not the real server): a player takes or puts an item on an armor stand.
package org.bukkit.event.player;

import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.EquipmentSlot;

public class PlayerArmorStandManipulateEvent extends PlayerInteractEntityEvent {
    static final HandlerList H = new HandlerList(); public static HandlerList getHandlerList() { return H; }
    public PlayerArmorStandManipulateEvent(Player who, ArmorStand clicked, EquipmentSlot hand) { super(who, clicked, hand); }
}
