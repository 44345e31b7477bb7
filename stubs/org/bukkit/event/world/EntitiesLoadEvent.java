// Stand-in for the Paper server API (not the real server): the entities of a chunk were loaded.
package org.bukkit.event.world;

import java.util.List;
import org.bukkit.Chunk;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class EntitiesLoadEvent extends Event {
    static final HandlerList H = new HandlerList(); public static HandlerList getHandlerList() { return H; }
    private final Chunk chunk;
    private final List<Entity> entities;
    public EntitiesLoadEvent(Chunk chunk, List<Entity> entities) { this.chunk = chunk; this.entities = entities; }
    public Chunk getChunk() { return chunk; }
    public World getWorld() { return chunk.getWorld(); }
    public List<Entity> getEntities() { return entities; }
}
