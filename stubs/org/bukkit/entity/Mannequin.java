// Stand-in for the Paper server API (not the real server): Mannequin.
package org.bukkit.entity;

import io.papermc.paper.datacomponent.item.ResolvableProfile;
import net.kyori.adventure.text.Component;

public interface Mannequin extends LivingEntity {
    ResolvableProfile getProfile();
    void setProfile(ResolvableProfile profile);
    void setDescription(Component description);
    void setImmovable(boolean immovable);
}
