// Stand-in for the Paper server API (not the real server): meta of a firework rocket.
package org.bukkit.inventory.meta;

import java.util.List;
import org.bukkit.FireworkEffect;

public interface FireworkMeta extends ItemMeta {
    void addEffect(FireworkEffect effect);
    List<FireworkEffect> getEffects();
    void setPower(int power);
    int getPower();
}
