// Stand-in for the Paper server API (not the real server): block reads of one chunk (chunk-relative x/z).
package org.bukkit;

public interface ChunkSnapshot {
    Material getBlockType(int x, int y, int z);
}
