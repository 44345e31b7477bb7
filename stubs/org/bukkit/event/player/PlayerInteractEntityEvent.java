// Stand-in for the Paper server API (not the real server): a player right-clicks an entity.
package org.bukkit.event.player;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.EquipmentSlot;

public class PlayerInteractEntityEvent extends PlayerEvent implements Cancellable {
    static final HandlerList H = new HandlerList(); public static HandlerList getHandlerList() { return H; }
    protected Entity clickedEntity;
    private final EquipmentSlot hand;
    /**
     * Only this three-argument form exists here; Paper also has a constructor without the hand,
     * which defaults to the main hand.
     */
    public PlayerInteractEntityEvent(Player who, Entity clickedEntity, EquipmentSlot hand) { super(who); this.clickedEntity = clickedEntity; this.hand = hand; }
    public Entity getRightClicked() { return clickedEntity; }
    public EquipmentSlot getHand() { return hand; }
}
