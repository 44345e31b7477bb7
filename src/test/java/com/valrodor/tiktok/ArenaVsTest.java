/*
 * Drives /foxy vs on Alex end to end. One Servidor is started for the whole class in a temporary
 * folder and Alex joins it once; each test then types console commands through run and checks the
 * reply text, the status string, the titles Alex received, and the entities and blocks of
 * ColiseoVS. All tests share that server, player and world, so the AfterEach stop is what returns
 * the match to inactive between them, and tests that edit coliseo.yml write the saved text back
 * before they finish.
 */
package com.valrodor.tiktok;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.entity.TNTPrimed;
import org.bukkit.entity.Zombie;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Jugador;
import standin.Proxies;
import standin.Servidor;

/** /foxy vs as the console types it, with Alex joined; the ColiseoVS map loads as an empty world. */
class ArenaVsTest {
    /**
     * Static because BeforeAll is static, so every test sees the same server, folder and player.
     */
    static Servidor server;
    static File dir;
    static Player alex;

    @BeforeAll
    static void start() throws Exception {
        // The tests that edit coliseo.yml find it under plugins/FoxyTikTok inside this folder.
        dir = Files.createTempDirectory("vs").toFile();
        server = Servidor.start(dir);
        alex = server.join("Alex");
        server.tick(40);
    }

    /**
     * The reply is ignored, so a test that already stopped, or never started, does not fail here;
     * one tick lets the stop apply before the next test.
     */
    @AfterEach
    void end() { run("stop"); server.tick(1); }

    /**
     * Every command targets Alex: run("spawn zombie n=3 team=rojo Bob") sends "foxy vs Alex spawn
     * zombie n=3 team=rojo Bob" and returns the reply text.
     */
    static String run(String args) { return Respuestas.consola(server, "foxy vs Alex " + args); }

    static String status() { return run("status"); }

    /**
     * This is the live list kept for Alex, so titles().clear() in a test hides everything shown
     * before that point.
     */
    static List<String> titles() { return ((Jugador) Proxies.baseOf(alex)).titles(); }

    /**
     * A prefix match lets a check give only the leading part of a title and ignore whatever
     * follows it.
     */
    static boolean seen(String title) { return titles().stream().anyMatch(t -> t.startsWith(title)); }

    static World world() { return Bukkit.getWorld("ColiseoVS"); }

    /**
     * Order follows getLivingEntities, which is the order the tests rely on when they pick
     * red.get(0) or blue.get(0).
     */
    static List<LivingEntity> army(ArenaVs.Team team) {
        return world().getLivingEntities().stream().filter(e -> ArenaVs.teamOf(e) == team).toList();
    }

    /** Closes the gate columns at these x with iron bars, y 65..68 and z -3..3 as the gates in coliseo.yml. */
    static void bars(int... xs) {
        // Each x gets 4 heights times 7 z, 28 bars, which the battle checks later expect to find
        // turned into air.
        for (int x : xs) for (int y = 65; y <= 68; y++) for (int z = -3; z <= 3; z++)
            world().getBlockAt(x, y, z).setType(Material.IRON_BARS);
    }

    /** Starts a match and recruits zombies for red and skeletons for blue, both already in their pens. */
    static void armies(String red, int reds, String blue, int blues) {
        // The 20 ticks after spawning let the recruits appear in the world before the caller
        // counts or hurts them.
        assertTrue(run("start").contains("aplicado"));
        run("spawn zombie n=" + reds + " team=rojo " + red);
        run("spawn skeleton n=" + blues + " team=azul " + blue);
        server.tick(20);
    }

