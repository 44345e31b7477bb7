// Stand-in for the Paper server API (not the real server): a block state kind.
package org.bukkit.block;

public interface Jukebox extends TileState {
}
