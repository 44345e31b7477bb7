/*
 * Exercises the /foxy effect commands from the console on Alex in the survival world, sharing one
 * server across tests. Before each test Alex gets a fresh stone floor further along x, in survival
 * mode with full health and an empty inventory. Assertions count block types in a cube around
 * Alex, list entities within 30 blocks of him, and read the titles recorded on the player object
 * beneath its wrapper.
 */
package com.valrodor.tiktok;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Chest;
import org.bukkit.entity.Bee;
import org.bukkit.entity.Creeper;
import org.bukkit.entity.EnderDragon;
import org.bukkit.entity.Entity;
import org.bukkit.entity.FallingBlock;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.entity.Zombie;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.vehicle.VehicleEnterEvent;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.Jugador;
import standin.Proxies;
import standin.Servidor;

/** The /foxy effects as the console types them, on Alex standing in the survival world. */
class EfectosTest {
    static Servidor server;
    static File dir;
    static Player alex;
    static World w;
    /**
     * spot grows by 48 for each test, three chunks apart, so every 17-wide floor sits away from
     * earlier ones and entities left behind are usually beyond the 30-block range of near.
     */
    static int spot = 0;

    @BeforeAll
    static void start() throws Exception {
        dir = Files.createTempDirectory("efectos").toFile();
        server = Servidor.start(dir);
        alex = server.join("Alex");
        server.tick(40);
        // The world is read after 5 ticks so that w is the survival world Alex was sent to.
        run("foxy hub Alex go survival");
        server.tick(5);
        w = alex.getWorld();
    }

    /** Each test stands Alex on a fresh stone floor (y 64) in its own chunk, in survival. */
    @BeforeEach
    void floor() {
        spot += 48;
        // Lays a 17 by 17 stone floor at y 64 centred on x spot, z 0, and Alex stands on it at y
        // 65.
        for (int x = spot - 8; x <= spot + 8; x++) for (int z = -8; z <= 8; z++) w.getBlockAt(x, 64, z).setType(Material.STONE);
        alex.teleport(new Location(w, spot + 0.5, 65, 0.5));
        alex.setGameMode(GameMode.SURVIVAL);
        alex.setHealth(20);
        alex.getInventory().clear();
    }

    static String run(String line) { return Respuestas.consola(server, line); }

    /**
     * Scans a cube of side 2r+1 around Alex's block; r 1 covers 27 cells and r 3 covers 343.
     */
    static int count(Material m, int r) {
        int n = 0;
        Location l = alex.getLocation();
        for (int x = -r; x <= r; x++) for (int y = -r; y <= r; y++) for (int z = -r; z <= r; z++)
            if (w.getBlockAt(l.getBlockX() + x, l.getBlockY() + y, l.getBlockZ() + z).getType() == m) n++;
        return n;
    }

    static <T extends Entity> List<T> near(Class<T> c) {
        return w.getEntitiesByClass(c).stream().filter(e -> e.getLocation().distance(alex.getLocation()) < 30).toList();
    }

    /**
     * Unwraps the player to get the list of titles shown, which tests clear before acting.
     */
    static List<String> titles() { return ((Jugador) Proxies.baseOf(alex)).titles(); }

    @Test
    void announceAddsUpEqualAlerts() {
        titles().clear();
        run("foxy announce Alex 20 Juano|Zombies");
        // Two alerts with the same sender and gift arriving within a few ticks merge into one
        // title: 20 plus 5 shows as x25.
        run("foxy announce Alex 5 Juano|Zombies");
        server.tick(5);
        assertTrue(titles().contains("Juano | te ha enviado x25 Zombies"), titles().toString());
        // announce refuses a coordinate target because it needs a player.
        assertTrue(run("foxy announce at 0 70 0 1 x").contains("announce necesita un jugador"));
        assertTrue(run("foxy announce Alex").contains("uso: /foxy announce"));
    }

