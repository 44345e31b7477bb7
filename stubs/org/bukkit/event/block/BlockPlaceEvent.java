// Stand-in for the Paper server API (not the real server): only what FoxyTikTok calls.
package org.bukkit.event.block;

public class BlockPlaceEvent {
}
