/*
 * Checks the plug-in's SkyBlock actions against the installed island plug-in. During setup, the
 * shared server sends the op Alex through the hub into skyworld. The tests then inspect his island
 * files, the blocks around him, falling blocks, his velocity and where he respawns. Each test
 * teleports Alex to coordinates far from the others, so one test's built blocks stay out of
 * another test's counts. The rescue, hole and death tests rely on the island at 0,0 that the hub
 * visit built.
 */
package com.valrodor.tiktok;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.FallingBlock;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Jugador;
import standin.Proxies;
import standin.Servidor;

/** /foxy skyblock and the uSkyBlock stand-in, with Alex taken to SkyBlock through the hub. */
class SkyBlockTest {
    static Servidor server;
    static Player alex;
    static World sky;

    @BeforeAll
    static void start() throws Exception {
        server = Servidor.start(Files.createTempDirectory("sky").toFile());
        alex = server.join("Alex");
        alex.setOp(true);
        // Lets the server run 40 ticks before the hub command, then 10 more so the move finishes
        // before skyworld is looked up.
        server.tick(40);
        run("foxy hub Alex go skyblock");
        server.tick(10);
        // Setup fails here if the hub visit did not load skyworld.
        sky = server.worlds().stream().filter(w -> w.getName().equals("skyworld")).findFirst().orElseThrow();
    }

    /**
     * Joins the console reply and Alex's own messages with a newline, so a contains check finds
     * text from either side.
     */
    static String run(String line) {
        Jugador j = (Jugador) Proxies.baseOf(alex);
        j.messages().clear();
        return Respuestas.consola(server, line) + "\n" + String.join("\n", j.messages());
    }

    /**
     * Counts blocks of m in the cube of side 2r+1 centred on the block of at. For example, r=1
     * covers 27 blocks and r=28 covers 57³.
     */
    static int count(World w, Location at, int r, Material m) {
        int n = 0;
        for (int x = -r; x <= r; x++) for (int y = -r; y <= r; y++) for (int z = -r; z <= r; z++)
            if (w.getBlockAt(at.getBlockX() + x, at.getBlockY() + y, at.getBlockZ() + z).getType() == m) n++;
        return n;
    }

    @Test
    void islandCreateHomeAndRescue() {
        File data = new File(server.worldContainer(), "plugins/uSkyBlock");
        YamlConfiguration pf = YamlConfiguration.loadConfiguration(new File(data, "players/" + alex.getUniqueId() + ".yml"));
        assertEquals(0, pf.getInt("player.islandX"));
        assertTrue(new File(data, "islands/0,0.yml").isFile());
        // The island's top grass block is at y 150, and Alex stands on it at 151.
        assertEquals(Material.GRASS_BLOCK, sky.getBlockAt(0, 150, 0).getType());
        assertEquals(151, alex.getLocation().getBlockY());
        assertTrue(SkyBlock.hasIsland(alex));
        // Alex is moved far off the island first, so rescue has to bring him back to the home spot
        // at the block centre, with slow falling.
        alex.teleport(new Location(sky, 300, 90, 300));
        run("foxy skyblock Alex rescue");
        assertEquals(new Location(sky, 0.5, 151, 0.5), alex.getLocation());
        assertNotNull(alex.getPotionEffect(PotionEffectType.SLOW_FALLING));
    }

    @Test
    void resourceIslandsOfEveryType() {
        // Type i is placed at x 1000+100·i, so "end" (i=5) lands at x 1500, where the chorus
        // plants are counted below.
        String[] types = {"tree", "ores", "sand", "nether", "farm", "end", "nada"};
        for (int i = 0; i < types.length; i++) {
            Location at = new Location(sky, 1000 + 100 * i, 120, 1000);
            alex.teleport(at);
            assertTrue(run("foxy skyblock Alex island " + types[i]).contains("aplicado a 1"), types[i]);
            // All 27 cells of the 3×3×3 around Alex have to stay air.
            assertEquals(27, count(sky, at, 1, Material.AIR), "never on the player");
            int solid = 0;
            for (Material m : new Material[] {Material.GRASS_BLOCK, Material.STONE, Material.SAND, Material.NETHERRACK, Material.END_STONE})
                solid += count(sky, at, 28, m);
            assertTrue(solid > 0, types[i]);
        }
        assertEquals(2, count(sky, new Location(sky, 1500, 120, 1000), 28, Material.CHORUS_PLANT));
        // At y -62 the command reports there is no room. This "at x y z world" form has no player.
        assertTrue(run("foxy skyblock at 5000 -62 5000 skyworld island").contains("no hay espacio"));
    }

    @Test
    void blockRainIsClampedAndLands() {
        Location at = new Location(sky, 3000.5, 101, 3000.5);
        // An 11×11 stone floor at y 100 gives the falling blocks something to land on under Alex
        // at y 101.
        for (int x = -5; x <= 5; x++) for (int z = -5; z <= 5; z++) sky.getBlockAt(3000 + x, 100, 3000 + z).setType(Material.STONE);
        alex.teleport(at);
        run("foxy skyblock Alex blockrain 200 cobble");
        server.tick(20);
        // The 200 blocks asked for are cut to 64 falling blocks.
        assertEquals(64, sky.getEntities().stream().filter(e -> e instanceof FallingBlock).count());
        server.tick(200);
        // After 200 more ticks, some blocks have landed as cobblestone within 5 blocks.
        assertTrue(count(sky, at, 5, Material.COBBLESTONE) > 0);
    }

    @Test
    void holeUnderFeetComesBack() {
        alex.teleport(new Location(sky, 0.5, 151, 0.5));
        // Hole size 1 clears the grass under Alex and reaches at least (1,148,1), one block out
        // and two down.
        run("foxy skyblock Alex hole 1");
        assertEquals(Material.AIR, sky.getBlockAt(0, 150, 0).getType());
        assertEquals(Material.AIR, sky.getBlockAt(1, 148, 1).getType());
        // 2·20+1 ticks is just over two seconds. By then both blocks are back as their original
        // grass and dirt.
        server.tick(2 * 20 + 1);
        assertEquals(Material.GRASS_BLOCK, sky.getBlockAt(0, 150, 0).getType());
        assertEquals(Material.DIRT, sky.getBlockAt(1, 148, 1).getType());
    }

    @Test
    void launchAndPlayerOnlyActions() {
        alex.teleport(new Location(sky, 0.5, 151, 0.5));
        // Power 9 gives exactly 1.8 upward and 2.25 horizontal speed.
        run("foxy skyblock Alex launch 9");
        assertEquals(1.8, alex.getVelocity().getY(), 1e-9);
        assertEquals(2.25, Math.hypot(alex.getVelocity().getX(), alex.getVelocity().getZ()), 1e-9);
        // Launch and hole need a player, so the position form is refused. An unknown action like
        // fly gets the usage line.
        assertTrue(run("foxy skyblock at 0 151 0 skyworld launch").contains("launch necesita un jugador"));
        assertTrue(run("foxy skyblock at 0 151 0 skyworld hole").contains("hole necesita un jugador"));
        assertTrue(run("foxy skyblock Alex fly").contains("uso: /foxy skyblock"));
    }

    @Test
    void deathInSkyRespawnsOnIsland() {
        // Taking 1000 damage far from the island still ends with Alex alive, back at the island
        // home, within 10 ticks.
        alex.teleport(new Location(sky, 500, 80, 500));
        alex.damage(1000);
        server.tick(10);
        assertFalse(alex.isDead());
        assertEquals(new Location(sky, 0.5, 151, 0.5), alex.getLocation());
    }
}
