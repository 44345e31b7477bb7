// Stand-in for the Paper server API (not the real server): AbstractSkeleton.
package org.bukkit.entity;

public interface AbstractSkeleton extends Monster {
    void setShouldBurnInDay(boolean flag);
}
