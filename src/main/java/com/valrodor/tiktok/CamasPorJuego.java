/*
 * Keeps one respawn point per game in the player's persistent data and swaps the live respawn
 * location to match the game the player is currently in. onSetSpawn captures bed and anchor
 * changes the player makes. sync re-applies the stored point on join, world change and death, and
 * uses the applying flag so its own setRespawnLocation calls are not recorded back. On a death
 * respawn, a LOWEST listener notes a bed or anchor from the same game in validBed, and a MONITOR
 * listener re-imposes it.
 */
package com.valrodor.tiktok;

import com.destroystokyo.paper.event.player.PlayerSetSpawnEvent;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.persistence.PersistentDataType;

/**
 * La cama y el ancla son de cada juego: el punto de reaparición se guarda por juego
 * (Survival, Survival OP, SkyBlock, OneBlock) y se vuelve a aplicar al cambiar de mundo,
 * al entrar al servidor y al morir.
 */
final class CamasPorJuego implements Listener {

    private final FoxyPlugin plugin;
    private final Hub hub;

    /**
     * Activo mientras el plugin llama a setRespawnLocation, para que onSetSpawn no
     * registre ese cambio como si lo hubiera hecho el jugador.
     */
    private boolean applying;

    CamasPorJuego(FoxyPlugin plugin, Hub hub) {
        this.plugin = plugin;
        this.hub = hub;
    }

    /** Juegos con punto de reaparición propio. */
    private static boolean hasSpawn(String game) {
        // Any other game value gets no stored point, so sync clears the live respawn location
        // while the player is in such a world.
        return game.equals("survival") || game.equals("survival-op")
                || game.equals("skyblock") || game.equals("oneblock");
    }

    /** Clave por juego: una cama en el Survival no es la cama de tu isla en el SkyBlock. */
    private NamespacedKey key(String game) {
        // Hyphens become underscores, so "survival-op" is stored under "spawn_survival_op"; the
        // key is rebuilt on each call but is always the same for a given game.
        return new NamespacedKey(plugin, "spawn_" + game.replace('-', '_'));
    }

    /**
     * A decoded stored point: a block-aligned location with its yaw, plus the forced flag that
     * sync passes back to setRespawnLocation.
     */
    private static final class Saved {
        final Location loc;
        final boolean forced;

        Saved(Location loc, boolean forced) {
            this.loc = loc;
            this.forced = forced;
        }
    }

    /** Guarda el punto como "mundo|x|y|z|yaw|forzado" en los datos del jugador. */
    private void store(Player player, String game, Location loc, boolean forced) {
        // Only block coordinates and yaw are kept, and pitch is dropped. For example, a bed at
        // (10.7, 64, -3.2) with yaw 90 becomes "world|10|64|-4|90.0|false". Callers check
        // beforehand that the world is non-null.
        String world = loc.getWorld().getName();
        String text = world + "|" + loc.getBlockX() + "|" + loc.getBlockY()
                + "|" + loc.getBlockZ() + "|" + loc.getYaw() + "|" + forced;
        player.getPersistentDataContainer().set(key(game), PersistentDataType.STRING, text);
    }

