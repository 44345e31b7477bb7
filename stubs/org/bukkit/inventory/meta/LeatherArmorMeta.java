// Stand-in for the Paper server API (not the real server): meta of dyeable leather armour (colour is a plain property).
package org.bukkit.inventory.meta;

import org.bukkit.Color;

public interface LeatherArmorMeta extends ItemMeta {
    void setColor(Color color);
    Color getColor();
}
