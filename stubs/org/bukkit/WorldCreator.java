// Stand-in for the Paper server API (not the real server): options for a new world; createWorld makes it in memory.
package org.bukkit;

import org.bukkit.generator.ChunkGenerator;

public class WorldCreator {
    private final String name;
    private World.Environment environment = World.Environment.NORMAL;
    private WorldType type = WorldType.NORMAL;
    private ChunkGenerator generator;
    private long seed = new java.util.Random().nextLong();
    private boolean structures = true;

    public WorldCreator(String name) { this.name = name; }
    public static WorldCreator name(String name) { return new WorldCreator(name); }

    public String name() { return name; }
    public World.Environment environment() { return environment; }
    public WorldCreator environment(World.Environment e) { environment = e; return this; }
    public WorldType type() { return type; }
    public WorldCreator type(WorldType t) { type = t; return this; }
    public ChunkGenerator generator() { return generator; }
    public WorldCreator generator(ChunkGenerator g) { generator = g; return this; }
    public long seed() { return seed; }
    public WorldCreator seed(long s) { seed = s; return this; }
    public boolean generateStructures() { return structures; }
    public WorldCreator generateStructures(boolean b) { structures = b; return this; }
    /**
     * Passes the options to standin.Mundo.create, unlike Bukkit, where createWorld goes through
     * the server to load or create the world.
     */
    public World createWorld() { return standin.Mundo.create(this); }
}
