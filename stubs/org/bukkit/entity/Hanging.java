// Stand-in for the Paper server API (not the real server): Hanging.
package org.bukkit.entity;

public interface Hanging extends Entity {
}
