/*
 * Checks /foxy hub travel between the lobby and each minigame on one server, with SurvivalOP
 * imported and Alex joined. Before each test Alex is sent to the lobby, so every test starts there
 * with the compass in slot 4, adventure mode and ten NPC mannequins. Survival belongings are
 * stored in a per-player yml vault while he is away and restored when he returns. Compass-menu
 * clicks and NPC clicks take effect one tick later. In the lobby, block breaking, damage, hunger
 * and item drops are cancelled.
 */
package com.valrodor.tiktok;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.entity.Mannequin;
import org.bukkit.entity.Player;
import org.bukkit.entity.Zombie;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.FoodLevelChangeEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.Jugador;
import standin.Proxies;
import standin.Servidor;

/** /foxy hub, the lobby compass menu, its NPCs and protection, and /lobby, with Alex joined. */
class HubTest {
    static Servidor server;
    static File dir;
    static Player alex;
    static FoxyPlugin plugin;

    @BeforeAll
    static void start() throws Exception {
        dir = Files.createTempDirectory("hub").toFile();
        server = Servidor.start(dir);
        // The survival-op tests expect Alex in a world named SurvivalOP, which this import
        // provides.
        server.dispatch(server.console(), "mv import SurvivalOP normal");
        plugin = (FoxyPlugin) server.getPlugin("FoxyTikTok");
        alex = server.join("Alex");
        server.tick(40);
    }

    @BeforeEach
    void inLobby() { run("foxy hub Alex go lobby"); }

    static String run(String line) {
        return Respuestas.consola(server, line);
    }

    /**
     * The status reply is JSON such as {"player":"Alex","minigame":"lobby"}, so the tests match on
     * the minigame value.
     */
    static String game() { return run("foxy hub Alex status"); }

    /**
     * Fires e through the server's listeners and reports whether any of them cancelled it; E must
     * be both an Event and Cancellable.
     */
    static <E extends Event & Cancellable> boolean cancelled(E e) { server.callEvent(e); return e.isCancelled(); }

    /**
     * Copies the lobby world's mannequins into an immutable list, so the count is taken at the
     * moment of the call.
     */
    static List<Mannequin> npcs() { return List.copyOf(Bukkit.getWorld(Hub.LOBBY).getEntitiesByClass(Mannequin.class)); }

    /**
     * Reads the hub_npc string stored on a mannequin under the plug-in's key, which names the game
     * the NPC leads to, such as survival-op.
     */
    static String npcId(Mannequin m) { return m.getPersistentDataContainer().get(new NamespacedKey(plugin, "hub_npc"), PersistentDataType.STRING); }

    @Test
    void lobbyHasCompassAndNpcs() {
        assertEquals(Hub.LOBBY, alex.getWorld().getName());
        assertEquals("{\"player\":\"Alex\",\"minigame\":\"lobby\"}", game());
        assertTrue(plugin.hub().isCompass(alex.getInventory().getItem(4)));
        assertEquals(GameMode.ADVENTURE, alex.getGameMode());
        assertEquals(10, npcs().size());
        // After the npcs action reports 10 NPCs the count is still ten, so running it again adds
        // no duplicates.
        assertTrue(run("foxy hub Alex npcs").contains("10 NPCs"));
        assertEquals(10, npcs().size());
    }

    @Test
    void survivalKeepsItsVault() {
        run("foxy hub Alex go survival");
        // Survival is the server's first world, and there is no compass in slot 4.
        assertEquals(Bukkit.getWorlds().get(0), alex.getWorld());
        assertTrue(game().contains("\"survival\""));
        assertNull(alex.getInventory().getItem(4));
        // Five diamonds in slot 2 mark the survival inventory.
        alex.getInventory().setItem(2, new ItemStack(Material.DIAMOND, 5));
        run("foxy hub Alex go hub");
        // Leaving survival writes the inventory to hub/<uuid>.yml and empties slot 2; coming back
        // restores the diamonds and deletes the file.
        File vault = new File(dir, "plugins/FoxyTikTok/hub/" + alex.getUniqueId() + ".yml");
        assertTrue(vault.isFile());
        assertNull(alex.getInventory().getItem(2));
        run("foxy hub Alex go survival");
        assertEquals(new ItemStack(Material.DIAMOND, 5), alex.getInventory().getItem(2));
        assertFalse(vault.exists());
    }

    @Test
    void survivalOpKitAndLobbyCommandReset() {
        // The kit action is refused outside Survival OP.
        assertTrue(run("foxy hub Alex kit").contains("no está en Survival OP"));
        run("foxy hub Alex go survival-op");
        assertEquals("SurvivalOP", alex.getWorld().getName());
        assertEquals(Material.NETHERITE_CHESTPLATE, alex.getInventory().getChestplate().getType());
        // Removing the chestplate shows that kit really gives it back, not just that it reports
        // success.
        alex.getInventory().setChestplate(null);
        assertTrue(run("foxy hub Alex kit").contains("kit de Survival OP para Alex"));
        assertEquals(Material.NETHERITE_CHESTPLATE, alex.getInventory().getChestplate().getType());
        // /lobby run by Alex takes him to the lobby and leaves no -survival-op.yml vault behind;
        // run from the console it is refused as players only.
        server.dispatch(alex, "lobby");
        assertEquals(Hub.LOBBY, alex.getWorld().getName());
        assertFalse(new File(dir, "plugins/FoxyTikTok/hub/" + alex.getUniqueId() + "-survival-op.yml").exists());
        assertTrue(run("lobby").contains("Solo para jugadores"));
    }