    @Test
    void startRecruitsAndSpawnPutsWarriorsInTheirPens() {
        assertTrue(status().contains("\"active\":false"));
        run("start");
        assertEquals("ColiseoVS", alex.getWorld().getName());
        // Start moves Alex into ColiseoVS and stands him at block y 72.
        assertEquals(72, alex.getLocation().getBlockY());
        assertTrue(seen("⚔ ESPECTADORES VS ESPECTADORES | Escribe !rojo o !azul"));
        assertTrue(status().contains("\"active\":true,\"player\":\"Alex\",\"inMap\":true,\"map\":true,\"phase\":\"recruit\",\"round\":1,\"secs\":40"));
        titles().clear();
        run("spawn zombie n=3 team=rojo Bob");
        // No team is given here, yet these two skeletons count toward red's 5 below, because Bob
        // already joined red; the Spanish name esqueleto is accepted as well.
        run("spawn esqueleto n=2 Bob");
        assertTrue(titles().contains("🔴 Bob se une al equipo ROJO"), titles().toString());
        assertTrue(titles().contains("🔴 Bob recluta 3 × Zombi"));
        server.tick(30);
        List<LivingEntity> red = army(ArenaVs.Team.RED);
        assertEquals(5, red.size());
        assertEquals(3, red.stream().filter(e -> e instanceof Zombie).count());
        Zombie z = (Zombie) red.stream().filter(e -> e instanceof Zombie).findFirst().get();
        assertEquals(Material.STONE_SWORD, z.getEquipment().getItemInMainHand().getType());
        assertEquals(Material.LEATHER_HELMET, z.getEquipment().getHelmet().getType());
        // Red recruits wait in their pen, at x below -12 on floor y 65.
        assertTrue(z.getLocation().getX() < -12 && z.getLocation().getY() == 65);
        assertTrue(status().contains("\"red\":{\"alive\":5,\"queued\":0,\"rounds\":0,\"kills\":0"));
        assertTrue(status().contains("\"strength\":5},\"blue\""));
    }

    @Test
    void joinPicksAndChangesTeams() {
        run("start");
        titles().clear();
        run("join azul Dana");
        run("join Dana");
        run("join rojo Dana");
        // Join with no team reports the team Dana already has; naming the other team moves her
        // over.
        assertEquals(List.of("🔵 Dana se une al equipo AZUL", "🔵 Dana ya es del equipo AZUL", "🔴 Dana se cambia al equipo ROJO"), titles());
        assertTrue(run("join").contains("Error: join: falta el nick"));
        // team= names the side sending the power and the target is the other side: team=rojo bombs
        // blue, and team=azul makes blue steal from red.
        assertTrue(run("bomb team=rojo").contains("Error: el equipo AZUL no tiene guerreros"));
        assertTrue(run("traitor team=azul").contains("Error: el equipo ROJO no tiene guerreros para robar"));
        // Dana was joined in mixed case and looked up as DANA, and still resolves to red.
        assertEquals("red", ((FoxyPlugin) server.getPlugin("FoxyTikTok")).arenaVs().teamOfViewer("DANA"));
    }

    @Test
    void bossWaitsThenBattleReleasesItAndOpensGates() {
        run("start");
        World w = world();
        bars(-8, 8);
        assertTrue(run("battle").contains("Error: los dos equipos necesitan guerreros"));
        run("spawn zombie team=azul Eva");
        run("boss gigante team=rojo Fede");
        assertTrue(seen("👑 JEFE ROJO EN LA PUERTA | Zombi gigante de Fede"));
        // A boss waits at the gate, counted as queued and not alive, until the battle starts.
        assertTrue(status().contains("\"red\":{\"alive\":0,\"queued\":1"));
        server.tick(20);
        assertTrue(run("battle").contains("aplicado"));
        assertTrue(status().contains("\"phase\":\"battle\",\"round\":1,\"secs\":90,\"gatesOpen\":true"));
        // Starting the battle cleared the bars placed at x -8 and 8.
        assertEquals(Material.AIR, w.getBlockAt(-8, 66, 0).getType());
        assertEquals(Material.AIR, w.getBlockAt(8, 68, 3).getType());
        LivingEntity giant = world().getLivingEntities().stream()
                .filter(e -> e.getAttribute(Attribute.MAX_HEALTH) != null && e.getAttribute(Attribute.MAX_HEALTH).getValue() == 120).findFirst().get();
        assertEquals(2.2, giant.getAttribute(Attribute.SCALE).getBaseValue());
        assertEquals(120, giant.getHealth());
        assertTrue(run("battle").contains("Error: ya hay una batalla en marcha"));
    }

