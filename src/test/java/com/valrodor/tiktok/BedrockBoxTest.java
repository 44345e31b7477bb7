/*
 * Exercises the bedrock box game through console commands on one server that is started once and
 * shared by every test. Alex joins once, and the stop in the after-each hook ends any session so
 * the next test starts with none. Each check either reads block types from the box world by
 * coordinate or matches pieces of the JSON-like status reply. The interior being checked is x and
 * z 0..4 and y 101..105.
 */
package com.valrodor.tiktok;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.entity.TNTPrimed;
import org.bukkit.entity.Zombie;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Servidor;

/** /foxy bedrockbox as the console types it, with Alex joined (size 5: interior x,z 0..4, y 101..105). */
class BedrockBoxTest {
    /**
     * These fields are static and shared by all tests, so blocks or entities left by one test can
     * still be there in the next; only the session itself is ended between tests.
     */
    static Servidor server;
    static File dir;
    static Player alex;

    @BeforeAll
    static void start() throws Exception {
        // The temporary folder is the server root, and the per-player save file checked later is
        // resolved under it.
        dir = Files.createTempDirectory("box").toFile();
        server = Servidor.start(dir);
        alex = server.join("Alex");
        // Runs 40 ticks before any test so that work scheduled on ticks during start-up and the
        // join has already happened.
        server.tick(40);
    }

    @AfterEach
    void end() { run("foxy bedrockbox Alex stop"); }

    static String run(String line) {
        // Returns the reply text the console would get, and the tests assert on substrings of it.
        return Respuestas.consola(server, line);
    }

    /**
     * Looks the world up by name on each call, so it still works after Alex has left the box
     * world.
     */
    static Material at(int x, int y, int z) { return Bukkit.getWorld(BedrockBox.WORLD).getBlockAt(x, y, z).getType(); }

    /**
     * Counts non-air cells with x and z from 0 to size-1 and y from 101 to 100+size; for size 5
     * that is 125 cells, the same as the "total":125 in status.
     */
    static int count(int size) {
        int n = 0;
        for (int x = 0; x < size; x++) for (int z = 0; z < size; z++) for (int y = 101; y <= 100 + size; y++) if (!at(x, y, z).isAir()) n++;
        return n;
    }

    @Test
    void startBuildsBoxAndStopGivesStateBack() {
        World from = alex.getWorld();
        alex.getInventory().setItem(5, new ItemStack(Material.DIAMOND, 3));
        // The reply reports size 5 as 5x5x5; the second number is not checked here.
        assertTrue(run("foxy bedrockbox Alex start 5 6").contains("5x5x5"));
        assertEquals(BedrockBox.WORLD, alex.getWorld().getName());
        // The floor is at y 100 and the walls sit just outside the interior (x -1 and x 5),
        // reaching up to y 105; y 106 is air, so nothing is built above the top layer.
        assertEquals(Material.BEDROCK, at(2, 100, 2));
        assertEquals(Material.BEDROCK, at(-1, 105, 0));
        assertEquals(Material.BEDROCK, at(5, 101, 4));
        assertEquals(Material.AIR, at(-1, 106, 0));
        assertEquals(0, count(5));
        // Start replaces the inventory: an iron block goes in slot 0, a diamond pickaxe in slot 8,
        // and the diamonds in slot 5 are gone until stop.
        assertEquals(Material.IRON_BLOCK, alex.getInventory().getItem(0).getType());
        assertEquals(Material.DIAMOND_PICKAXE, alex.getInventory().getItem(8).getType());
        assertNull(alex.getInventory().getItem(5));
        assertEquals(GameMode.CREATIVE, alex.getGameMode());
        // The save file is named by the player's UUID, exists only while the session runs, and is
        // checked again after stop.
        File save = new File(dir, "plugins/FoxyTikTok/bedrockbox/" + alex.getUniqueId() + ".yml");
        assertTrue(save.isFile());
        // The assertion matches exact key order in the status text, so reordering fields breaks
        // it.
        assertTrue(run("foxy bedrockbox Alex status").contains("\"active\":true,\"player\":\"Alex\",\"size\":5"));

        assertTrue(run("foxy bedrockbox Alex stop").contains("terminado"));
        assertEquals(from, alex.getWorld());
        assertEquals(new ItemStack(Material.DIAMOND, 3), alex.getInventory().getItem(5));
        // After stop, slot 4 holds the hub compass next to the restored diamonds, and the game
        // mode is adventure.
        assertTrue(((FoxyPlugin) server.getPlugin("FoxyTikTok")).hub().isCompass(alex.getInventory().getItem(4)));
        assertEquals(GameMode.ADVENTURE, alex.getGameMode());
        assertFalse(save.exists());
        assertTrue(run("foxy bedrockbox Alex status").startsWith("{\"active\":false"));
    }

    @Test
    void fillLayersLightningHoleClear() {
        run("foxy bedrockbox Alex start 5");
        run("foxy bedrockbox Alex fill 10");
        // filllayer 2 raises the count from 10 to 60, so the two full layers added 50 cells (2 x
        // 25) on top of the 10 earlier blocks, and the bottom two layers at x 0, z 0 are iron.
        assertEquals(10, count(5));
        run("foxy bedrockbox Alex filllayer 2");
        assertEquals(60, count(5));
        assertEquals(Material.IRON_BLOCK, at(0, 101, 0));
        assertEquals(Material.IRON_BLOCK, at(0, 102, 0));
        run("foxy bedrockbox Alex lightning");
        // Lightning takes away 10 blocks (60 to 50) and hole takes away 18 (50 to 32), and status
        // after 10 ticks agrees with 32 of 125.
        assertEquals(50, count(5));
        run("foxy bedrockbox Alex hole");
        assertEquals(32, count(5));
        server.tick(10);
        assertTrue(run("foxy bedrockbox Alex status").contains("\"filled\":32,\"total\":125"));
        run("foxy bedrockbox Alex clear");
        assertEquals(0, count(5));
    }

