// Stand-in for the Paper server API (not the real server): ExperienceOrb.
package org.bukkit.entity;

public interface ExperienceOrb extends Entity {
    int getExperience();
    void setExperience(int value);
}