    @Test
    void spawnNamedBatchesAngryBeesChargedCreepers() {
        // The reply counts targets, here 1, while the number 3 sets how many named zombies appear.
        assertTrue(run("foxy spawn zombie Alex 3 Fox Army").contains("spawn aplicado a 1"));
        assertEquals(3, near(Zombie.class).stream().filter(z -> "Fox Army".equals(z.getName())).count());
        run("foxy spawn bee_angry Alex");
        assertTrue(near(Bee.class).get(0).getAnger() > 0);
        run("foxy spawn creeper_charged Alex");
        assertTrue(near(Creeper.class).get(0).isPowered());
        assertTrue(run("foxy spawn player Alex").contains("entidad desconocida \"player\""));
        assertTrue(run("foxy spawn ender_dragon at 0 100 0 LobbyFoxy").contains("no se usa en este mapa"));
        int before = near(Zombie.class).size();
        run("foxy spawn zombie Alex 999");
        // A count of 999 is capped, so only 50 more zombies appear.
        assertEquals(before + 50, near(Zombie.class).size());
        // Removes the mobs so that later tests near this spot do not count them.
        near(Mob.class).forEach(Entity::remove);
    }

    @Test
    void lootChests() {
        assertTrue(run("foxy lootchest Alex op").contains("lootchest aplicado"));
        Chest op = chestNear();
        assertTrue(items(op).contains(Material.NETHERITE_SWORD));
        op.getBlock().setType(Material.AIR);
        assertTrue(run("foxy lootchest Alex trap").contains("cofre TRAMPA"));
        assertFalse(items(chestNear()).isEmpty());
        chestNear().getBlock().setType(Material.AIR);
        assertTrue(run("foxy lootchest Alex random").contains("cofre"));
        chestNear().getBlock().setType(Material.AIR);
        // the super trap looks legendary and fires once, 15 ticks after it is opened
        assertTrue(run("foxy lootchest Alex supertrap Bob").contains("SÚPER TRAMPA"));
        Chest st = chestNear();
        titles().clear();
        // The open event is fired by hand, and the 20 ticks that follow cover the 15-tick delay.
        server.callEvent(new InventoryOpenEvent(alex, st.getBlockInventory()));
        server.tick(20);
        assertTrue(titles().contains("¡SÚPER TRAMPA! | Cortesía de Bob 😈"), titles().toString());
        titles().clear();
        server.callEvent(new InventoryOpenEvent(alex, st.getBlockInventory()));
        // A second open of the same chest shows no title, so the trap fires only once.
        server.tick(60);
        assertTrue(titles().stream().noneMatch(t -> t.startsWith("¡SÚPER TRAMPA!")));
        near(Entity.class).stream().filter(e -> e != alex).forEach(Entity::remove);
    }

    static List<Material> items(Chest c) {
        // Empty slots come back as null and are skipped before mapping to item types.
        return java.util.Arrays.stream(c.getBlockInventory().getContents()).filter(i -> i != null).map(ItemStack::getType).toList();
    }

    static Chest chestNear() {
        Location l = alex.getLocation();
        // Searches 9 by 6 by 9 blocks around Alex, from one below his feet to four above, and
        // returns the first chest found.
        for (int x = -4; x <= 4; x++) for (int y = -1; y <= 4; y++) for (int z = -4; z <= 4; z++)
            if (w.getBlockAt(l.getBlockX() + x, l.getBlockY() + y, l.getBlockZ() + z).getState() instanceof Chest c) return c;
        // fail is generic, so it can stand in place of the Chest return value.
        return fail("no chest");
    }

