/*
 * Exercises the Explota mi PC game through the /foxy explota console command, the player's own
 * /explota, right-clicking the blaze rod, and hub travel, all on one shared server. Checks look at
 * the bomb block in the middle house, the player's world and inventory, the files in the game
 * world's folder, and the reply text. The last test starts a second server on the same folder and
 * replaces the static server and player.
 */
package com.valrodor.tiktok;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Servidor;

/** Explota mi PC through /foxy explota, /explota, the blaze rod and the hub. */
class ExplotaPcTest {
    static File dir;
    static Servidor server;
    static Player alex;

    @BeforeAll
    static void start() throws Exception {
        dir = Files.createTempDirectory("explota").toFile();
        server = Servidor.start(dir);
        alex = server.join("Alex");
        // 100 ticks let scheduled start-up work finish before the first test.
        server.tick(100);
    }

    /**
     * Runs a line as the console and returns the reply text.
     */
    static String con(String line) {
        return Respuestas.consola(server, line);
    }

    /**
     * Runs a line as Alex, which is how the player-only /explota has to be sent.
     */
    static String as(String line) {
        return Respuestas.jugador(server, alex, line);
    }

    static boolean inLobby() {
        return ((FoxyPlugin) Bukkit.getPluginManager().getPlugin("FoxyTikTok")).hub().isLobby(alex.getWorld());
    }

    /** The bomb in the middle house (ground -61 of the flat world). */
    static Block bomb() {
        // The bomb sits one block above the flat world's ground at -61.
        return Bukkit.getWorld(ExplotaPc.WORLD).getBlockAt(0, -60, 2);
    }

    @Test
    void startThenExplotaBlowsTheVillageUp() {
        con("foxy explota Alex start");
        assertEquals(ExplotaPc.WORLD, alex.getWorld().getName());
        assertEquals(Material.BLAZE_ROD, alex.getInventory().getItem(0).getType());
        assertEquals(Material.TNT, bomb().getType());
        // Stands Alex five blocks toward -z from the bomb, centred on a block.
        alex.teleport(bomb().getLocation().add(0.5, 1, -5));   // next to the first house
        as("explota");
        // The blast takes effect within 60 ticks, leaving air where the bomb was.
        server.tick(60);
        assertEquals(Material.AIR, bomb().getType());
        assertTrue(con("foxy explota Alex status").contains("TNT: 0,"));
        // Health stays at 20, so the explosions do not harm the player in this world.
        assertEquals(20, alex.getHealth());   // explosions do not hurt here
        // Running explota with no TNT left rebuilds the village, and the bomb is TNT again.
        assertTrue(as("explota").contains("No quedaba TNT") && bomb().getType() == Material.TNT);   // no TNT left: rebuilt
    }

    @Test
    void blazeRodDetonates() {
        con("foxy explota Alex start");
        // reset rebuilds the village in case an earlier test already blew it up.
        con("foxy explota Alex reset");
        PlayerInteractEvent e = new PlayerInteractEvent(alex, Action.RIGHT_CLICK_AIR,
                alex.getInventory().getItem(0), null, null);
        server.callEvent(e);
        // The listener cancels the right-click and sets off the bomb instead.
        assertTrue(e.isCancelled());
        server.tick(60);
        assertEquals(Material.AIR, bomb().getType());
    }

    @Test
    void resetNewDeleteAndStop() {
        con("foxy explota Alex start");
        bomb().setType(Material.AIR);
        assertTrue(con("foxy explota Alex reset").contains("reconstruido"));
        assertEquals(Material.TNT, bomb().getType());
        File folder = new File(dir, ExplotaPc.WORLD);
        assertTrue(con("foxy explota Alex delete").contains("borrado"));
        // delete removes the world folder and unloads the world, sending Alex to the lobby.
        assertFalse(folder.exists());
        assertNull(Bukkit.getWorld(ExplotaPc.WORLD));
        assertTrue(inLobby());
        con("foxy explota Alex new");
        // new regenerates the world from scratch with a fresh level.dat and the bomb in place.
        assertTrue(new File(folder, "level.dat").isFile());
        assertEquals(Material.TNT, bomb().getType());
        con("foxy hub Alex go explota-mi-pc");
        assertTrue(con("foxy explota Alex status").contains("Alex está jugando"));
        con("foxy explota Alex stop");
        assertTrue(inLobby());
        assertTrue(con("foxy explota Alex status").contains("no está en el juego"));
        // Stopping when Alex is no longer playing gives an error reply.
        assertTrue(con("foxy explota Alex stop").startsWith("Error"));
    }

    @Test
    void refusals() {
        con("foxy hub Alex go lobby");
        // The console cannot use /explota, since it is for players only.
        assertTrue(con("explota").startsWith("Solo para jugadores"));
        assertTrue(as("explota").startsWith("No estás en Explota mi PC"));
        assertTrue(con("foxy explota Alex boom").contains("acción desconocida"));
    }

    @Test
    void restartLoadsTheWorldWhileSomeoneWasInside() {
        con("foxy explota Alex start");
        // A new server on the same folder while Alex was inside: the game world is not loaded
        // right away but appears after one tick, and the static fields now point at the new
        // server.
        server = Servidor.start(dir);
        assertNull(Bukkit.getWorld(ExplotaPc.WORLD));
        server.tick(1);
        assertNotNull(Bukkit.getWorld(ExplotaPc.WORLD));
        alex = server.join("Alex");
        server.tick(100);
    }
}
