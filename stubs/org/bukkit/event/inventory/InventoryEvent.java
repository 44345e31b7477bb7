// Stand-in for the Paper server API (not the real server): base of inventory-window events: the player, the window (top inventory over the player's own) and the cancel flag.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import standin.Proxies;

public abstract class InventoryEvent extends Event {
    private record View(Inventory getTopInventory, Inventory getBottomInventory) { }
    protected final HumanEntity who;
    protected final InventoryView view;
    private boolean cancelled;
    public InventoryEvent(HumanEntity who, Inventory top) { this.who = who; view = Proxies.make(InventoryView.class, new View(top, who.getInventory())); }
    public Inventory getInventory() { return view.getTopInventory(); }
    public InventoryView getView() { return view; }
    public boolean isCancelled() { return cancelled; }
    public void setCancelled(boolean cancel) { cancelled = cancel; }
}
