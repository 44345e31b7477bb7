// Stand-in for the Paper server API (not the real server): an object whose @EventHandler methods receive events.
package org.bukkit.event;

public interface Listener {
}