    @Test
    void reloadedGatesOpenWhereTheSettingsNowPutThem() throws Exception {
        File yml = new File(dir, "plugins/FoxyTikTok/coliseo.yml");
        String saved = Files.readString(yml.toPath());
        World w = world();
        bars(-8, -9, 8);
        armies("Pia", 1, "Quim", 1);
        run("battle");
        run("stop");
        // The red gate is moved from x -8 to x -9 in the file; after the reload, the second battle
        // must clear -9 rather than -8.
        Files.writeString(yml.toPath(), saved.replace("red-gate: -8 65 -3", "red-gate: -9 65 -3").replace("-8 68 3", "-9 68 3"));
        run("reload");
        bars(-9, 8);
        armies("Pia", 1, "Quim", 1);
        run("battle");
        // The saved text is written back and reloaded so later tests use the original gates; the
        // -9 and 8 columns still read as open afterwards.
        Files.writeString(yml.toPath(), saved);
        run("reload");
        assertEquals(Material.AIR, w.getBlockAt(-9, 66, 0).getType());
        assertEquals(Material.AIR, w.getBlockAt(8, 66, 0).getType());
    }

    @Test
    void powersOnTheArmies() {
        armies("Gil", 3, "Hana", 2);
        run("battle");
        List<LivingEntity> red = army(ArenaVs.Team.RED), blue = army(ArenaVs.Team.BLUE);
        red.get(0).setHealth(4);
        run("heal Gil");
        // Heal raised the warrior from 4 to 14, which is 10 health points.
        assertEquals(14, red.get(0).getHealth());
        run("rage 20 Gil");
        // rage 20 gives a strength effect of 400 ticks, which is 20 seconds at 20 ticks each.
        assertEquals(400, red.get(1).getPotionEffect(PotionEffectType.STRENGTH).getDuration());
        run("lightning 1 Gil");
        assertEquals(1, blue.stream().filter(s -> s.getHealth() == 10 && s.getFireTicks() > 0).count());
        run("shield 99 Hana");
        // shield 99 gives 1200 ticks, not the 1980 that 99 seconds would give.
        assertEquals(1200, blue.get(0).getPotionEffect(PotionEffectType.RESISTANCE).getDuration());
        run("freeze 2 Gil");
        assertFalse(((Mob) blue.get(0)).hasAI());
        server.tick(40);
        assertTrue(((Mob) blue.get(0)).hasAI());
        run("traitor Hana");
        // Traitor moves one red warrior to blue: 2 skeletons plus 1 makes 3.
        assertEquals(3, army(ArenaVs.Team.BLUE).size());
        run("bomb Gil");
        List<TNTPrimed> tnt = world().getEntitiesByClass(TNTPrimed.class).stream().toList();
        assertEquals(3, tnt.size());
        assertEquals(30, tnt.get(0).getFuseTicks());
        assertTrue(seen("💣 ¡BOMBAS AL AZUL! | Gil"));
        double redHealth = army(ArenaVs.Team.RED).stream().mapToDouble(LivingEntity::getHealth).sum();
        server.tick(31);
        assertTrue(world().getEntitiesByClass(TNTPrimed.class).isEmpty());
        // The 3 fuses of 30 ticks are gone after 31; blue's 3 deaths are counted as red kills, and
        // red, left with 2, keeps its total health, so its own bombs did not hurt it.
        assertTrue(status().contains("\"red\":{\"alive\":2,\"queued\":0,\"rounds\":0,\"kills\":3"));
        assertEquals(redHealth, army(ArenaVs.Team.RED).stream().mapToDouble(LivingEntity::getHealth).sum());
    }

