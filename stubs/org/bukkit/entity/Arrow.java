// Stand-in for the Paper server API (not the real server): Arrow.
package org.bukkit.entity;

public interface Arrow extends AbstractArrow {
}
