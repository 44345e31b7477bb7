/*
 * Keeps an on/off switch for on-screen new-follower notices, stored in seguidores.yml, plus a
 * bounded queue of follower names shown one at a time as an action bar. The constructor loads the
 * switch and starts a repeating timer that drives tick(). command() pushes names into the queue or
 * reads and sets the switch. playerCommand, toggle and the menu sign all go through cambiar and
 * set, so saving and feedback are the same whatever the source. cola and espera are shared between
 * command() and tick().
 */
package com.valrodor.tiktok;

import java.io.File;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.Locale;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Sound;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Aviso en pantalla de los NUEVOS SEGUIDORES del LIVE.
 *
 * <p>El interruptor se guarda en <b>seguidores.yml</b> (sobrevive a los
 * reinicios) y se controla desde el comando <b>/seguidores on|off</b>, desde
 * la línea de Foxy del chat al unirse y desde el cartel del menú de la brújula.
 *
 * <p>Cuando llega un seguidor se guarda en una cola (máx. 10, los más viejos
 * se descartan) y se muestra de a uno con este formato:
 *
 * <pre>
 * ⭐ Nombre te empezó a seguir
 * </pre>
 *
 * mostrado como ACTIONBAR a todos, con el sonido de experiencia. Mientras la
 * cola esté vacía no sale nada.
 */
final class Seguidores implements Listener {

    /**
     * Written into the sign's persistent data under the key passed to menuItem, so that item can
     * be recognized by this value.
     */
    static final String MENU_ID = "seguidores";

    /** Máximo de seguidores en cola; con más llegando se descartan los viejos. */
    private static final int MAX_COLA = 10;

    /** Ticks de espera entre un aviso y el siguiente. */
    private static final int TICKS_POR_AVISO = 50;

    private final JavaPlugin plugin;
    private final File file;
    /**
     * Stays false when seguidores.yml is missing or has no enabled key.
     */
    private boolean enabled = false;

    /** Cola de seguidores esperando su turno (máx. MAX_COLA). */
    private final Deque<String> cola = new ArrayDeque<>();
    /** Ticks que faltan hasta mostrar el próximo seguidor. */
    private int espera = 0;

