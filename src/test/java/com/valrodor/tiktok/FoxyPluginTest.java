/*
 * Boots a server in a temporary directory once for the class, joins Alex as an operator, and
 * checks the help, version and unknown-effect replies of /foxy as Alex sees them.
 */
package com.valrodor.tiktok;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Servidor;

/** The plug-in as the stand-in server enables it, with one player joined. */
class FoxyPluginTest {
    static Servidor server;
    static Player alex;

    @BeforeAll
    static void start() throws Exception {
        server = Servidor.start(Files.createTempDirectory("foxy").toFile());
        alex = server.join("Alex");
        alex.setOp(true);
    }

    /**
     * Runs one command line as Alex through Respuestas.jugador and returns the reply text, so the
     * assertions match on output rather than on effects.
     */
    static String run(String line) {
        return Respuestas.jugador(server, alex, line);
    }

    @Test
    void helpAndVersion() {
        assertTrue(run("foxy help").contains("explota <jugador> start"));
        assertTrue(run("foxy version").startsWith("FoxyTikTok "));
        assertTrue(run("foxy nada Alex").contains("efecto desconocido"));
    }
}