    @Test
    void anvilRainBuildsCageAndGivesItBack() {
        run("foxy anvilrain Alex");
        // r 3 covers a 7 by 7 by 7 cube; 48 obsidian means 16 ring cells three high, and 9 anvils
        // are falling.
        assertEquals(48, count(Material.OBSIDIAN, 3)); // 16 wall cells, 3 high
        assertEquals(9, near(FallingBlock.class).size());
        server.tick(200);
        // After 200 ticks the cage and every anvil within 25 blocks are gone and the stone floor
        // under Alex is back.
        assertEquals(0, count(Material.OBSIDIAN, 3));
        assertEquals(0, count(Material.ANVIL, 25));
        assertEquals(Material.STONE, w.getBlockAt(spot, 64, 0).getType());
        run("foxy anvilrain at 20 70 20 " + w.getName()); // a cage in the air: the anvils land on its floor
        server.tick(200);
        // Scans from the world's minimum height up to y 99 across x and z 18..22, so anvils left
        // on the cage floor or anywhere below would be caught.
        for (int x = 18; x <= 22; x++) for (int y = w.getMinHeight(); y < 100; y++) for (int z = 18; z <= 22; z++)
            assertFalse(List.of(Material.ANVIL, Material.OBSIDIAN).contains(w.getBlockAt(x, y, z).getType()), x + " " + y + " " + z);
    }

    @Test
    void freezeHoldsThePlayerUntilItEnds() throws Exception {
        // A freeze of one second; the move is then pulled back to its start.
        run("foxy freeze Alex 1");
        Location from = alex.getLocation();
        PlayerMoveEvent move = new PlayerMoveEvent(alex, from, from.clone().add(1, 0, 0));
        server.callEvent(move);
        assertEquals(from.getX(), move.getTo().getX());
        PlayerTeleportEvent pearl = new PlayerTeleportEvent(alex, from, from.clone().add(5, 0, 0), PlayerTeleportEvent.TeleportCause.ENDER_PEARL);
        server.callEvent(pearl);
        // While frozen, ender pearl teleports are cancelled but command teleports are allowed,
        // unless Alex himself runs spawn as a player.
        assertTrue(pearl.isCancelled());
        PlayerTeleportEvent other = new PlayerTeleportEvent(alex, from, from.clone().add(5, 0, 0), PlayerTeleportEvent.TeleportCause.COMMAND);
        server.callEvent(other);
        assertFalse(other.isCancelled());
        Respuestas.jugador(server, alex, "spawn");
        PlayerTeleportEvent own = new PlayerTeleportEvent(alex, from, from.clone().add(5, 0, 0), PlayerTeleportEvent.TeleportCause.COMMAND);
        server.callEvent(own);
        assertTrue(own.isCancelled());
        VehicleEnterEvent mount = new VehicleEnterEvent(null, alex);
        server.callEvent(mount);
        assertTrue(mount.isCancelled());
        server.tick(1);
        // One tick after the freeze, the player shows 130 freeze ticks.
        assertEquals(130, Proxies.props(alex).get("FreezeTicks"));
        // Waits 1.1 seconds of real time, longer than the one-second freeze, before ticking,
        // because tick count alone does not end it.
        Thread.sleep(1100);
        server.tick(10);
        assertEquals(0, Proxies.props(alex).get("FreezeTicks"));
        assertTrue(titles().contains("¡Descongelado!"));
        move = new PlayerMoveEvent(alex, from, from.clone().add(1, 0, 0));
        server.callEvent(move);
        // Once unfrozen, the move keeps its full step of one block along x.
        assertEquals(from.getX() + 1, move.getTo().getX());
        assertTrue(run("foxy freeze at 0 70 0").contains("freeze necesita un jugador"));
    }

    @Test
    void smiteTakesHeartsThroughArmourButSparesCreative() {
        run("foxy smite Alex 3");
        // smite 3 takes 6 health (3 hearts), so 20 drops to 14, and it sets at least 160 fire
        // ticks.
        assertEquals(14, alex.getHealth());
        assertTrue(alex.getFireTicks() >= 160);
        run("foxy smite Alex 99");
        assertTrue(alex.isDead());
        ((Jugador) Proxies.baseOf(alex)).respawn();
        // The floor is laid again after the respawn so Alex is back on the test's floor with a
        // cleared inventory.
        floor();
        alex.setGameMode(GameMode.CREATIVE);
        assertTrue(run("foxy smite Alex").contains("smite sin daño"));
        assertEquals(20, alex.getHealth());
    }

