/*
 * Exercises the plug-in's Tower Defense game on the blank TowerDefenseJapon map. Each test sends
 * actions through the console command and checks the replies, Alex's titles, the JSON from status,
 * the mobs of each side and the world's blocks. All tests share the server and Alex, so fresh()
 * running "start" before each test keeps lives, waves and towers from leaking between them. Time
 * moves only through server.tick, and the second-based messages match 20 ticks per second; for
 * example, a 60 s freeze shows 59 after 20 ticks.
 */
package com.valrodor.tiktok;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Firework;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.TextDisplay;
import org.bukkit.entity.Zombie;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.Jugador;
import standin.Proxies;
import standin.Servidor;

/** /foxy towerdef through the plug-in as the stand-in server enables it, on the blank TowerDefenseJapon map. */
class TowerDefenseTest {
    static Servidor server;
    static File dir;
    static Player alex;
    static World w;
    /**
     * Looks up the player object behind alex on each call, giving access to its recorded titles,
     * messages and bars.
     */
    static Jugador j() { return (Jugador) Proxies.baseOf(alex); }

    @BeforeAll
    static void start() throws Exception {
        dir = Files.createTempDirectory("td").toFile();
        server = Servidor.start(dir);
        alex = server.join("Alex");
        server.tick(40);
    }

    @BeforeEach
    void fresh() {
        // The game is started first, and w is read afterwards, so it names the map that start
        // loaded.
        td("start");
        w = Bukkit.getWorld(TowerDefense.DEFAULT_WORLD);
        j().titles().clear();
    }

    static String td(String action) {
        return Respuestas.consola(server, "foxy towerdef Alex " + action);
    }

    /**
     * Newest title Alex received. An empty list throws, which fails the test.
     */
    static String last() { return j().titles().get(j().titles().size() - 1); }

    /** Living mobs of one side (1 enemy, 2 tower mob). */
    static List<Mob> side(int s) {
        // isValid drops mobs that are dead or removed, so only living ones count.
        return w.getEntitiesByClass(Mob.class).stream().filter(m -> m.isValid() && TowerDefense.side(m) == s).toList();
    }

