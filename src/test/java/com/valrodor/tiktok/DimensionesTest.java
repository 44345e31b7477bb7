/*
 * Tests portal and respawn handling for paired dimension worlds on one shared server. Portal
 * events are built and fired by hand and Alex is then moved to wherever the event points, which
 * mirrors the server. Dimension creation and its registration are checked by reading the
 * Multiverse-Core worlds.yml under the server's world container.
 */
package com.valrodor.tiktok;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.PortalType;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.entity.Zombie;
import org.bukkit.event.entity.EntityPortalEvent;
import org.bukkit.event.player.PlayerPortalEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerTeleportEvent.TeleportCause;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Servidor;

/** Portals into the paired dimensions, registered with the Multiverse-Core stand-in. */
class DimensionesTest {
    static Servidor server;
    static Player alex;

    @BeforeAll
    static void start() throws Exception {
        // The temporary root is not kept in a field; worldContainer gives it back when the file is
        // read.
        server = Servidor.start(Files.createTempDirectory("dim").toFile());
        alex = server.join("Alex");
        server.tick(40);
    }

    static String worldsYml() throws Exception {
        return Files.readString(new File(server.worldContainer(), "plugins/Multiverse-Core/worlds.yml").toPath());
    }

    /** As the server does: the portal event, then the trip to where it points unless cancelled. */
    static PlayerPortalEvent portal(Location from, TeleportCause cause) {
        // Alex is moved to the starting spot first so his location matches the event's source,
        // which the listener uses to work out the destination.
        alex.teleport(from);
        PlayerPortalEvent e = new PlayerPortalEvent(alex, from, null, cause);
        server.callEvent(e);
        // A null destination means the portal leads nowhere, so Alex stays where he is.
        if (!e.isCancelled() && e.getTo() != null) alex.teleport(e.getTo());
        return e;
    }

    @Test
    void netherPortalMakesAndRegistersTheNether() throws Exception {
        // The world is imported as a normal world so that it can get a paired nether.
        server.dispatch(server.console(), "mv import SurvivalOP normal");
        World op = Bukkit.getWorld("SurvivalOP");
        assertNull(Bukkit.getWorld("SurvivalOP_nether"));
        // Nether coordinates are the source divided by 8: 800 becomes 100 and -1600 becomes -200.
        portal(new Location(op, 800, 70, -1600), TeleportCause.NETHER_PORTAL);
        World nether = Bukkit.getWorld("SurvivalOP_nether");
        assertEquals(nether, alex.getWorld());
        assertEquals(World.Environment.NETHER, nether.getEnvironment());
        // The nether is created on demand with the same seed as its parent.
        assertEquals(op.getSeed(), nether.getSeed());
        assertEquals(100, alex.getLocation().getX());
        assertEquals(-200, alex.getLocation().getZ());
        // The registration appears in worlds.yml a tick later, so the file is read only after one
        // tick.
        server.tick(1);
        assertTrue(worldsYml().contains("minecraft:survivalop_nether:\n  name: SurvivalOP_nether\n  environment: nether\n  respawn-world: SurvivalOP\n"));
        // and back, times 8
        portal(new Location(nether, 10, 200, 20), TeleportCause.NETHER_PORTAL);
        // Going back multiplies by 8: 10 becomes 80 and 20 becomes 160, while y 200 stays as it
        // is.
        assertEquals(new Location(op, 80, 200, 160), alex.getLocation());
    }

    @Test
    void skyblockHasOnlyAnEnd() throws Exception {
        World sky = Bukkit.getWorld("skyworld");
        assertTrue(worldsYml().contains("minecraft:skyworld_the_end:\n  name: skyworld_the_end\n  environment: the_end\n  respawn-world: skyworld\n"));
        // The sky world has an End but no nether, so a nether portal there leaves the destination
        // null.
        assertNull(portal(new Location(sky, 5, 100, 5), TeleportCause.NETHER_PORTAL).getTo());
        World end = Bukkit.getWorld("skyworld_the_end");
        // A block put where the arrival would be is later found cleared, which shows that arrival
        // removes obstructions.
        end.getBlockAt(100, 50, 0).setType(Material.END_STONE);
        portal(new Location(sky, 5, 100, 5), TeleportCause.END_PORTAL);
        // Alex arrives centred on block 100, 49, 0 facing yaw 90, with obsidian at 102, 48, -2
        // beneath the arrival area.
        assertEquals(new Location(end, 100.5, 49, 0.5, 90f, 0f), alex.getLocation());
        assertEquals(Material.OBSIDIAN, end.getBlockAt(102, 48, -2).getType());
        assertEquals(Material.AIR, end.getBlockAt(100, 50, 0).getType());
        // a mob through the End gateway goes back to the parent's spawn
        Zombie z = end.spawn(new Location(end, 0, 60, 0), Zombie.class);
        EntityPortalEvent e = new EntityPortalEvent(z, z.getLocation(), null, PortalType.ENDER);
        server.callEvent(e);
        // A mob passing through the End gateway is sent to the parent world rather than to another
        // spot in the End.
        assertEquals(sky, e.getTo().getWorld());
        // leaving the End: respawn in skyworld, then (with an island) sent home
        server.dispatch(alex, "island create");
        alex.teleport(new Location(end, 100.5, 49, 0.5));
        // The event starts out pointing at the first world's spawn, and the listener must replace
        // it with the sky world.
        PlayerRespawnEvent r = new PlayerRespawnEvent(alex, Bukkit.getWorlds().get(0).getSpawnLocation(), false, false, PlayerRespawnEvent.RespawnReason.END_PORTAL);
        server.callEvent(r);
        assertEquals(sky, r.getRespawnLocation().getWorld());
        alex.teleport(r.getRespawnLocation());
        server.tick(6);
        // After 6 ticks, because Alex owns an island, he is moved on to 0.5, 151, 0.5 in the sky
        // world.
        assertEquals(new Location(sky, 0.5, 151, 0.5), alex.getLocation());
    }
}
