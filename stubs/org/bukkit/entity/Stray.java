// Stand-in for the Paper server API (not the real server): Stray.
package org.bukkit.entity;

public interface Stray extends AbstractSkeleton {
}
