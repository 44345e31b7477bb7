package com.valrodor.tiktok;

import org.bukkit.entity.Player;

import standin.Jugador;
import standin.Proxies;
import standin.Servidor;

/** What a command line typed on the stand-in server sends back to whoever typed it. */
final class Respuestas {
    private Respuestas() { }

    static String consola(Servidor server, String line) {
        Servidor.Consola c = (Servidor.Consola) Proxies.baseOf(server.console());
        c.messages().clear();
        server.dispatch(server.console(), line);
        return String.join("\n", c.messages());
    }

    static String jugador(Servidor server, Player p, String line) {
        Jugador j = (Jugador) Proxies.baseOf(p);
        j.messages().clear();
        server.dispatch(p, line);
        return String.join("\n", j.messages());
    }
}