    @Test
    void startGivesKitHealthBarAndBoardStopLeavesAndTheHubBringsBack() {
        // Speed and low health are set first, so the checks below prove start clears effects and
        // restores health to 20.
        alex.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, 400, 1));
        alex.setHealth(4);
        assertTrue(td("start").contains("Tower Defense empezado para Alex"));
        assertEquals(w, alex.getWorld());
        assertEquals(GameMode.ADVENTURE, alex.getGameMode());
        assertTrue(alex.getActivePotionEffects().isEmpty());
        assertEquals(20, alex.getHealth());
        assertEquals(1, alex.getInventory().getItem(0).getEnchantmentLevel(Enchantment.INFINITY));
        assertEquals(Material.CHAINMAIL_HELMET, alex.getInventory().getHelmet().getType());
        assertEquals(1, j().bars().size());
        assertNotNull(alex.getScoreboard().getObjective("foxy_td"));
        // After 20 ticks the game is in the prep phase of wave 1 of 10, with all 20 lives.
        server.tick(20);
        assertTrue(td("status").contains("\"phase\":\"prep\",\"wave\":1,\"waves\":10,\"lives\":20,\"maxLives\":20"));

        // Alex leaves only after a delay, so 21 ticks pass before his world is checked.
        td("stop");
        server.tick(21);
        assertNotEquals(w, alex.getWorld());
        assertTrue(j().bars().isEmpty());
        assertTrue(td("status").startsWith("{\"active\":false"));
        // Once Alex is out, both actions and stop are answered with "not in the game".
        assertTrue(td("hit").contains("Alex no está en el Tower Defense"));
        assertTrue(td("stop").contains("Alex no está en el Tower Defense"));
        // The hub entry puts Alex back into the game in the prep phase.
        Respuestas.consola(server, "foxy hub Alex go tower-defense");
        assertEquals(w, alex.getWorld());
        assertTrue(td("status").contains("\"phase\":\"prep\""));
    }

    @Test
    void waveSpawnsTaggedEnemiesNukeKillsThemAndTheWaveIsCleared() {
        td("wave");
        // Wave 1 holds 6 enemies, and a second wave is refused while one runs.
        assertTrue(last().contains("OLEADA 1 | 6 enemigos"));
        assertTrue(td("wave").contains("ya hay una oleada en marcha"));
        // Enemies spawn over time: after 45 ticks, 2 are out and 4 are still queued.
        server.tick(45);
        assertEquals(2, side(1).size());
        assertTrue(td("status").contains("\"enemies\":2,\"queued\":4"));
        td("nuke Eve");
        assertEquals("💥 ¡BOMBA! | 2 enemigos eliminados por Eve", last());
        assertTrue(side(1).isEmpty());
        // After the nuke and 20 ticks, wave 1 counts as cleared. The next wave then has 8 enemies.
        server.tick(20);
        assertTrue(last().contains("OLEADA 1 SUPERADA"));
        td("wave"); // from the break the next wave starts at once
        assertTrue(last().contains("OLEADA 2 | 8 enemigos"));
    }

    @Test
    void enemyAndBossJumpTheQueueAsNamedMobs() {
        // Bob's 3 zombies plus Carl's boss make 4 queued enemies.
        td("enemy zombie Bob n=3");
        assertEquals("⚔ Bob manda 3 × Zombi", last());
        td("boss giant Carl");
        assertEquals("👹 ¡JEFE! | Zombi gigante de Carl", last());
        assertTrue(td("status").contains("\"queued\":4"));
        server.tick(25);
        // The first enemy found after 25 ticks is taken as the boss. Its 120 max health, 2.2 scale
        // and iron sword are checked.
        Mob boss = side(1).get(0);
        assertEquals(120, boss.getAttribute(Attribute.MAX_HEALTH).getBaseValue());
        assertEquals(2.2, boss.getAttribute(Attribute.SCALE).getBaseValue());
        assertEquals(Material.IRON_SWORD, boss.getEquipment().getItemInMainHand().getType());
        // After 60 more ticks, the other three enemies are Bob's adult zombies, with names shown
        // and stone swords.
        server.tick(60);
        List<Mob> bobs = side(1).stream().filter(m -> m != boss).toList();
        assertEquals(3, bobs.size());
        for (Mob m : bobs) {
            assertTrue(m instanceof Zombie z && z.isAdult() && m.isCustomNameVisible());
            assertEquals(Material.STONE_SWORD, m.getEquipment().getItemInMainHand().getType());
        }
    }

    @Test
    void towerCopiesItsDesignOntoTheFirstFreeSlotAndResetPutsTheGroundBack() {
        // Two cobblestone blocks on the archer plot form the design that the tower must copy.
        w.getBlockAt(4, 65, -78).setType(Material.COBBLESTONE); // archer design plot
        w.getBlockAt(4, 66, -78).setType(Material.COBBLESTONE);
        td("tower archer Dan");
        assertEquals("🏹 Torre de arqueros de Dan en la casilla 1", last());
        // The copied pillar appears at (-40,66,-40) in slot 1.
        assertEquals(Material.COBBLESTONE, w.getBlockAt(-40, 66, -40).getType()); // slot 1
        List<Mob> archers = side(2);
        // The archer tower brings 3 skeletons that cannot be hurt and have no AI, each with a
        // Power 3 weapon.
        assertEquals(3, archers.size());
        for (Mob m : archers) {
            assertTrue(m.getType() == EntityType.SKELETON && m.isInvulnerable() && !m.hasAI());
            assertEquals(3, m.getEquipment().getItemInMainHand().getEnchantmentLevel(Enchantment.POWER));
        }
        // They stand at y 67, on top of the pillar whose top block is at 66.
        assertEquals(67, archers.get(0).getLocation().getBlockY()); // on top of the copied pillar
        // The cannon has no name and takes the next free slot, 2. The mob count stays at 3, while
        // there is one text display per tower.
        td("tower cannon");
        assertEquals("💣 Cañón en la casilla 2", last());
        assertEquals(3, side(2).size());
        assertEquals(2, w.getEntitiesByClass(TextDisplay.class).stream().filter(e -> e.isValid()).count());
        assertTrue(td("status").contains("\"towers\":2"));
        // Building a tower writes the structures file.
        assertTrue(new File(dir, "plugins/FoxyTikTok/towerdefense-estructuras.yml").isFile());

        // Reset clears the copied blocks, the tower mobs and the tower count, and deletes the
        // structures file.
        td("reset");
        assertTrue(w.getBlockAt(-40, 66, -40).getType().isAir());
        assertTrue(side(2).isEmpty());
        assertTrue(td("status").contains("\"towers\":0"));
        assertFalse(new File(dir, "plugins/FoxyTikTok/towerdefense-estructuras.yml").exists());
    }

    @Test
    void hitHealAndFreezeChangeTheCastleAndTheEnemies() {
        // Hit 3 takes lives from 20 to 17, and heal with no number restores 3, back to 20.
        td("hit 3");
        assertEquals("💔 −3 al castillo · 17/20", last());
        td("heal");
        assertEquals("❤ +3 al castillo · 20/20", last());
        // Heal 500 reports +200, and lives stay at the maximum of 20.
        td("heal 500");
        assertEquals("❤ +200 al castillo · 20/20", last()); // clamped, never above the maximum
        td("enemy husk");
        // The husk takes up to 25 ticks to spawn. Freeze 99 is cut to 60 s and turns its AI off.
        server.tick(25);
        Mob husk = side(1).get(0);
        td("freeze 99");
        assertEquals("❄ Enemigos congelados 60 s", last());
        assertFalse(husk.hasAI());
        server.tick(20);
        assertTrue(td("status").contains("\"frozen\":59"));
    }

    @Test
    void pauseResetsAndRefusesActionsUntilResumed() {
        // Pause resets the game, so the 5 lost lives are back and the wave returns to 1.
        td("hit 5");
        assertTrue(td("pause").contains("en pausa y reiniciado"));
        assertTrue(last().contains("EN PAUSA"));
        assertTrue(td("status").contains("\"phase\":\"paused\",\"wave\":1,\"waves\":10,\"lives\":20"));
        // While paused, both wave and enemy actions are refused.
        assertTrue(td("wave").contains("está en pausa (sigue con start)"));
        assertTrue(td("enemy zombie").contains("está en pausa"));
        // 40 paused ticks leave the counter at 0 seconds.
        server.tick(40);
        assertTrue(td("status").contains("\"secs\":0"));
        td("resume");
        assertTrue(td("status").contains("\"phase\":\"prep\""));
        // Resume brings back the prep phase, and a second resume is refused.
        assertTrue(td("resume").contains("no está en pausa"));
    }

    @Test
    void gameOverRefusesActionsButHoldsGiftsForTheNextGame() {
        // Hit 999 is cut to 50, which takes the castle to 0 and ends the game.
        td("hit 999");
        assertEquals("☠ CAYÓ EL CASTILLO | Oleada 1", last());
        assertTrue(j().titles().contains("💔 −50 al castillo · 0/20")); // clamped to 50
        assertTrue(td("status").contains("\"phase\":\"over\""));
        // During game over, heal is refused with the 15 s restart notice, while an enemy gift is
        // stored rather than dropped.
        assertTrue(td("heal").contains("la partida terminó (empieza otra en 15 s)"));
        assertTrue(td("enemy zombie Zed").contains("regalo guardado (1)"));
        // 320 ticks is 16 s, past the 15 s restart. The new game is in prep with 20 lives and one
        // recorded loss, and Zed's stored gift is delivered.
        server.tick(320);
        String s = td("status");
        assertTrue(s.contains("\"phase\":\"prep\"") && s.contains("\"lives\":20") && s.contains("\"losses\":1"), s);
        assertTrue(j().titles().contains("⚔ Zed manda 1 × Zombi"));
    }

    @Test
    void unknownActionsAndIdsAreRefusedAndCountsClamped() {
        // Unknown actions, enemy types and tower types are refused, and ravager must be sent with
        // boss.
        assertTrue(td("dance").contains("acción desconocida \"dance\""));
        assertTrue(td("enemy dragon").contains("enemy: tipo desconocido"));
        assertTrue(td("enemy ravager").contains("los jefes con «boss»"));
        assertTrue(td("tower laser").contains("tower: tipo desconocido"));
        // n=99 is cut to 20 queued enemies.
        td("enemy zombie n=99");
        assertTrue(td("status").contains("\"queued\":20"));
    }

    @Test
    void reloadAppliesTheFileWhereEnemiesReachTheGoalAndClearingTheLastWaveWins() throws Exception {
        File yml = new File(dir, "plugins/FoxyTikTok/towerdefense.yml");
        // A stone floor at y 64 along the route from z -1 to 13 gives the enemies ground to walk
        // from spawn to goal.
        for (int x = -1; x <= 1; x++) for (int z = -1; z <= 13; z++) w.getBlockAt(x, 64, z).setType(Material.STONE);
        try {
            // This file sets a straight route from z 0 to z 12, with 2 lives and 1 wave.
            Files.writeString(yml.toPath(), "world: TowerDefenseJapon\nenemy-spawn: 0 65 0\ngoal: 0 65 12\n"
                    + "route: ['0 0', '0 12']\nlives: 2\nwaves: 1\n");
            assertTrue(td("reload").contains("towerdefense.yml recargado"));
            td("start");
            // One brute weighs 3, more than the 2 lives, so reaching the goal ends the game and
            // Zed is the chat MVP.
            td("enemy brute Zed"); // weight 3
            server.tick(120);
            assertTrue(j().titles().contains("☠ CAYÓ EL CASTILLO | Oleada 1 · MVP del chat: Zed"));
            assertTrue(td("status").contains("\"lives\":0,\"maxLives\":2"));

            // Reset after the loss is answered with the game-over notice.
            assertTrue(td("reset").contains("la partida terminó"));
            td("start");
            // Nuking the only wave wins the game, adds a win to the count and sets off 5
            // fireworks.
            td("wave");
            td("nuke");
            server.tick(20);
            assertEquals("🏆 ¡CASTILLO A SALVO! | Superaste las 1 oleadas", last());
            assertTrue(td("status").contains("\"wins\":1"));
            assertEquals(5, w.getEntitiesByClass(Firework.class).size());

            // A config naming another world is answered with a world-change notice while the game
            // runs on the current map.
            Files.writeString(yml.toPath(), "world: OtroMapa\n");
            assertTrue(td("reload").contains("cambia de mundo (TowerDefenseJapon → OtroMapa)"));
            // Once Alex has left, the reload is accepted, but start finds no map and status
            // reports map false.
            td("stop");
            server.tick(21);
            assertTrue(td("reload").contains("recargado"));
            assertTrue(td("start").contains("no está el mapa del Tower Defense"));
            assertTrue(td("status").endsWith("\"map\":false}"));
        } finally {
            // Deleting the file and reloading puts the default config back, so tests that run
            // later use the normal map.
            yml.delete();
            td("reload");
        }
    }
}
