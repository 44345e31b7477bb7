// Stand-in for the Paper server API (not the real server): kinds of inventory with their default size.
package org.bukkit.event.inventory;

public enum InventoryType {
    CHEST(27), ENDER_CHEST(27), BARREL(27), SHULKER_BOX(27), PLAYER(41), HOPPER(5), DISPENSER(9), DROPPER(9),
    FURNACE(3), WORKBENCH(10), CRAFTING(5);

    private final int size;

    InventoryType(int size) { this.size = size; }

    public int getDefaultSize() { return size; }
}
