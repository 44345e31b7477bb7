// Stand-in for the Paper server API (not the real server): block data with an age (crops).
package org.bukkit.block.data;

public interface Ageable extends BlockData {
    int getAge();
    void setAge(int age);
    int getMaximumAge();
}