    @Test
    void fullBoxStartsHoldAndGapBreaksIt() {
        run("foxy bedrockbox Alex start 3 5");
        // Size 3 has 27 cells, so fill 27 fills the box; after 10 ticks status shows a hold
        // countdown of 5.
        run("foxy bedrockbox Alex fill 27");
        server.tick(10);
        assertTrue(run("foxy bedrockbox Alex status").contains("\"holdLeft\":5"));
        run("foxy bedrockbox Alex hole");
        server.tick(10);
        // A gap ends the hold: holdLeft drops to -1, no win is counted, and one break is recorded.
        assertTrue(run("foxy bedrockbox Alex status").contains("\"holdLeft\":-1,\"wins\":0,\"breaks\":1"));
        run("foxy bedrockbox Alex fill 5");
        run("foxy bedrockbox Alex reset");
        assertEquals(0, count(3));
        // Reset empties the box even after refilling it, and puts Alex back at y 101, the first
        // layer above the floor.
        assertEquals(101, alex.getLocation().getBlockY());
    }

    @Test
    void attacksOnThePlayer() {
        run("foxy bedrockbox Alex start 5");
        World w = alex.getWorld();
        run("foxy bedrockbox Alex mobs 2 Bob");
        // Only zombies named after the sender and targeting Alex are counted, so other mobs in the
        // world do not affect the check.
        assertEquals(2, w.getEntitiesByClass(Zombie.class).stream().filter(z -> "Bob".equals(z.getName()) && z.getTarget() == alex).count());
        run("foxy bedrockbox Alex haste 10");
        // haste 10 gives 200 ticks of effect, which is 10 seconds at 20 ticks each.
        assertEquals(200, alex.getPotionEffect(PotionEffectType.HASTE).getDuration());
        alex.setHealth(4);
        run("foxy bedrockbox Alex heal");
        assertEquals(20, alex.getHealth());
        run("foxy bedrockbox Alex prison 3");
        // prison 3 puts glass inside the box, and clear removes that glass along with the fill
        // blocks.
        assertEquals(Material.GLASS, at(3, 101, 2));
        run("foxy bedrockbox Alex clear");
        assertEquals(Material.AIR, at(3, 101, 2));
        run("foxy bedrockbox Alex fill 125");
        // A stone lid one layer above the full box shows that the TNT only damages the interior.
        for (int x = 0; x < 5; x++) for (int z = 0; z < 5; z++) w.getBlockAt(x, 106, z).setType(Material.STONE);
        run("foxy bedrockbox Alex tnt 3 Carla");
        assertEquals(3, w.getEntitiesByClass(TNTPrimed.class).size());
        // After 120 ticks all three primed TNT have exploded; some fill blocks are gone, while the
        // lid above and the bedrock wall stay.
        server.tick(120);
        assertEquals(0, w.getEntitiesByClass(TNTPrimed.class).size());
        assertTrue(count(5) < 125);
        for (int x = 0; x < 5; x++) for (int z = 0; z < 5; z++) assertEquals(Material.STONE, at(x, 106, z));
        assertEquals(Material.BEDROCK, at(-1, 105, 2));
    }

    @Test
    void rulesAndRefusals() {
        Player bob = server.join("Bob");
        // A size of 99 is capped, and the reply reports 15x15x15.
        assertTrue(run("foxy bedrockbox Alex start 99").contains("15x15x15"));
        // Only one session may run at a time, and the refusal names the player who is already
        // playing.
        assertTrue(run("foxy bedrockbox Bob start").contains("ya hay un Bedrock Box en curso (Alex)"));
        assertTrue(run("foxy bedrockbox Bob fill").contains("Bob no está jugando"));
        assertTrue(run("foxy bedrockbox Alex boom").contains("acción desconocida"));
        // a block placed in the box takes its height's tier; outside the box it is refused
        World w = alex.getWorld();
        ItemStack gold = new ItemStack(Material.GOLD_BLOCK, 64);
        BlockPlaceEvent in = new BlockPlaceEvent(w.getBlockAt(1, 101, 1), null, null, gold, alex, true, EquipmentSlot.HAND);
        // The event does not place anything itself, so the gold block is set first, the way the
        // server would before firing it.
        w.getBlockAt(1, 101, 1).setType(Material.GOLD_BLOCK);
        server.callEvent(in);
        BlockPlaceEvent out = new BlockPlaceEvent(w.getBlockAt(1, 117, 1), null, null, gold, alex, true, EquipmentSlot.HAND);
        // y 117 is above the top of the size-15 interior (101 to 115), so this placement counts as
        // outside the box.
        server.callEvent(out);
        // The new tier block only appears a tick after the event, so the check waits one tick.
        server.tick(1);
        assertFalse(in.isCancelled());
        // The gold placed at y 101 becomes iron, the tier for that height.
        assertEquals(Material.IRON_BLOCK, at(1, 101, 1));
        assertTrue(out.isCancelled());
        // leaving the box world ends the session
        alex.teleport(bob.getLocation());
        // The session ends after a few ticks once Alex is in another world, and afterwards stop
        // reports that no box is running.
        server.tick(10);
        assertTrue(run("foxy bedrockbox Alex status").startsWith("{\"active\":false"));
        assertTrue(run("foxy bedrockbox Alex stop").contains("no hay ningún Bedrock Box"));
        server.quit(bob);
    }
}
