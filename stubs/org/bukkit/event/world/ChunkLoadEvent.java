// Stand-in for the Paper server API (not the real server): a chunk was loaded (newChunk: just generated).
package org.bukkit.event.world;

import org.bukkit.Chunk;
import org.bukkit.World;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class ChunkLoadEvent extends Event {
    static final HandlerList H = new HandlerList(); public static HandlerList getHandlerList() { return H; }
    private final Chunk chunk;
    private final boolean newChunk;
    public ChunkLoadEvent(Chunk chunk, boolean newChunk) { this.chunk = chunk; this.newChunk = newChunk; }
    public Chunk getChunk() { return chunk; }
    public World getWorld() { return chunk.getWorld(); }
    public boolean isNewChunk() { return newChunk; }
}