    @Test
    void webTrapFillsAirOnly() {
        // A log right next to Alex's feet must survive the web trap, because only air is filled.
        w.getBlockAt(spot + 1, 65, 0).setType(Material.OAK_LOG);
        run("foxy webtrap Alex");
        // Moving up one block centres the count on y 66, so the cube covers y 65..67; 26 webs
        // means all 27 cells except the log.
        alex.teleport(alex.getLocation().add(0, 1, 0));
        assertEquals(26, count(Material.COBWEB, 1));
        assertEquals(Material.OAK_LOG, w.getBlockAt(spot + 1, 65, 0).getType());
    }

    @Test
    void waterDropLiftsAndHidesTheBucket() {
        run("foxy waterdrop Alex 5");
        // Alex rises from y 65 to y 75.
        assertEquals(75, alex.getLocation().getBlockY());
        ItemStack[] inv = alex.getInventory().getContents();
        // Exactly one water bucket is in slots 9 to 35, the main inventory outside the hotbar.
        assertEquals(1, java.util.stream.IntStream.range(9, 36).filter(i -> inv[i] != null && inv[i].getType() == Material.WATER_BUCKET).count());
    }

    @Test
    void lavaPitNeedsGround() {
        run("foxy lavapit Alex");
        // The floor block under Alex is removed, and lava is found two blocks off diagonally at y
        // 62 and y 61.
        assertEquals(Material.AIR, w.getBlockAt(spot, 64, 0).getType());
        assertEquals(Material.LAVA, w.getBlockAt(spot + 2, 62, 2).getType());
        assertEquals(Material.LAVA, w.getBlockAt(spot - 2, 61, -2).getType());
        alex.teleport(new Location(w, spot + 100.5, 150, 0.5));
        // At y 150 with nothing below, the command is refused because there is no ground.
        assertTrue(run("foxy lavapit Alex").contains("no hay suelo"));
    }

    @Test
    void chunkClearEmptiesOnlyThatChunk() {
        run("foxy chunkclear Alex");
        server.tick(40);
        // Rounds spot down to its chunk's first x; spot 96 stays 96 and spot 100 would become 96.
        int cx = spot >> 4 << 4;
        assertEquals(Material.AIR, w.getBlockAt(cx, 64, 0).getType());
        assertEquals(Material.AIR, w.getBlockAt(cx + 15, 64, 8).getType());
        // z -1 lies in the neighbouring chunk, so the stone there is left in place.
        assertEquals(Material.STONE, w.getBlockAt(spot, 64, -1).getType());
    }

    @Test
    void tntBoxAndTraps() {
        run("foxy tntbox Alex 2 Bob");
        assertEquals(2, near(Creeper.class).stream().filter(c -> "Bob".equals(c.getName()) && c.getTarget() == alex).count());
        // The TNT is checked six blocks to Alex's -x side at y 66.
        assertTrue(w.getBlockAt(spot - 6, 66, 0).getType() == Material.TNT);
        near(Creeper.class).forEach(Entity::remove);
        run("foxy zombietrap Alex Bob");
        // Each trap spawns at least 10 mobs named after the sender; for zombies the test also
        // checks that they target Alex.
        assertTrue(near(Mob.class).stream().filter(m -> "Bob".equals(m.getName()) && m.getTarget() == alex).count() >= 10);
        near(Mob.class).forEach(Entity::remove);
        run("foxy skeletontrap Alex Bob");
        assertTrue(near(Mob.class).stream().filter(m -> "Bob".equals(m.getName())).count() >= 10);
        near(Mob.class).forEach(Entity::remove);
    }

    @Test
    void dragonStalksAndLeaves() {
        run("foxy dragon Alex 5 Bob");
        EnderDragon d = w.getEntitiesByClass(EnderDragon.class).iterator().next();
        assertEquals("Bob", d.getName());
        // After 1200 ticks, 60 seconds, the dragon is no longer valid.
        server.tick(1200);
        assertFalse(d.isValid());
        assertTrue(run("foxy dragon at 0 70 0").contains("necesita un jugador"));
    }

