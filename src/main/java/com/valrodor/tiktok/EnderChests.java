/*
 * Gives each game its own ender chest contents by swapping the player's single ender inventory
 * with YAML files named by player UUID and game. sync is the only swap path. It compares the game
 * the player is in with the game recorded under the ender_game key, writes the current contents to
 * the old game's file, loads the new game's file and records what was actually loaded. A world
 * change triggers sync at once and a join triggers it two ticks later. Opening an ender chest runs
 * sync first and then refuses if the loaded chest still does not match.
 */
package com.valrodor.tiktok;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.NamespacedKey;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;

/**
 * Un cofre de ender por juego (Survival, Survival OP, SkyBlock, OneBlock). Al cambiar de
 * juego se guarda el contenido del anterior en su archivo y se carga el del nuevo; el
 * juego cargado se apunta en los datos del jugador.
 */
final class EnderChests implements Listener {

    /** Fuera de los juegos: sin cofre. */
    private static final String NONE = "ninguno";

    private final FoxyPlugin plugin;
    private final Hub hub;
    private final File dir;
    private final NamespacedKey key;

    EnderChests(FoxyPlugin plugin, Hub hub) {
        this.plugin = plugin;
        this.hub = hub;
        // Chest files and stash files are both kept in the "hub" subfolder of the plugin's data
        // folder.
        this.dir = new File(plugin.getDataFolder(), "hub");
        this.key = new NamespacedKey(plugin, "ender_game");
    }

    /** El cofre que corresponde a un juego, o NONE si el juego no tiene cofre. */
    private static String slotOf(String game) {
        // Any game other than these four maps to NONE, so that game has no ender chest.
        return (game.equals("survival") || game.equals("survival-op")
                || game.equals("skyblock") || game.equals("oneblock")) ? game : NONE;
    }

    private File file(Player player, String game) {
        // The name joins the UUID and the game, for example "<uuid>-ender-survival-op.yml".
        return new File(dir, player.getUniqueId() + "-ender-" + game + ".yml");
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onWorldChange(PlayerChangedWorldEvent event) {
        sync(event.getPlayer());
    }

    /** Al entrar se intercambia el cofre un par de ticks después, tras los demás de PlayerJoin. */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        // The player is captured for the delayed task, and sync returns early if the player has
        // left within those two ticks.
        Bukkit.getScheduler().runTaskLater(plugin, () -> sync(player), 2L);
    }

