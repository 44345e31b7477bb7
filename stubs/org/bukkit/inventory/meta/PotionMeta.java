// Stand-in for the Paper server API (not the real server): meta of a potion (base type and colour are plain properties).
package org.bukkit.inventory.meta;

import org.bukkit.Color;
import org.bukkit.potion.PotionType;

public interface PotionMeta extends ItemMeta {
    void setBasePotionType(PotionType type);
    PotionType getBasePotionType();
    void setColor(Color color);
    Color getColor();
}
