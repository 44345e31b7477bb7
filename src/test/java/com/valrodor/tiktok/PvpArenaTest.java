/*
 * Tests /foxy pvparena with a source map folder, ArenaPVPx, made in the server root before the
 * server starts. The server copies it into an arena world and serves its resource pack on the
 * loopback address. Each test begins with start, which gives Alex a kit, a boss bar, the
 * foxy_arena sidebar and a prep phase. Champions and waves queue during prep and fight afterwards.
 * Kit and enchant gifts upgrade items, heal, hearts and buffs act on Alex, hazards spare the safe
 * zone around the spawn, and setspawn and the goal clamp are saved and checked.
 */
package com.valrodor.tiktok;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.TNTPrimed;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.Jugador;
import standin.Proxies;
import standin.Servidor;

/** /foxy pvparena through the plug-in as the stand-in server enables it, with a source map ArenaPVPx. */
class PvpArenaTest {
    static Servidor server;
    static Player alex;
    static File root;
    static Jugador j() { return (Jugador) Proxies.baseOf(alex); }

    @BeforeAll
    static void start() throws Exception {
        root = Files.createTempDirectory("pvp").toFile();
        // The ArenaPVPx folder gets one region file and a resources.zip whose text, PK-pack, the
        // pack test reads back over HTTP.
        File map = new File(root, "ArenaPVPx/region");
        map.mkdirs();
        Files.write(new File(map, "r.0.0.mca").toPath(), new byte[4096]);
        Files.writeString(new File(root, "ArenaPVPx/resources.zip").toPath(), "PK-pack");
        server = Servidor.start(root);
        alex = server.join("Alex");
        alex.setOp(true);
        server.tick(45); // the map is copied from ArenaPVPx and its pack prepared
    }

    @BeforeEach
    void fresh() {
        // Each test starts a fresh match from the console.
        console("foxy pvparena Alex start");
    }

    static String console(String line) {
        return Respuestas.consola(server, line);
    }