    /**
     * The timer fires every 10 ticks after a 10-tick delay, which is why tick() counts espera down
     * in steps of 10.
     */
    Seguidores(JavaPlugin plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), "seguidores.yml");
        if (file.isFile()) {
            enabled = YamlConfiguration.loadConfiguration(file).getBoolean("enabled", false);
        }
        // tick que va desencolando (cada medio segundo)
        Bukkit.getScheduler().runTaskTimer(plugin, this::tick, 10L, 10L);
    }

    boolean enabled() { return enabled; }

    /** Cambia el interruptor y lo guarda en seguidores.yml. */
    private void set(boolean on) {
        // Returning early skips rewriting the file and clearing the queue when nothing changes,
        // but cambiar still sends its feedback.
        if (enabled == on) return;
        enabled = on;
        if (!on) cola.clear(); // apagado = no hay nada a la espera
        YamlConfiguration yml = new YamlConfiguration();
        yml.set("enabled", enabled);
        try {
            // The data folder may not exist before the first save. A failed save only logs a
            // warning: memory keeps the new state while the file keeps the old one.
            plugin.getDataFolder().mkdirs();
            yml.save(file);
        } catch (IOException e) {
            plugin.getLogger().warning("No se pudo guardar seguidores.yml: " + e.getMessage());
        }
    }

    /** Prende/apaga y avisa (chat + sonidos) lo mismo se haya pedido por comando, línea o cartel. */
    private void cambiar(CommandSender actor, boolean on) {
        set(on);
        // Players get coloured chat plus a pling at pitch 1.6 when turning on, or a bass at 0.8
        // when turning off. Other senders get plain text.
        if (actor instanceof Player p) {
            p.sendMessage(Component.text("[Foxy] ", NamedTextColor.GOLD)
                    .append(Component.text("Avisos de nuevos seguidores: ", NamedTextColor.WHITE))
                    .append(estado()));
            p.playSound(p.getLocation(), on ? Sound.BLOCK_NOTE_BLOCK_PLING : Sound.BLOCK_NOTE_BLOCK_BASS,
                    0.7f, on ? 1.6f : 0.8f);
        } else {
            // Reads enabled after set(), so the reply shows the resulting state.
            actor.sendMessage("Avisos de nuevos seguidores: " + (enabled ? "encendidos" : "apagados"));
        }
    }

    private Component estado() {
        return Component.text(enabled ? "ENCENDIDOS" : "APAGADOS",
                enabled ? NamedTextColor.GREEN : NamedTextColor.RED).decorate(TextDecoration.BOLD);
    }

    // ----- comandos y selectores -----

    /**
     * /seguidores [on|off] — sin argumento alterna; el estado queda guardado.
     */
    void playerCommand(CommandSender actor, String[] args) {
        // Only the first argument is looked at. No argument toggles, an unrecognized one such as
        // "maybe" prints usage, and "SÍ" lowercases to "sí" and gives true.
        Boolean on = args.length > 0 ? leer(args[0]) : null;
        if (args.length > 0 && on == null) {
            actor.sendMessage("Uso: /seguidores on | off");
            return;
        }
        cambiar(actor, on != null ? on : !enabled);
    }

    /** Alterna el estado (usado desde el cartel del menú). */
    void toggle(Player actor) { cambiar(actor, !enabled); }

    /** Lee un ON/OFF de comando admitiendo alias; null si no se reconoce. */
    private static Boolean leer(String s) {
        // Locale.ROOT keeps the matching independent of the server's default locale.
        return switch (s.toLowerCase(Locale.ROOT)) {
            case "on", "si", "sí", "encender", "activar", "true", "1" -> true;
            case "off", "no", "apagar", "desactivar", "false", "0" -> false;
            default -> null;
        };
    }

    /**
     * "seguidor" (con el nombre como remanente del comando) cuando llega un
     * nuevo seguidor, o "seguidores on|off|status".
     */
    void command(CommandSender sender, String[] args) {
        // args must have at least one element, or args[0] throws. Every other first word falls
        // through to the on/off/status handling below.
        if (args[0].equalsIgnoreCase("seguidor")) {
            // While off, names are refused rather than queued, consistent with set(false) emptying
            // the queue.
            if (!enabled) { sender.sendMessage("Avisos de seguidores apagados"); return; }
            // The name is everything after the first argument, joined with spaces:
            // ["seguidor","Ana","B"] gives "Ana B".
            String nombre = String.join(" ",
                    Arrays.copyOfRange(args, 1, args.length)).trim();
            if (nombre.isEmpty()) {
                sender.sendMessage("Error: uso: /foxy seguidor <nombre>");
                return;
            }
            // Names are cut to their first 40 characters.
            if (nombre.length() > 40) nombre = nombre.substring(0, 40);
            // With 10 already queued, the 11th arrival pushes out the oldest, so the queue keeps
            // the 10 most recent names.
            if (cola.size() >= MAX_COLA) cola.pollFirst(); // descartar los más viejos
            cola.addLast(nombre);
            sender.sendMessage("OK");
            return;
        }

        // A bare "seguidores" defaults to status; the action is the second argument.
        String accion = args.length > 1 ? args[1].toLowerCase(Locale.ROOT) : "status";
        if (accion.equals("status")) {
            // The reply is a small JSON object built by concatenation, e.g. {"enabled":true}.
            sender.sendMessage("{\"enabled\":" + enabled + "}");
            return;
        }
        Boolean on = leer(accion);
        if (on == null) {
            sender.sendMessage("Error: uso: /foxy seguidores on|off|status");
            return;
        }
        cambiar(sender, on);
    }

    // ----- la cola: de a uno, como actionbar --------------

    private void tick() {
        // With espera set to 50, the following calls leave 40, 30, 20, 10 and 0, and the call
        // after that shows the next name. Notices therefore come 60 ticks apart.
        if (espera > 0) { espera -= 10; return; }           // paso del scheduler de 10 ticks
        if (cola.isEmpty()) return;                         // sin nada a la espera = silencio
        // The name is taken before the checks below, so it is consumed even when not shown. In
        // that case espera stays 0 and the next name can be tried on the next call.
        String nombre = cola.pollFirst();
        if (!enabled || Bukkit.getOnlinePlayers().isEmpty()) return; // apagado o sin jugadores: se tira

        // A yellow star, the name in bold gold, then white text.
        Component msg = Component.text("\u2b50 ", NamedTextColor.YELLOW)
                .append(Component.text(nombre, NamedTextColor.GOLD).decorate(TextDecoration.BOLD))
                .append(Component.text(" te empezó a seguir", NamedTextColor.WHITE));

        // A TODOS: actionbar arriba de los corazones y sonido de experiencia.
        for (Player p : Bukkit.getOnlinePlayers()) {
            p.sendActionBar(msg);
            p.playSound(p.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 0.6f, 1.4f);
        }

        // Reforzar UNA vez a los 20 ticks.
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            // Runs against whoever is online 20 ticks later, so players who joined in between also
            // get the message.
            for (Player p : Bukkit.getOnlinePlayers()) p.sendActionBar(msg);
        }, 20L);

        // Set only after a notice was actually shown; empty or discarded turns start no wait.
        espera = TICKS_POR_AVISO;
    }

    // ----- aviso al unirse -----

    /** Recuerda el estado de los avisos tras unirse, con el comando clicable para cambiarlo. */
    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        Player p = event.getPlayer();
        // Sent 80 ticks after joining. enabled is read when the task runs, not at join time, and
        // players who left meanwhile are skipped.
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            if (!p.isOnline()) return;
            // The clickable command always offers the opposite of the current state.
            String accion = enabled ? "off" : "on";
            p.sendMessage(Component.text("[Foxy] ", NamedTextColor.GOLD)
                    .append(Component.text("Avisos de nuevos seguidores en pantalla: ", NamedTextColor.WHITE))
                    .append(estado())
                    .append(Component.text(". Para " + (enabled ? "apagarlos" : "encenderlos") + " escribe ",
                            NamedTextColor.GRAY))
                    .append(Component.text("/seguidores " + accion, NamedTextColor.YELLOW)
                            .clickEvent(ClickEvent.runCommand("/seguidores " + accion)))
                    .append(Component.text(" o usa el cartel del menú de la brújula.", NamedTextColor.GRAY)));
        }, 80L);
    }

    // ----- cartel del menú (brújula) -----

    ItemStack menuItem(NamespacedKey slotKey) {
        // A new sign is built on each call, so its name, lore and glint reflect enabled at that
        // moment.
        ItemStack item = new ItemStack(Material.OAK_SIGN);
        ItemMeta meta = item.getItemMeta();
        // Italic is turned off because item names and lore otherwise show in italics by default.
        meta.displayName(Component.text("Avisos de seguidores: ", NamedTextColor.GOLD)
                .decorate(TextDecoration.BOLD)
                .append(Component.text(enabled ? "ENCENDIDOS" : "APAGADOS",
                        enabled ? NamedTextColor.GREEN : NamedTextColor.RED).decorate(TextDecoration.BOLD))
                .decoration(TextDecoration.ITALIC, false));
        List<Component> lore = new ArrayList<>();
        lore.add(Component.text("Muestra en pantalla cada nuevo seguidor del LIVE", NamedTextColor.GRAY)
                .decoration(TextDecoration.ITALIC, false));
        lore.add(Component.text(enabled ? "Clic para apagarlos" : "Clic para encenderlos",
                enabled ? NamedTextColor.RED : NamedTextColor.GREEN).decoration(TextDecoration.ITALIC, false));
        meta.lore(lore);
        // The glint is on only while notices are enabled, giving a visual on/off cue.
        meta.setEnchantmentGlintOverride(enabled);
        meta.getPersistentDataContainer().set(slotKey, PersistentDataType.STRING, MENU_ID);
        item.setItemMeta(meta);
        return item;
    }
}