    @Test
    void targets() {
        Player bob = server.join("Bob");
        server.tick(5);
        // @a reaches both joined players, and @r picks one.
        assertTrue(run("foxy smite @a 1").contains("aplicado a 2 objetivo(s)"));
        assertTrue(run("foxy smite @r 1").contains("aplicado a 1 objetivo(s)"));
        assertTrue(run("foxy webtrap at " + spot + " 65 5 world").contains("aplicado a 1"));
        assertEquals(Material.COBWEB, w.getBlockAt(spot, 65, 5).getType());
        assertTrue(run("foxy webtrap at 5 70").contains("uso: at <x> <y> <z> [mundo]"));
        // y 9999 is above the world's height limit, so it is refused.
        assertTrue(run("foxy webtrap at 5 9999 5").contains("coordenadas fuera del mundo"));
        assertTrue(run("foxy webtrap at a b c").contains("coordenadas inválidas"));
        assertTrue(run("foxy webtrap Nadie").contains("jugador no encontrado: Nadie"));
        assertTrue(run("foxy webtrap").contains("falta el objetivo"));
        server.quit(bob);
    }

    @Test
    void refusalsPerWorld() {
        assertTrue(run("foxy chunkclear at 0 70 0 LobbyFoxy").contains("no se usa en el lobby"));
        assertTrue(run("foxy tntbox at 0 70 0 skyworld").contains("no se usa en SkyBlock"));
        assertTrue(run("foxy lavapit at 0 70 0 foxy_oneblock").contains("no se usa en el OneBlock"));
        run("foxy bedrockbox Alex start 3");
        assertTrue(run("foxy webtrap Alex").contains("no se usa dentro del Bedrock Box"));
        run("foxy bedrockbox Alex stop");
        assertTrue(run("foxy lootchest at 0 70 0 foxy_pvparena").contains("no se usa en la PVP Arena"));
        assertTrue(run("foxy anvilrain at 0 70 0 TowerDefenseJapon").contains("no se usa en el Tower Defense"));
        assertTrue(run("foxy dragon at 0 70 0 LlegaALaCima").contains("no se usa en Sube la montaña"));
        alex.setHealth(0);
        assertTrue(run("foxy webtrap Alex").contains("Alex está muerto"));
        ((Jugador) Proxies.baseOf(alex)).respawn();
    }

    @Test
    void tabCompletion() {
        // The completion order is fixed, with lootchest before lavapit.
        assertEquals(List.of("lootchest", "lavapit"), server.complete(server.console(), "foxy l"));
        assertTrue(server.complete(server.console(), "foxy spawn bee").contains("bee_angry"));
        assertEquals(List.of("Alex"), server.complete(server.console(), "foxy smite Al").stream().filter(s -> s.startsWith("Al")).toList());
        assertEquals(List.of("supertrap"), server.complete(server.console(), "foxy lootchest Alex su"));
    }

    @Test
    void bordersFromBordesYml() throws Exception {
        File f = new File(dir, "plugins/FoxyTikTok/bordes.yml");
        // Appends a border line for the world.
        Files.writeString(f.toPath(), Files.readString(f.toPath()) + "world: 10 20 300\n");
        // The modified time is pushed ahead one second so the file counts as changed when it is
        // checked during the following 200 ticks.
        f.setLastModified(f.lastModified() + 1000);
        server.tick(200);
        // Only the size, 300, and the centre x, 10, are checked.
        assertEquals(300, w.getWorldBorder().getSize());
        assertEquals(10, w.getWorldBorder().getCenter().getX());
        // rectangular maps hold players inside their rectangle
        World td = Bukkit.getWorld(TowerDefense.DEFAULT_WORLD);
        Location in = new Location(td, 130.5, 65, 0.5);
        PlayerMoveEvent out = new PlayerMoveEvent(alex, in, new Location(td, 134.5, 65, 0.5));
        server.callEvent(out);
        // A move to x 134.5 in the Tower Defense world is pulled back to 132.7, the edge of its
        // rectangle.
        assertEquals(132.7, out.getTo().getX(), 1e-9);
    }
}
