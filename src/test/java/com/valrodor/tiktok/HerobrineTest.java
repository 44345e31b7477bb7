/*
 * Drives /foxy herobrine from the console on one server that all three tests share, with Alex in
 * the lobby. An appearance is followed across ticks: one Herobrine entity and a forced night,
 * then, after he leaves, damage, slowness and day again. The enabled flag is read back from
 * herobrine.yml. A running appearance is also shown to hold other /foxy commands until it ends.
 */
package com.valrodor.tiktok;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;

import org.bukkit.World;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.entity.Zombie;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Servidor;

/** /foxy herobrine on | off | status | test, and what an appearance does. */
class HerobrineTest {
    static File dir;
    static Servidor server;
    static Player alex;

    @BeforeAll
    static void start() throws Exception {
        dir = Files.createTempDirectory("herobrine").toFile();
        server = Servidor.start(dir);
        alex = server.join("Alex");
        server.tick(100);   // in the lobby
    }

    static String con(String line) {
        return Respuestas.consola(server, line);
    }

    /**
     * Counts the entities in w that Herobrine.isHero accepts, so the tests see his arrival and
     * departure as 1 and 0.
     */
    static long heroes(World w) {
        return w.getEntities().stream().filter(Herobrine::isHero).count();
    }

    @Test
    void testAppearsHitsAndVanishes() {
        con("foxy hub Alex go lobby");
        World w = alex.getWorld();
        assertEquals("Herobrine en camino", con("foxy herobrine test Alex"));
        // A second test call while the first appearance runs is refused instead of starting
        // another.
        assertTrue(con("foxy herobrine test Alex").contains("ya está en marcha"));
        server.tick(25);   // keepDay ran: the night stays while he is here
        assertEquals(1, heroes(w));
        assertEquals(18000, w.getTime());
        assertTrue(con("foxy herobrine status").contains("\"active\":\"STANDARD\""));
        // 300 more ticks let the appearance finish: he is gone, Alex has dropped from 20 to 18
        // health and has slowness, and the time is back to 6000.
        server.tick(300);
        assertEquals(0, heroes(w));
        assertEquals(18, alex.getHealth());
        assertNotNull(alex.getPotionEffect(PotionEffectType.SLOWNESS));
        assertEquals(6000, w.getTime());
        assertTrue(con("foxy herobrine status").contains("\"active\":null"));
    }

    @Test
    void onOffIsSavedAndRefused() {
        assertEquals("Herobrine desactivado", con("foxy herobrine off"));
        File yml = new File(dir, "plugins/FoxyTikTok/herobrine.yml");
        assertFalse(YamlConfiguration.loadConfiguration(yml).getBoolean("enabled"));
        assertTrue(con("foxy herobrine test Alex").contains("desactivado"));
        // Turning it back on leaves the shared server enabled for the other tests, whatever order
        // they run in.
        con("foxy herobrine on");
        assertTrue(YamlConfiguration.loadConfiguration(yml).getBoolean("enabled"));
        assertTrue(con("foxy herobrine test Nadie").contains("jugador no encontrado"));
        assertTrue(con("foxy herobrine bla").startsWith("Error: usa"));
    }

    @Test
    void staringHoldsFoxyCommandsUntilHeLeaves() {
        // Alex is put in the bedrock box first, then Herobrine is summoned on him.
        con("foxy bedrockbox Alex start");
        server.tick(5);
        World w = alex.getWorld();
        con("foxy herobrine test Alex");
        server.tick(2);
        // While he is present the spawn request is queued, status counts one held command and no
        // zombie exists yet.
        assertTrue(con("foxy spawn zombie Alex 1").contains("En espera"));
        assertTrue(con("foxy herobrine status").contains("\"held\":1"));
        assertEquals(0, w.getEntities().stream().filter(e -> e instanceof Zombie).count());
        // After 120 ticks he has gone and the held command has run, spawning exactly one zombie.
        server.tick(120);
        assertEquals(1, w.getEntities().stream().filter(e -> e instanceof Zombie).count());
        con("foxy bedrockbox Alex stop");
    }
}
