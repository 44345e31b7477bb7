/*
 * Keeps one absence pause at a time for a set of mobs identified by UUID. begin turns off their AI
 * and pushes their expiry forward by HOLD_MS. end records how long the pause lasted and how much
 * of that extension went unused, and thaw later turns AI back on and takes the unused part back.
 * Calls must go begin, end, thaw; thaw does nothing while a pause runs, and mobs not loaded at
 * thaw time stay in held for a later thaw.
 */
package com.valrodor.tiktok;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import org.bukkit.Bukkit;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Mob;

/**
 * Pausa por ausencia: mientras dura, los mobs indicados quedan sin IA y se
 * les alarga la caducidad; al volver se les devuelve la IA y el tiempo
 * sobrante.
 */
final class PausaAusente {
    /** El tope de la pausa -ver {@link #limitMinutes}. */
    static final long LIMIT_MS = TimeUnit.MINUTES.toMillis(10);
    /** Lo que se alarga la caducidad de cada mob al congelarlo. */
    private static final long HOLD_MS = LIMIT_MS + TimeUnit.SECONDS.toMillis(60);
    /** Tras terminar la pausa, los mobs retenidos siguen contando como retenidos
     *  durante este margen. */
    private static final long LOAD_GRACE_MS = TimeUnit.SECONDS.toMillis(30);

    /** Instante en que empezo la pausa, 0 si no hay pausa. */
    private long since;
    /** Tiempo a devolver a la caducidad de cada mob al descongelarlo. */
    private long giveBack;
    /** Instante en que termino la ultima pausa. */
    private long backAt;
    /** Mobs congelados y si tenian IA antes de congelarlos. */
    private final Map<UUID, Boolean> held = new HashMap<>();

    /** Hay pausa en curso. */
    boolean away() { return since > 0L; }

    /** El tope de la pausa, en minutos. */
    static long limitMinutes() { return TimeUnit.MILLISECONDS.toMinutes(LIMIT_MS); }

    /** La pausa en curso ya supero el tope. */
    boolean expired() {
        // True once a running pause has lasted more than ten minutes; it reports only and does not
        // end the pause.
        return since > 0L && System.currentTimeMillis() - since > LIMIT_MS;
    }

    /** Arranca la pausa: apaga la IA de los mobs validos y les alarga la
     *  caducidad en {@link #HOLD_MS}. */
    void begin(FoxyPlugin plugin, Collection<UUID> vivos) {
        // A second begin is ignored and keeps the original start time.
        if (since > 0L) return;                   // una pausa a la vez
        since = System.currentTimeMillis();
        for (UUID uuid : vivos) {
            if (held.containsKey(uuid)) continue; // ya retenido
            Entity e = Bukkit.getEntity(uuid);
            if (e == null || !e.isValid()) continue;
            // Stores whether AI was on so thaw re-enables only mobs that had it; non-Mob entities
            // still get the expiry shift and are stored as false.
            boolean ai = e instanceof Mob m && m.hasAI();
            if (ai) ((Mob) e).setAI(false);
            plugin.shiftExpiry(e, HOLD_MS);
            held.put(uuid, ai);
        }
    }

    /** Cierra la pausa y calcula cuanto de {@link #HOLD_MS} sobro para
     *  devolverlo en {@link #thaw}. Devuelve lo que duro en milisegundos, 0 si
     *  no habia pausa. No restituye la IA. */
    long end() {
        if (since <= 0L) return 0L;
        long transcurrido = Math.max(0L, System.currentTimeMillis() - since);
        since = 0L;
        backAt = System.currentTimeMillis();
        // Example: a 4-minute pause leaves 11 - 4 = 7 minutes to give back, so each mob's expiry
        // ends 4 minutes later than before; a pause of 11 minutes or more gives back nothing.
        giveBack = Math.max(0L, HOLD_MS - transcurrido);
        return transcurrido;
    }

    /** Tras la pausa, a cada mob retenido que este cargado le resta el tiempo
     *  sobrante de la caducidad y, si tenia IA y {@code mayRestoreAi} lo
     *  permite, se la devuelve. Los que ya no cumplen {@code prendido} se
     *  sueltan; los no cargados siguen retenidos. */
    void thaw(FoxyPlugin plugin, Predicate<UUID> prendido, Predicate<UUID> mayRestoreAi) {
        // Works only after end, using the giveBack of the most recent end.
        if (since > 0L || held.isEmpty()) return;
        Iterator<Map.Entry<UUID, Boolean>> it = held.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Boolean> en = it.next();
            UUID uuid = en.getKey();
            if (!prendido.test(uuid)) { it.remove(); continue; }
            Entity e = Bukkit.getEntity(uuid);
            // An unloaded entity keeps its entry and its full extension until a later thaw finds
            // it loaded.
            if (e == null) continue;             // no cargado: se atiende despues
            // Removed before the validity check, so an invalid entity is dropped rather than
            // retried.
            it.remove();
            if (!e.isValid()) continue;
            if (en.getValue() && e instanceof Mob m && mayRestoreAi.test(uuid))
                m.setAI(true);
            // A negative shift takes the unused part of the hold back off the expiry.
            plugin.shiftExpiry(e, -giveBack);
        }
    }

    /** El mob esta retenido, durante la pausa o dentro del margen posterior. */
    boolean holds(UUID uuid) {
        // Within 30 seconds after end, a mob still in held counts as held; after that it no longer
        // does, even if thaw hasn't reached it.
        return held.containsKey(uuid)
                && (since > 0L || System.currentTimeMillis() - backAt <= LOAD_GRACE_MS);
    }

    /** Olvida la pausa y los mobs retenidos. */
    void clear() {
        // Only this object's state is reset; no entity's AI or expiry is touched.
        since = 0L;
        held.clear();
    }
}
