/*
 * Tests the plug-in's listeners around Survival OP on one server, with SurvivalOP imported and
 * Alex moved there before any test. It checks the totem kit and death count on the foxy_op sidebar
 * and in survivalop-stats.yml, and that the world keeps hard difficulty and clear weather. It also
 * checks per-game ender chests and beds, summoned zombies that do not burn, and night vision given
 * only at night. Tests that leave Survival OP go back to it, since the rest assume Alex is there.
 */
package com.valrodor.tiktok;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Difficulty;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.entity.Zombie;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityCombustEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.weather.WeatherChangeEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Servidor;

/** SurvivalOp, EnderChests, CamasPorJuego, MobsAcciones and VisionNocturna, Alex in Survival OP. */
class ListenersTest {
    static Servidor server;
    static Player alex;
    static World op;

    @BeforeAll
    static void start() throws Exception {
        server = Servidor.start(Files.createTempDirectory("lis").toFile());
        alex = server.join("Alex");
        server.tick(40);
        server.dispatch(server.console(), "mv import SurvivalOP normal");
        op = Bukkit.getWorld("SurvivalOP");
        go("survival-op");
    }

    /**
     * Sends Alex to the given game from the console and waits 5 ticks for the move to finish.
     */
    static void go(String game) {
        server.dispatch(server.console(), "foxy hub Alex go " + game);
        server.tick(5);
    }

    /**
     * Reads one row of the foxy_op objective by its score name and keeps only the text after the
     * last space, because the greedy .* removes everything before it: a label followed by a space
     * and 19 gives 19.
     */
    static String hud(String row) {
        return PlainTextComponentSerializer.plainText().serialize(alex.getScoreboard().getObjective("foxy_op").getScore(row).customName()).replaceAll(".* ", "");
    }

    @Test
    void survivalOpTotemsDeathsAndKit() {
        assertEquals(20, alex.getInventory().getItemInOffHand().getAmount());
        assertEquals("20", hud("totems"));
        // The totem in the off hand saves him from 1000 damage, and after a tick the HUD drops
        // from 20 to 19.
        alex.damage(1000);
        assertFalse(alex.isDead());
        server.tick(1);
        assertEquals("19", hud("totems"));
        // With the inventory cleared there is no totem, so this damage kills him; the death is
        // counted in the stats file and his uuid is queued under pending-kit.
        alex.getInventory().clear();
        alex.damage(1000);
        File stats = new File(server.worldContainer(), "plugins/FoxyTikTok/survivalop-stats.yml");
        YamlConfiguration y = YamlConfiguration.loadConfiguration(stats);
        assertEquals(1, y.getInt(alex.getUniqueId().toString()));
        assertEquals(alex.getUniqueId().toString(), y.getStringList("pending-kit").get(0));
        // After 4 ticks he has respawned in SurvivalOP with 20 totems again, deaths shows 1, and
        // the pending-kit entry is gone.
        server.tick(4);
        assertEquals(op, alex.getWorld());
        assertEquals(20, alex.getInventory().getItemInOffHand().getAmount());
        assertEquals("1", hud("deaths"));
        assertFalse(YamlConfiguration.loadConfiguration(stats).isSet("pending-kit"));
    }

    @Test
    void survivalOpKeepsHardAndClear() {
        // Within 20 ticks the easy difficulty and the storm are both undone, and a change to rain
        // is cancelled outright.
        op.setDifficulty(Difficulty.EASY);
        op.setStorm(true);
        server.tick(20);
        assertEquals(Difficulty.HARD, op.getDifficulty());
        assertFalse(op.hasStorm());
        WeatherChangeEvent e = new WeatherChangeEvent(op, true);
        server.callEvent(e);
        assertTrue(e.isCancelled());
    }

    @Test
    void enderChestAndBedPerGame() {
        // The bed and the three diamonds belong to Survival OP: in survival both are empty, and
        // back in Survival OP both return.
        Location bed = new Location(op, 10, 64, 10);
        alex.setRespawnLocation(bed);
        alex.getEnderChest().addItem(new ItemStack(Material.DIAMOND, 3));
        go("survival");
        assertNull(alex.getEnderChest().getItem(0));
        assertNull(alex.getRespawnLocation());
        go("survival-op");
        assertEquals(Material.DIAMOND, alex.getEnderChest().getItem(0).getType());
        assertEquals(bed, alex.getRespawnLocation());
        // Opening an ender chest in the lobby is cancelled; the test then returns to Survival OP
        // for the others.
        go("lobby");
        InventoryOpenEvent open = new InventoryOpenEvent(alex, alex.getEnderChest());
        server.callEvent(open);
        assertTrue(open.isCancelled());
        go("survival-op");
    }

    @Test
    void summonedZombiesDoNotBurn() {
        // A named zombie summoned with the COMMAND reason is replaced within a tick: the original
        // is invalid and a zombie named Pepe is found in its place.
        Zombie z = op.spawn(new Location(op, 5, 70, 5), Zombie.class, m -> m.customName(Component.text("Pepe")));
        server.callEvent(new CreatureSpawnEvent(z, CreatureSpawnEvent.SpawnReason.COMMAND));
        server.tick(1);
        assertFalse(z.isValid());
        Zombie copy = (Zombie) op.getEntities().stream().filter(e -> e instanceof Zombie && Component.text("Pepe").equals(e.customName())).findFirst().orElseThrow();
        // Combustion of that copy is cancelled, while an unnamed zombie spawned directly can still
        // burn.
        EntityCombustEvent sun = new EntityCombustEvent(copy, 8);
        server.callEvent(sun);
        assertTrue(sun.isCancelled());
        EntityCombustEvent other = new EntityCombustEvent(op.spawn(new Location(op, 5, 70, 5), Zombie.class), 8);
        server.callEvent(other);
        assertFalse(other.isCancelled());
    }

    @Test
    void nightVisionAtNight() {
        // At time 14000 the night vision Alex gets passes VisionNocturna.esNuestra, and at 1000 it
        // is removed.
        op.setTime(14000);
        server.tick(40);
        assertTrue(VisionNocturna.esNuestra(alex.getPotionEffect(PotionEffectType.NIGHT_VISION)));
        op.setTime(1000);
        server.tick(40);
        assertNull(alex.getPotionEffect(PotionEffectType.NIGHT_VISION));
        // Night vision added another way survives the day, so only the plug-in's own effect is
        // taken away.
        alex.addPotionEffect(new PotionEffect(PotionEffectType.NIGHT_VISION, 600, 0));
        server.tick(40);
        assertNotNull(alex.getPotionEffect(PotionEffectType.NIGHT_VISION));
    }
}
