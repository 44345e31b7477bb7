// Stand-in for the Paper server API (not the real server): a player clicks slot of clicked (the window's top inventory, or the player's own; null outside) with cursor on the mouse; hotbarButton is the number key pressed (-1 for none).
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public class InventoryClickEvent extends InventoryEvent implements Cancellable {
    static final HandlerList H = new HandlerList(); public static HandlerList getHandlerList() { return H; }
    private final Inventory clicked;
    private final int slot, hotbar;
    private final ItemStack cursor;
    public InventoryClickEvent(HumanEntity who, Inventory top, Inventory clicked, int slot, ItemStack cursor, int hotbarButton) {
        super(who, top); this.clicked = clicked; this.slot = slot; this.cursor = cursor; hotbar = hotbarButton;
    }
    public HumanEntity getWhoClicked() { return who; }
    public Inventory getClickedInventory() { return clicked; }
    public int getSlot() { return slot; }
    public ItemStack getCurrentItem() { return clicked == null ? null : clicked.getItem(slot); }
    public ItemStack getCursor() { return cursor; }
    public int getHotbarButton() { return hotbar; }
}
