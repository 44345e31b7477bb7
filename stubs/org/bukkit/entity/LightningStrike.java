// Stand-in for the Paper server API (not the real server): a lightning bolt.
package org.bukkit.entity;

public interface LightningStrike extends Entity {
}
