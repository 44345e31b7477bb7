// Stand-in for the Paper server API (not the real server): what can shoot projectiles.
package org.bukkit.projectiles;

import org.bukkit.entity.Projectile;
import org.bukkit.util.Vector;

public interface ProjectileSource {
    <T extends Projectile> T launchProjectile(Class<? extends T> projectile, Vector velocity);
}