    /**
     * Joins the sidebar rows l0 to l7 of foxy_arena as plain text, one per line, skipping rows
     * that have no custom name.
     */
    static String sidebar() {
        var o = alex.getScoreboard().getObjective("foxy_arena");
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < 8; i++) if (o.getScore("l" + i).customName() != null)
            b.append(PlainTextComponentSerializer.plainText().serialize(o.getScore("l" + i).customName())).append('\n');
        return b.toString();
    }

    @Test
    void startTakesPlayerToArenaWithKitAndHudThenStopReturns() {
        assertTrue(PvpArena.isArenaWorld(alex.getWorld()));
        PlayerInventory inv = alex.getInventory();
        assertEquals(Material.LEATHER_HELMET, inv.getHelmet().getType());
        assertEquals(Material.STONE_SWORD, inv.getItem(0).getType());
        assertEquals(Material.COOKED_BEEF, inv.getItem(8).getType());
        assertEquals(Material.SHIELD, inv.getItemInOffHand().getType());
        assertEquals(1, j().bars().size());
        // The sidebar shows round 1 with a goal of 5, and status shows the prep phase.
        assertTrue(sidebar().contains("Ronda 1 · meta 5"));
        assertTrue(console("foxy pvparena Alex status").contains("\"phase\":\"prep\""));
        console("foxy pvparena Alex stop");
        // 21 ticks after stop Alex is out of the arena world, the bar is gone and status reports
        // inactive; kit is then refused.
        server.tick(21);
        assertFalse(PvpArena.isArenaWorld(alex.getWorld()));
        assertTrue(j().bars().isEmpty());
        assertTrue(console("foxy pvparena Alex status").contains("\"active\":false"));
        assertTrue(console("foxy pvparena Alex kit helmet").contains("no está en la PVP Arena"));
    }

    @Test
    void championsWaitThenFightAndRoundIsWon() {
        // One champion plus a wave of two skeletons make three queued; after 20 seconds of prep,
        // round 1's fight starts with three named mobs.
        console("foxy pvparena Alex champion zombie 4 Pepe");
        console("foxy pvparena Alex wave 2 skeleton Ana");
        assertTrue(console("foxy pvparena Alex status").contains("\"queued\":3"));
        server.tick(20 * 20);
        assertTrue(console("foxy pvparena Alex status").contains("\"phase\":\"fight\",\"round\":1"));
        var champs = alex.getWorld().getLivingEntities().stream().filter(e -> e.customName() != null).toList();
        assertEquals(3, champs.size());
        // The champion's name shows four stars for level 4, followed by a heart.
        assertTrue(champs.stream().anyMatch(e -> PlainTextComponentSerializer.plainText().serialize(e.customName()).startsWith("Pepe ★★★★ ❤")));
        // Removing the three mobs ends the fight: a second later round 1 is paused with one point
        // for the streamer.
        champs.forEach(LivingEntity::remove);
        server.tick(20);
        assertTrue(console("foxy pvparena Alex status").contains("\"phase\":\"pause\",\"round\":1,\"streamer\":1"));
        assertTrue(console("foxy pvparena Alex champion dragon").contains("tipo de campeón desconocido"));
    }

    @Test
    void kitAndEnchantGiftsUpgradeTheItems() {
        console("foxy pvparena Alex kit helmet diamond");
        console("foxy pvparena Alex kit helmet leather"); // never lowered by name
        assertEquals(Material.DIAMOND_HELMET, alex.getInventory().getHelmet().getType());
        console("foxy pvparena Alex kit helmet 1"); // an explicit digit does
        assertEquals(Material.LEATHER_HELMET, alex.getInventory().getHelmet().getType());
        // Sharpness 5 is checked after two gifts of 4, one given as sharpness and one as filo.
        console("foxy pvparena Alex enchant sharpness 4");
        console("foxy pvparena Alex enchant filo 4");
        assertEquals(5, alex.getInventory().getItem(0).getEnchantmentLevel(Enchantment.SHARPNESS));
        // power is a bow enchantment, and asking for it puts a bow in slot 1.
        console("foxy pvparena Alex enchant power");
        assertEquals(Material.BOW, alex.getInventory().getItem(1).getType());
        assertTrue(console("foxy pvparena Alex kit cape").contains("pieza desconocida"));
        // reset returns the kit to tier 1, as helmet 1 in status shows.
        console("foxy pvparena Alex reset");
        assertTrue(console("foxy pvparena Alex status").contains("\"helmet\":1"));
    }

    @Test
    void healHeartsAndBuffs() {
        alex.setHealth(4);
        // heal 3 adds 6 health, 4 to 10, at 2 health per heart; hearts 5 gives 10 absorption the
        // same way.
        console("foxy pvparena Alex heal 3");
        assertEquals(10, alex.getHealth());
        console("foxy pvparena Alex hearts 5");
        assertEquals(10, alex.getAbsorptionAmount());
        // heal with no count fills health to 20 and keeps the absorption effect.
        console("foxy pvparena Alex heal");
        assertEquals(20, alex.getHealth());
        assertTrue(alex.hasPotionEffect(PotionEffectType.ABSORPTION));
        // A 10-second buff lasts 200 ticks at 20 ticks a second; an unknown effect is refused.
        console("foxy pvparena Alex buff streamer speed 10");
        assertEquals(200, alex.getPotionEffect(PotionEffectType.SPEED).getDuration());
        assertTrue(console("foxy pvparena Alex buff streamer fly").contains("efecto desconocido"));
    }

    @Test
    void hazardsHurtOutsideTheSafeZoneAndCreditTheSender() {
        Location spawn = alex.getWorld().getSpawnLocation(), away = spawn.clone().add(20, 0, 20);
        // Lays a 9 by 9 stone floor under the spawn and under a point 20 blocks off on both x and
        // z, so both spots have ground.
        for (Location at : new Location[] {spawn, away})
            for (int x = -4; x <= 4; x++) for (int z = -4; z <= 4; z++) at.clone().add(x, -1, z).getBlock().setType(Material.STONE);
        alex.teleport(spawn);
        // At the spawn, lightning leaves Alex at full health.
        console("foxy pvparena Alex hazard lightning");
        assertEquals(20, alex.getHealth()); // the safe zone around the spawn
        alex.teleport(away);
        // Away from the spawn, the tnt hazard primes three TNT; after 80 ticks they have exploded
        // and the sidebar credits Luis.
        console("foxy pvparena Alex hazard tnt Luis");
        assertEquals(3, alex.getWorld().getEntitiesByClass(TNTPrimed.class).size());
        server.tick(80);
        assertTrue(alex.getWorld().getEntitiesByClass(TNTPrimed.class).isEmpty());
        assertTrue(sidebar().contains("Luis"));
        alex.teleport(away);
        // Away from the spawn, lightning does hurt.
        console("foxy pvparena Alex hazard lightning");
        assertTrue(alex.getHealth() < 20);
        assertTrue(console("foxy pvparena Alex hazard lava").contains("peligro desconocido"));
    }

    @Test
    void setspawnMovesTheSpawnAndSavesIt() throws Exception {
        Location at = alex.getWorld().getSpawnLocation().add(7, 0, -4);
        alex.teleport(at);
        // setspawn is run by Alex himself, standing 7 along x and -4 along z from the old spawn;
        // the new block position is saved in pvparena.yml as spawn: x,y,z.
        server.dispatch(alex, "foxy pvparena Alex setspawn");
        assertEquals(at.getBlockX(), alex.getWorld().getSpawnLocation().getBlockX());
        String yml = Files.readString(new File(root, "plugins/FoxyTikTok/pvparena.yml").toPath());
        assertTrue(yml.contains("spawn: " + at.getBlockX() + "," + at.getBlockY() + "," + at.getBlockZ()));
    }

    @Test
    void startClampsTheGoal() {
        // A goal of 99 is clamped to 50.
        console("foxy pvparena Alex start 99");
        assertTrue(console("foxy pvparena Alex status").contains("\"goal\":50"));
    }

    @Test
    void servesTheMapResourcePackOnTheLoopbackPort() throws Exception {
        var pack = j().packs().get(0);
        assertEquals("127.0.0.1", pack.uri().getHost());
        try (var in = new URL(pack.uri().toString()).openStream()) {
            assertEquals("PK-pack", new String(in.readAllBytes()));
        }
    }
}
