// Stand-in for the Paper server API (not the real server): portal kinds.
package org.bukkit;

public enum PortalType {
    NETHER, ENDER, CUSTOM
}