    @Test
    void goToEveryGameByAlias() {
        // Each pair is the alias typed after go and the name that status then reports, for example
        // td becoming tower-defense.
        String[][] cases = {{"pvparena", "pvp-arena"}, {"td", "tower-defense"}, {"coliseo", "arena-vs"},
            {"montana", "sube-la-montana"}, {"bedrock-box", "bedrock-box"}, {"tnt", "explota-mi-pc"},
            {"skyblock", "skyblock"}, {"oneblock", "oneblock"}};
        for (String[] c : cases) {
            // Starting each hop from the lobby keeps one game from carrying into the next, and 10
            // ticks let the travel finish before status is read.
            run("foxy hub Alex go lobby");
            run("foxy hub Alex go " + c[0]);
            server.tick(10);
            assertTrue(game().contains("\"minigame\":\"" + c[1] + "\""), c[0]);
        }
        run("foxy hub Alex go lobby");
        run("foxy hub Alex go pvp-arena");
        assertTrue(plugin.pvpArena().inMatch(alex));
        // Going straight from pvp-arena to bedrock-box ends the arena match as Alex joins the box.
        run("foxy hub Alex go bedrock-box");
        assertTrue(plugin.bedrockBox().isPlayer(alex));
        assertFalse(plugin.pvpArena().inMatch(alex));
    }

    @Test
    void compassMenuAndNpcClickTravel() {
        ItemStack compass = alex.getInventory().getItem(4);
        // Right-clicking air with the compass opens the menu, whose holder is Hub.Menu.
        server.callEvent(new PlayerInteractEvent(alex, Action.RIGHT_CLICK_AIR, compass, null, null));
        Inventory menu = alex.getOpenInventory().getTopInventory();
        assertInstanceOf(Hub.Menu.class, menu.getHolder());
        // Slot 10 holds the survival entry as a grass block, and slot 18 is empty.
        assertEquals(Material.GRASS_BLOCK, menu.getItem(10).getType());
        assertNull(menu.getItem(18));
        // The click itself is cancelled; the move to survival shows only after one tick.
        assertTrue(cancelled(new InventoryClickEvent(alex, menu, menu, 10, null, -1)));
        server.tick(1);
        assertTrue(game().contains("\"survival\""));

        run("foxy hub Alex go lobby");
        // The survival-op NPC is found by its hub_npc tag; interacting with it is cancelled too,
        // and the travel again lands a tick later.
        Mannequin op = npcs().stream().filter(m -> "survival-op".equals(npcId(m))).findFirst().orElseThrow();
        assertTrue(cancelled(new PlayerInteractEntityEvent(alex, op, EquipmentSlot.HAND)));
        server.tick(1);
        assertTrue(game().contains("\"survival-op\""));
    }

    @Test
    void lobbyIsProtected() {
        World w = alex.getWorld();
        // In adventure mode, breaking a block, fall damage, a hunger change and dropping the
        // compass are all cancelled in the lobby.
        assertTrue(cancelled(new BlockBreakEvent(w.getBlockAt(0, -61, 0), alex)));
        assertTrue(cancelled(new EntityDamageEvent(alex, EntityDamageEvent.DamageCause.FALL, 5)));
        assertTrue(cancelled(new FoodLevelChangeEvent(alex, 10)));
        assertTrue(cancelled(new PlayerDropItemEvent(alex, w.dropItem(alex.getLocation(), alex.getInventory().getItem(4)))));
        // A zombie spawned in the lobby is gone at once.
        w.spawn(alex.getLocation(), Zombie.class, null);
        assertTrue(w.getEntitiesByClass(Zombie.class).isEmpty());
        // Creative mode lets block breaking through, and adventure mode is restored for the tests
        // that follow.
        alex.setGameMode(GameMode.CREATIVE);
        assertFalse(cancelled(new BlockBreakEvent(w.getBlockAt(0, -61, 0), alex)));
        alex.setGameMode(GameMode.ADVENTURE);
    }

    @Test
    void refusals() {
        assertTrue(run("foxy hub Alex go nada").contains("minijuego desconocido \"nada\""));
        // Alex's chat log is cleared so the parkour check sees exactly one message.
        Jugador j = (Jugador) Proxies.baseOf(alex);
        j.messages().clear();
        // parkour is a known game that is not yet open: the console gets a refusal and Alex gets
        // the single line Parkour: próximamente.
        assertTrue(run("foxy hub Alex go parkour").contains("Parkour todavía no está disponible"));
        assertEquals(List.of("Parkour: próximamente"), j.messages());
        assertTrue(run("foxy hub Alex go").contains("uso: /foxy hub"));
        assertTrue(run("foxy hub Alex vuela").contains("acción desconocida"));
        // None of the refused commands moved Alex out of the lobby.
        assertEquals(Hub.LOBBY, alex.getWorld().getName());
    }
}
