/*
 * Tests /foxy oneblock against the oneblock classes, with Alex sent to OneBlock through the hub
 * once before all tests. Alex gets island 0 and is expected at 0.5 101 0.5, above a grass block.
 * Levels move by levelup and leveldown within 0 to 11, and both rescue and death return him to the
 * island. The refusals use a second player, Bea, who has no island.
 */
package com.valrodor.tiktok;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Jugador;
import standin.Proxies;
import standin.Servidor;

/** /foxy oneblock and the Oneblock stand-in, with Alex taken to OneBlock through the hub. */
class OneBlockTest {
    static Servidor server;
    static Player alex;
    static World ob;
    static Location island;

    @BeforeAll
    static void start() throws Exception {
        server = Servidor.start(Files.createTempDirectory("ob").toFile());
        alex = server.join("Alex");
        alex.setOp(true);
        server.tick(40);
        run("foxy hub Alex go oneblock");
        server.tick(10);
        ob = OneBlockGame.world();
        island = new Location(ob, 0.5, 101, 0.5);
    }

    /**
     * Clears Alex's recorded titles before running the command, so titles().get(0) afterwards is a
     * title this command sent.
     */
    static String run(String line) {
        ((Jugador) Proxies.baseOf(alex)).titles().clear();
        return Respuestas.consola(server, line);
    }

    @Test
    void goOneblockJoinsOwnIsland() {
        assertEquals(island, alex.getLocation());
        assertEquals(Material.GRASS_BLOCK, ob.getBlockAt(0, 100, 0).getType());
        assertEquals(Material.BARRIER, ob.getBlockAt(0, 99, -3000).getType());
        // As the first player, Alex gets island id 0.
        assertEquals(0, oneblock.PlayerInfo.getId(alex.getUniqueId()));
    }

    @Test
    void levelUpAndDown() {
        assertTrue(run("foxy oneblock Alex status").contains("\"inMap\":true,\"level\":0"));
        run("foxy oneblock Alex levelup 2");
        assertEquals(2, oneblock.OneBlock.getLevel(alex.getUniqueId()));
        assertTrue(((Jugador) Proxies.baseOf(alex)).titles().get(0).contains("nivel 2"));
        run("foxy oneblock Alex leveldown 1");
        assertEquals(1, OneBlockGame.level(alex));
        // levelup 50 stops at 11, and two leveldown 10 stop at 0 rather than going below it; one
        // more leveldown is refused.
        run("foxy oneblock Alex levelup 50");
        assertEquals(11, OneBlockGame.level(alex));
        run("foxy oneblock Alex leveldown 10");
        run("foxy oneblock Alex leveldown 10");
        assertEquals(0, OneBlockGame.level(alex));
        assertTrue(run("foxy oneblock Alex leveldown").contains("ya está en el nivel 0"));
    }

    @Test
    void rescueAndRespawnGoBackToIsland() {
        alex.teleport(new Location(ob, 400, 20, 400));
        // rescue brings him back from far away to the island centre, with slow falling.
        run("foxy oneblock Alex rescue");
        assertEquals(island, alex.getLocation());
        assertNotNull(alex.getPotionEffect(PotionEffectType.SLOW_FALLING));
        alex.teleport(new Location(ob, 400, 20, 400));
        // Death sends him to OneBlockGame.hall on the next tick, and 6 ticks later back to the
        // island.
        alex.damage(1000);
        server.tick(1);
        assertEquals(OneBlockGame.hall(), alex.getLocation());
        server.tick(6);
        assertEquals(island, alex.getLocation());
    }

    @Test
    void refusals() {
        Player bea = server.join("Bea");
        server.tick(40);
        Location out = bea.getLocation();
        // Outside OneBlock, Bea is refused, and status shows inMap false with level -1.
        assertTrue(run("foxy oneblock Bea levelup").contains("Bea no está en el OneBlock"));
        assertTrue(run("foxy oneblock Bea status").contains("\"inMap\":false,\"level\":-1"));
        // In the OneBlock world but away from any island of hers, her level cannot be read, yet
        // rescue still puts her at 100.5 101 0.5.
        bea.teleport(new Location(ob, 50, 101, 50));
        assertTrue(run("foxy oneblock Bea levelup").contains("no se pudo leer el nivel"));
        run("foxy oneblock Bea rescue");
        assertEquals(new Location(ob, 100.5, 101, 0.5), bea.getLocation());
        bea.teleport(out);
        // A location target with no player is refused for status, and an unknown action prints the
        // usage.
        assertTrue(run("foxy oneblock at 0 100 0 foxy_oneblock status").contains("necesita un jugador"));
        assertTrue(run("foxy oneblock Alex jump").contains("uso: /foxy oneblock"));
    }
}
