/*
 * Drives /foxy montana from the console on the LlegaALaCima map, with Alex as an operator. The map
 * is blank, so setup places the start mushroom, the goal beacon and the finish stone at the
 * montana.yml points, plus a stone floor around the mushroom. Every test begins with start, which
 * puts Alex on the mushroom with a kit, two boss bars and the foxy_montana sidebar. The status
 * JSON then reports time left, wins, deaths and mobs, and the tests cover winning, route
 * teleports, mob gifts and their cap, hazards, deaths and pausing on quit.
 */
package com.valrodor.tiktok;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.util.List;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Creeper;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.entity.TNTPrimed;
import org.bukkit.entity.Zombie;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.Jugador;
import standin.Proxies;
import standin.Servidor;

/** /foxy montana through the plug-in as the stand-in server enables it, on the blank LlegaALaCima map. */
class MontanaTest {
    static Servidor server;
    static Player alex;
    static World w;
    /**
     * Unwraps alex to the Jugador that records the bars, titles and messages sent to him.
     */
    static Jugador j() { return (Jugador) Proxies.baseOf(alex); }

    @BeforeAll
    static void start() throws Exception {
        server = Servidor.start(Files.createTempDirectory("montana").toFile());
        alex = server.join("Alex");
        alex.setOp(true);
        server.tick(2); // the saved map loads on the first tick
        w = Bukkit.getWorld("LlegaALaCima");
        w.getBlockAt(66, 70, 108).setType(Material.RED_MUSHROOM_BLOCK); // montana.yml start
        w.getBlockAt(12, 229, -18).setType(Material.BEACON); // and goal
        w.getBlockAt(-25, 228, -36).setType(Material.STONE); // finish
        // Fills the 11 by 11 square at y 70 around the mushroom with stone, leaving the mushroom
        // block at its centre.
        for (int x = -5; x <= 5; x++) for (int z = -5; z <= 5; z++)
            if (x != 0 || z != 0) w.getBlockAt(66 + x, 70, 108 + z).setType(Material.STONE);
    }

    @BeforeEach
    void fresh() {
        // Each test begins from a fresh start command.
        console("foxy montana Alex start");
    }

    static String console(String line) {
        return Respuestas.consola(server, line);
    }

    /**
     * Lists only valid mobs in the map, so removed or dead ones do not count.
     */
    static List<Mob> mobs() {
        return w.getEntitiesByClass(Mob.class).stream().map(Mob.class::cast).filter(Mob::isValid).toList();
    }

    @Test
    void startTakesPlayerToTheMushroomWithKitAndHudThenStopReturns() {
        assertEquals(w, alex.getWorld());
        // Alex stands one block above the mushroom, at 66 71 108.
        assertEquals(new Location(w, 66, 71, 108).getBlock(), alex.getLocation().getBlock()); // on the mushroom
        assertEquals(Material.CHAINMAIL_HELMET, alex.getInventory().getHelmet().getType());
        assertEquals(1, alex.getInventory().getHelmet().getEnchantmentLevel(Enchantment.PROTECTION));
        assertEquals(Material.IRON_SWORD, alex.getInventory().getItem(0).getType());
        assertEquals(2, j().bars().size()); // progress and countdown
        assertNotNull(alex.getScoreboard().getObjective("foxy_montana"));
        server.tick(40);
        // 40 ticks are two seconds, so the countdown shows 598 left.
        assertTrue(console("foxy montana Alex status").contains("\"left\":598"));
        console("foxy montana Alex stop");
        // 21 ticks after stop Alex has left the map and both bars are gone; montana commands are
        // then refused.
        server.tick(21);
        assertNotEquals(w, alex.getWorld());
        assertTrue(j().bars().isEmpty());
        assertTrue(console("foxy montana Alex tnt").contains("no está en Sube la montaña"));
    }

    @Test
    void holdingOnTheBeaconWinsThenANewClimbStarts() {
        // Alex is placed on the beacon at 12 229 -18; 11 seconds there record one win and show the
        // summit title.
        alex.teleport(new Location(w, 12.5, 230, -17.5));
        server.tick(20 * 11);
        assertTrue(console("foxy montana Alex status").contains("\"wins\":1"));
        assertTrue(j().titles().stream().anyMatch(t -> t.startsWith("¡LLEGASTE A LA CIMA!")));
        // Ten seconds later a new climb begins at the mushroom, with a title that carries the win
        // count.
        server.tick(20 * 10);
        assertEquals(66, alex.getLocation().getBlockX());
        assertTrue(j().titles().get(j().titles().size() - 1).startsWith("¡A SUBIR! | Victorias: 1"));
    }

