// Stand-in for the Paper server API (not the real server): SkeletonHorse.
package org.bukkit.entity;

public interface SkeletonHorse extends AbstractHorse {
    void setTrapped(boolean trapped);
}