    @Test
    void pauseResetReloadStop() {
        armies("Ines", 1, "Juan", 1);
        run("pause");
        assertTrue(status().contains("\"phase\":\"paused\""));
        // Pausing takes the red warriors out of the world, while join is still accepted.
        assertEquals(0, army(ArenaVs.Team.RED).size());
        assertTrue(run("spawn zombie Ines").contains("Error: el coliseo está en pausa"));
        assertTrue(run("join rojo Kiko").contains("aplicado"));
        run("resume");
        assertTrue(status().contains("\"phase\":\"recruit\""));
        run("spawn zombie Ines");
        server.tick(10);
        run("reset");
        assertEquals(0, army(ArenaVs.Team.RED).size());
        assertTrue(run("reload").contains("coliseo.yml recargado"));
        assertTrue(run("stop").contains("aplicado"));
        assertEquals("LobbyFoxy", alex.getWorld().getName());
        assertTrue(status().contains("\"active\":false"));
        assertTrue(run("pause").contains("Error: Alex no está en el coliseo"));
    }

    @Test
    void rulesAndRefusals() {
        armies("Lia", 1, "Mar", 1);
        assertTrue(run("boom").contains("Error: vs: acción desconocida \"boom\""));
        assertTrue(run("spawn dragon").contains("Error: spawn: tipo desconocido"));
        assertTrue(run("spawn ravager").contains("Error: spawn: tipo desconocido"));
        titles().clear();
        run("spawn zombie team=azul Lia");
        // team=azul is ignored because Lia already fights for red.
        assertEquals(List.of("🔴 Lia recluta Zombi"), titles());
        run("spawn golem n=99 Lia");
        // Asking for 99 golems leaves 31 queued rather than 99.
        assertTrue(status().contains("\"red\":{\"alive\":1,\"queued\":31"), status());
    }

    @Test
    void threeRoundsWinTheMatchAndLaterGiftsWait() {
        armies("Nia", 2, "Olga", 1);
        for (int r = 1; r <= 3; r++) {
            if (r > 1) { run("spawn skeleton team=azul Olga"); server.tick(10); }
            run("battle");
            // Killing every blue warrior ends the round; after 20 ticks red's round count equals
            // r, and 8 seconds pass before the next round is set up.
            army(ArenaVs.Team.BLUE).forEach(e -> e.damage(100));
            server.tick(20);
            assertTrue(status().contains("\"rounds\":" + r), status());
            if (r < 3) server.tick(8 * 20);
        }
        assertTrue(seen("🏆 ¡GANA EL EQUIPO ROJO! | MVP: Nia (2 de poder)"));
        assertTrue(status().contains("\"phase\":\"over\""));
        assertTrue(status().contains("\"blue\":{\"alive\":0,\"queued\":0,\"rounds\":0,\"kills\":0"));
        assertTrue(status().contains("\"kills\":3,\"viewers\""));
        assertTrue(status().endsWith("\"matches\":[1,0]}"));
        assertTrue(run("heal Nia").contains("Error: la partida terminó"));
        // Once the match is over, powers are refused, but a recruit is stored as a gift for the
        // next match.
        assertTrue(run("spawn golem Nia").contains("regalo guardado (1)"));
        server.tick(16 * 20);
        assertTrue(status().contains("\"phase\":\"recruit\""));
        // After 16 seconds a new match is recruiting, and the stored golem is its one red warrior.
        assertTrue(status().contains("\"red\":{\"alive\":1,\"queued\":0,\"rounds\":0,\"kills\":0,\"viewers\""));
    }

    @Test
    void missingMapIsRefused() throws Exception {
        File yml = new File(dir, "plugins/FoxyTikTok/coliseo.yml");
        String saved = Files.readString(yml.toPath());
        // Pointing the world at a map that does not exist makes start refuse and status report map
        // false; the file is restored afterwards.
        Files.writeString(yml.toPath(), saved.replace("world: ColiseoVS", "world: SinMapa"));
        run("reload");
        assertTrue(run("start").contains("Error: no está el mapa del coliseo"));
        assertTrue(status().contains("\"map\":false"));
        Files.writeString(yml.toPath(), saved);
        run("reload");
    }
}