    @Test
    void teleportsAlongTheRoute() {
        console("foxy montana Alex tp finish");
        assertEquals(-25, alex.getLocation().getBlockX());
        console("foxy montana Alex tp back");
        assertEquals(-26, alex.getLocation().getBlockX()); // route point 6: -26 212 3
        console("foxy montana Alex tp start");
        console("foxy montana Alex tp next");
        assertEquals(104, alex.getLocation().getBlockZ()); // route point 0: 66 73 104
        console("foxy montana Alex tp random");
        // A random point lands at least 60 blocks from the goal beacon.
        assertTrue(alex.getLocation().distance(new Location(w, 12, 229, -18)) >= 60);
        assertTrue(console("foxy montana Alex tp luna").contains("tp <start|finish|random|back|next>"));
    }

    @Test
    void mobsComeArmedNamedAndCapped() {
        // n=3 spawns three zombies named Pepe, each holding a mace with knockback 1 from kb=1 and
        // targeting Alex.
        console("foxy montana Alex mob zombie n=3 kb=1 weapon=mace Pepe");
        List<Mob> z = mobs().stream().filter(m -> m instanceof Zombie).toList();
        assertEquals(3, z.size());
        assertEquals("Pepe", PlainTextComponentSerializer.plainText().serialize(z.get(0).customName()));
        assertEquals(Material.MACE, z.get(0).getEquipment().getItemInMainHand().getType());
        assertEquals(1, z.get(0).getEquipment().getItemInMainHand().getEnchantmentLevel(Enchantment.KNOCKBACK));
        assertEquals(alex, z.get(0).getTarget());
        console("foxy montana Alex mob creeper powered=true");
        assertTrue(mobs().stream().anyMatch(m -> m instanceof Creeper c && c.isPowered()));
        assertTrue(console("foxy montana Alex mob dragon").contains("tipo desconocido"));
        // Thirty more requested zombies bring status to 30, the cap, after which one more is
        // refused; reset then clears every mob.
        for (int i = 0; i < 3; i++) console("foxy montana Alex mob zombie n=10");
        assertTrue(console("foxy montana Alex status").contains("\"mobs\":30"));
        assertTrue(console("foxy montana Alex mob zombie").contains("tope de 30"));
        console("foxy montana Alex reset");
        assertTrue(mobs().isEmpty());
    }

    @Test
    void tntLaunchPushLightningAndHeal() {
        // Two primed TNT appear, and 80 ticks later both have exploded and the death count is no
        // longer 0.
        console("foxy montana Alex tnt n=2 Luis");
        assertEquals(2, w.getEntitiesByClass(TNTPrimed.class).size());
        server.tick(80);
        assertTrue(w.getEntitiesByClass(TNTPrimed.class).isEmpty());
        assertFalse(console("foxy montana Alex status").contains("\"deaths\":0")); // blown up next to it
        // Lightning takes 3 health, 20 to 17, and heal restores it to 20.
        console("foxy montana Alex lightning Ana");
        assertEquals(17, alex.getHealth());
        console("foxy montana Alex heal");
        assertEquals(20, alex.getHealth());
        assertTrue(alex.getVelocity().getY() >= 0.6);
        // launch 2 sets the upward velocity to exactly 2.6; push gives 0.45 upward and 1.6
        // horizontal speed, measured with hypot so the direction does not matter.
        console("foxy montana Alex launch 2");
        assertEquals(2.6, alex.getVelocity().getY(), 1e-9);
        console("foxy montana Alex push");
        assertEquals(0.45, alex.getVelocity().getY(), 1e-9);
        assertEquals(1.6, Math.hypot(alex.getVelocity().getX(), alex.getVelocity().getZ()), 1e-9);
    }

    @Test
    void deathRespawnsAtTheStartAndResetClearsTheRecords() {
        // Dying near the finish at -25 229 -35 respawns him at the mushroom, x 66, within 3 ticks
        // and counts one death; reset sets deaths back to 0.
        alex.teleport(new Location(w, -25.5, 229, -35.5));
        alex.setHealth(0);
        server.tick(3);
        assertEquals(66, alex.getLocation().getBlockX());
        assertTrue(console("foxy montana Alex status").contains("\"deaths\":1"));
        console("foxy montana Alex reset");
        assertTrue(console("foxy montana Alex status").contains("\"deaths\":0"));
    }

    @Test
    void leavingPausesTheClimbAndItsMobsUntilThePlayerReturns() {
        console("foxy montana Alex mob zombie");
        Mob zombie = mobs().get(0);
        // While Alex is offline the zombie's AI is off; after he rejoins it is back on, he is told
        // the climb continues, and the mob count still shows 1.
        server.quit(alex);
        server.tick(20);
        assertFalse(zombie.hasAI());
        server.join("Alex");
        server.tick(20);
        assertTrue(zombie.hasAI());
        assertTrue(j().messages().contains("Sube la montaña: la subida sigue donde quedó"));
        assertTrue(console("foxy montana Alex status").contains("\"mobs\":1"));
    }
}
