// Stand-in for the Paper server API (not the real server): a player's profile (name, id, properties such as skin textures).
package com.destroystokyo.paper.profile;

import java.util.UUID;

public interface PlayerProfile {
    UUID getId();
    String getName();
    void setProperty(ProfileProperty property);
}