    /**
     * Solo se abre el cofre de ender propio si está cargado el del juego donde está el
     * jugador; si no, se cancela y se avisa.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onOpen(InventoryOpenEvent event) {
        if (!(event.getPlayer() instanceof Player player)
                || event.getInventory().getType() != InventoryType.ENDER_CHEST) {
            return;
        }
        // Only the player's own ender inventory is checked; other inventories of the ender-chest
        // type pass through untouched.
        if (!event.getInventory().equals(player.getEnderChest())) {
            return;
        }
        // Running sync first lets a pending swap happen before the loaded chest is compared.
        sync(player);
        String game = slotOf(hub.gameHere(player));
        // A player with no recorded key is treated as holding the Survival chest; sync uses the
        // same default.
        String slot = player.getPersistentDataContainer().getOrDefault(key, PersistentDataType.STRING, "survival");

        // Opening is refused when the game has no chest, or when sync left a mismatch, either
        // because saving failed (slot unchanged) or because loading failed (slot set to NONE).
        if (game.equals(NONE) || !game.equals(slot)) {
            event.setCancelled(true);
            player.sendActionBar(Component.text(game.equals(NONE)
                    ? "Aquí no hay cofre de ender: cada juego (Survival, Survival OP, SkyBlock, OneBlock) tiene el suyo"
                    : "Tu cofre de ender de este juego no se pudo cargar (mira el registro del servidor)",
                    NamedTextColor.RED));
        }
    }

    /**
     * Guarda el cofre del juego anterior y carga el del nuevo. Si no se puede guardar, no
     * se toca el cofre; si el del nuevo no se puede leer, queda vacío y marcado como NONE.
     */
    void sync(Player player) {
        if (!player.isOnline()) {
            return;
        }
        String game = slotOf(hub.gameHere(player));
        String slot = player.getPersistentDataContainer().getOrDefault(key, PersistentDataType.STRING, "survival");
        // Nothing happens when the game and the recorded chest already match, so repeated calls do
        // no file work.
        if (!game.equals(slot)) {
            Inventory chest = player.getEnderChest();
            // The open view is closed first, so the player cannot move items while the contents
            // are being replaced.
            if (player.getOpenInventory().getTopInventory().equals(chest)) {
                player.closeInventory();
            }
            ItemStack[] stuff = chest.getContents();
            // The vacio flag only matters when the recorded chest is NONE, to decide whether a
            // stash file is needed.
            boolean vacio = true;
            for (ItemStack item : stuff) {
                if (item != null && !item.getType().isAir()) { vacio = false; break; }
            }
            // Lo que sale va al archivo de su juego; si no tenía juego y hay algo, a un archivo aparte.
            File fichero = !slot.equals(NONE) ? file(player, slot)
                  : (vacio ? null : new File(dir, player.getUniqueId() + "-ender-stash-" + System.currentTimeMillis() + ".yml"));
            // Returning before the contents or the key change leaves the items in the live chest,
            // and the next sync tries again.
            if (fichero != null && !write(player, fichero, stuff)) {
                return; // no se pudo guardar: el cofre se queda como está
            }

            // next starts with every slot empty, so a game whose file does not exist yet starts
            // with an empty chest. Entries beyond the chest size are dropped, and non-item entries
            // leave their slot empty.
            ItemStack[] next = new ItemStack[chest.getSize()];
            String cargado = game;
            if (!game.equals(NONE)) {
                try {
                    var lista = read(file(player, game));
                    if (lista != null) {
                        for (int i = 0; i < lista.size() && i < next.length; i++) {
                            if (lista.get(i) instanceof ItemStack item) {
                                next[i] = item;
                            }
                        }
                    }
                } catch (Exception e) {
                    plugin.getLogger().warning("ender: no se pudo leer el cofre de " + game + " de "
                            + player.getName() + ": " + e);
                    // Recording NONE makes onOpen block this chest. The next sync then writes any
                    // items to a stash file instead of over the unreadable game file.
                    cargado = NONE;
                }
            }
            chest.setContents(next);
            // The key records what was actually loaded, which may be NONE, rather than the game
            // the player is in.
            player.getPersistentDataContainer().set(key, PersistentDataType.STRING, cargado);
            hub.persist(player);
        }
    }

    /**
     * Lee el archivo como lista (no como ItemStack[]), así sirve aunque cambie el tamaño
     * del cofre. Devuelve null si el archivo no existe.
     */
    private List<?> read(File file) throws Exception {
        // A missing file returns null, which sync treats as an empty chest. A file without an
        // "ender" list throws, which sync treats as unreadable.
        if (!file.exists()) {
            return null;
        }
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.loadFromString(Files.readString(file.toPath(), StandardCharsets.UTF_8));
        List<?> lista = yaml.getList("ender");
        if (lista == null) {
            throw new IllegalStateException("sin contenido");
        }
        return lista;
    }

    /**
     * Guarda en un .tmp, lo verifica y lo mueve encima del archivo; un fallo deja el
     * anterior intacto. Devuelve si se pudo.
     */
    private boolean write(Player player, File file, ItemStack[] stuff) {
        File tmp = new File(file.getPath() + ".tmp");
        try {
            dir.mkdirs();
            YamlConfiguration yaml = new YamlConfiguration();
            yaml.set("name", player.getName());
            // Arrays.asList keeps null slots, so the saved list has exactly the chest's size,
            // which the verification below relies on.
            yaml.set("ender", Arrays.asList(stuff));
            yaml.save(tmp);
            YamlConfiguration verifier = new YamlConfiguration();
            verifier.loadFromString(Files.readString(tmp.toPath(), StandardCharsets.UTF_8));
            List<?> back = verifier.getList("ender");
            // The temporary file is parsed again and must give back a list of the same length
            // before it replaces the real file.
            if (back == null || back.size() != stuff.length) {
                throw new IOException("el archivo guardado no se pudo verificar");
            }
            try {
                // An atomic replace is tried first; if that throws an IOException, a plain replace
                // is used instead.
                Files.move(tmp.toPath(), file.toPath(),
                        StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (IOException e) {
                Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            return true;
        } catch (Exception e) {
            // Any failure deletes the temporary file. The existing file is only replaced by the
            // final move, so it stays as it was.
            tmp.delete();
            plugin.getLogger().warning("ender: no se pudo guardar el cofre de ender de " + player.getName()
                    + " en " + file.getName() + ": " + e);
            return false;
        }
    }
}