    // Un dato malformado o un mundo que no está cargado cuenta como "sin cama".
    private Saved read(Player player, String game) {
        String text = player.getPersistentDataContainer()
                .get(key(game), PersistentDataType.STRING);
        if (text == null) {
            return null;
        }
        try {
            // The fields come in the order store writes them. A missing field or a bad number
            // throws a RuntimeException, which is caught below. Boolean.parseBoolean reads
            // anything other than "true" as not forced.
            String[] p = text.split("\\|");
            World world = Bukkit.getWorld(p[0]);
            if (world == null) {
                return null;
            }
            Location loc = new Location(world,
                    Integer.parseInt(p[1]), Integer.parseInt(p[2]), Integer.parseInt(p[3]),
                    Float.parseFloat(p[4]), 0f);
            return new Saved(loc, Boolean.parseBoolean(p[5]));
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static boolean sameBlock(Location a, Location b) {
        // Two nulls count as the same block, so a player with no bed in a game with no stored
        // point causes no call; exactly one null means the two differ.
        if (a == null || b == null) {
            return a == b;
        }
        // Sub-block offsets, yaw and pitch are ignored, so a point rebuilt from block coordinates
        // still matches the live bed.
        return a.getWorld() != null && a.getWorld().equals(b.getWorld())
                && a.getBlockX() == b.getBlockX() && a.getBlockY() == b.getBlockY()
                && a.getBlockZ() == b.getBlockZ();
    }

    /**
     * Guarda la cama actual en su juego si aún no había ninguna y aplica el punto
     * guardado del juego del mundo donde está el jugador.
     */
    private void sync(Player player) {
        Location bed = player.getRespawnLocation(false);
        if (bed != null && bed.getWorld() != null) {
            String bedGame = hub.gameOfWorld(bed.getWorld());
            // Adopts a bed the plugin has not recorded yet, but only when its game has no stored
            // point, so a saved point is never overwritten here.
            if (hasSpawn(bedGame) && read(player, bedGame) == null) {
                store(player, bedGame, bed, false);
            }
        }
        // El punto que toca en el juego donde está; null si no tiene ninguno guardado.
        String here = hub.gameOfWorld(player.getWorld());
        Saved spawn = hasSpawn(here) ? read(player, here) : null;
        Location want = spawn != null ? spawn.loc : null;
        // When the live point already sits on the wanted block, nothing is set and no spawn-change
        // event is raised.
        if (sameBlock(bed, want)) {
            return;
        }
        // The flag is cleared in finally, so onSetSpawn starts recording again even if the call
        // throws.
        applying = true;
        try {
            // If want is null (no stored point, or a game without one), the respawn point is
            // cleared. forced is true only when the stored point says so.
            player.setRespawnLocation(want, spawn != null && spawn.forced);
        } catch (RuntimeException e) {
            plugin.getLogger().warning("No se pudo poner el punto de reaparición de "
                    + player.getName() + ": " + e.getMessage());
        } finally {
            applying = false;
        }
    }

    /**
     * La cama/ancla cambió: se guarda en el juego de su mundo. Si se quitó, se borra
     * la guardada del juego donde está el jugador.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onSetSpawn(PlayerSetSpawnEvent event) {
        if (applying) {
            return;
        }
        Player player = event.getPlayer();
        Location loc = event.getLocation();
        // With MONITOR priority and ignoreCancelled, only changes that went through are recorded.
        // The point is filed under the game of its own world, not the game the player is standing
        // in.
        if (loc != null && loc.getWorld() != null) {
            String game = hub.gameOfWorld(loc.getWorld());
            if (hasSpawn(game)) {
                store(player, game, loc, event.isForced());
            }
            return;
        }
        // A null location means the point was removed, so the stored point for the player's
        // current game is deleted and sync will clear it there as well.
        String game = hub.gameOfWorld(player.getWorld());
        if (hasSpawn(game)) {
            player.getPersistentDataContainer().remove(key(game));
        }
    }

    /** Camas/anclas válidas anotadas en LOWEST para imponerlas en MONITOR. */
    private final Map<UUID, Location> validBed = new HashMap<>();

    @EventHandler(priority = EventPriority.LOWEST)
    public void onRespawnFirst(PlayerRespawnEvent e) {
        // A stale entry is dropped first, so a respawn that is not a death cannot inherit a bed
        // noted earlier.
        validBed.remove(e.getPlayer().getUniqueId());
        if (e.getRespawnReason() != PlayerRespawnEvent.RespawnReason.DEATH
                || (!e.isBedSpawn() && !e.isAnchorSpawn())) {
            return;
        }
        // Solo vale la cama/ancla del mismo juego donde murió el jugador.
        Location respawn = e.getRespawnLocation();
        // The bed's game must have its own spawn and must equal the game of the world where the
        // player died. For example, a Survival bed after dying in a SkyBlock world leaves no
        // entry, so the other listeners' choice stands.
        if (hasSpawn(hub.gameOfWorld(respawn.getWorld())) && hub.gameOfWorld(respawn.getWorld())
                .equals(hub.gameOfWorld(e.getPlayer().getWorld()))) {
            // A clone is stored, so later listeners that change the event's location cannot alter
            // the saved copy.
            validBed.put(e.getPlayer().getUniqueId(), respawn.clone());
        }
    }

    /** Y al final de todo se impone lo válido, pase lo que pase en medio. */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onRespawnLast(PlayerRespawnEvent e) {
        // remove reads and clears the entry in one step, so validBed never holds a player past one
        // respawn event.
        Location keep = validBed.remove(e.getPlayer().getUniqueId());
        if (keep != null) {
            e.setRespawnLocation(keep);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onWorldChange(PlayerChangedWorldEvent event) {
        // The player's world is already the new one here, so the point for the destination game is
        // applied.
        sync(event.getPlayer());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        sync(event.getPlayer());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onDeath(PlayerDeathEvent event) {
        // Syncs the respawn point to the game of the death world before the respawn event reads
        // it.
        sync(event.getEntity());
    }
}
