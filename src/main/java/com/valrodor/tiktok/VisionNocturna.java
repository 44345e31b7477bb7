/*
 * Gives night vision at night to players in the Survival world or the Survival OP world, and takes
 * it away otherwise, using a timer that checks every online player. A world qualifies only if its
 * environment is NORMAL, and Herobrine.nightIn holds the effect back. The added effect has a fixed
 * shape that esNuestra recognises, and only an effect of that shape is ever removed, so an
 * existing night vision is neither overwritten nor taken away.
 */
package com.valrodor.tiktok;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/**
 * Visión nocturna durante la noche en el Survival y en Survival OP (salvo
 * cuando {@link Herobrine#nightIn} está activo en ese mundo). Chequeo propio
 * cada 2s:
 *
 *   - mundo que ES de noche     -> dársela si no tiene ninguna (infinita,
 *     ambient, sin partículas ni ícono).
 *   - en cualquier otro caso    -> quitarla solo si es la que pusimos nosotros.
 */
final class VisionNocturna {

    // noche = time en [13000, 23000).
    private static final int NOCHE_DESDE = 13000;
    /**
     * The end is excluded: time 22999 counts as night, and 23000 does not.
     */
    private static final int NOCHE_HASTA = 23000;

    /**
     * ¿Es el efecto que ponemos nosotros? Visión nocturna infinita, ambient
     * y sin partículas.
     */
    static boolean esNuestra(PotionEffect eff) {
		// Matches the flags tick uses when it adds the effect: infinite duration, ambient and no
		// particles.
		return eff != null && eff.getType().equals(PotionEffectType.NIGHT_VISION)
                && eff.isInfinite() && eff.isAmbient() && !eff.hasParticles();
	}

    private static boolean mundoConNoche(World w) {
        // A non-NORMAL world never qualifies, even one in the Survival OP family.
        if (w == null || w.getEnvironment() != World.Environment.NORMAL) return false;

        World opWorld = SurvivalOp.world();

        // Compared with equals, so only these two exact worlds count; other dimensions in the
        // family are left out.
        return w.equals(Hub.survivalWorld()) ||
            opWorld != null && w.equals(opWorld);
    }

    private static boolean esDeNoche(World w) {
        long t = w.getTime();
        return t >= NOCHE_DESDE && t < NOCHE_HASTA;
    }

    VisionNocturna(JavaPlugin plugin) {
        // The first check runs after 60 ticks and then every 40 ticks.
        Bukkit.getScheduler().runTaskTimer(plugin, this::tick, 60L, 40L);
    }

    private void tick() {
        for (Player p : Bukkit.getOnlinePlayers()) {
            World w = p.getWorld();
            PotionEffect eff = p.getPotionEffect(PotionEffectType.NIGHT_VISION);

            boolean tocaTenerla = mundoConNoche(w) && esDeNoche(w) &&
                !Herobrine.nightIn(w);

            if (tocaTenerla) {
                // No pisar una visión nocturna que el jugador ya tenga.
                if (eff != null) continue;

                p.addPotionEffect(new PotionEffect(PotionEffectType.NIGHT_VISION,
                    PotionEffect.INFINITE_DURATION, 0, true, false, false));

            } else if (esNuestra(eff)) {
                // Solo se quita la nuestra, no la de una poción del jugador.
                p.removePotionEffect(PotionEffectType.NIGHT_VISION);
            }
        }
    }

}
