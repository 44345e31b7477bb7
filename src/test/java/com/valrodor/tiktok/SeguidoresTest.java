/*
 * Drives the follower-announcement feature on a test server with one player, Alex, sending
 * commands from the console and as Alex. It checks the replies, the titles Alex sees and the
 * enabled flag written to seguidores.yml. Both tests share one server, so each test first sets the
 * flag it needs instead of relying on what the other test left behind.
 */
package com.valrodor.tiktok;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Jugador;
import standin.Proxies;
import standin.Servidor;

/** /foxy seguidores on | off | status, /foxy seguidor <nombre> and /seguidores. */
class SeguidoresTest {
    static File dir;
    static Servidor server;
    static Player alex;
    static Jugador j;

    @BeforeAll
    static void start() throws Exception {
        dir = Files.createTempDirectory("seguidores").toFile();
        server = Servidor.start(dir);
        alex = server.join("Alex");
        j = (Jugador) Proxies.baseOf(alex);
        // Gives the server 100 ticks after Alex joins, before any test runs.
        server.tick(100);
    }

    static String con(String line) {
        return Respuestas.consola(server, line);
    }

    /**
     * Reloads the file on every call, so a pass proves the flag reached disk. A missing file or
     * key reads as false.
     */
    static boolean saved() {
        return YamlConfiguration.loadConfiguration(new File(dir, "plugins/FoxyTikTok/seguidores.yml")).getBoolean("enabled");
    }

    @Test
    void followersShowOneAtATime() {
        con("foxy seguidores on");
        assertEquals("{\"enabled\":true}", con("foxy seguidores status"));
        assertTrue(saved());
        // Clearing the titles here means only this test's announcements are matched below.
        j.titles().clear();
        // A name with a space, "Ana Bel", is kept whole in the title.
        con("foxy seguidor Ana Bel");
        con("foxy seguidor Carlos");
        // A name is required, so the command with no name is answered with an error.
        assertTrue(con("foxy seguidor").startsWith("Error"));
        // Announcements are queued: Ana Bel's shows within 10 ticks, Carlos's is still missing at
        // tick 60 and present by tick 70.
        server.tick(10);
        assertEquals(List.of("⭐ Ana Bel te empezó a seguir"), j.titles());
        server.tick(50);
        assertFalse(j.titles().contains("⭐ Carlos te empezó a seguir"));   // 60 ticks apart
        server.tick(10);
        assertTrue(j.titles().contains("⭐ Carlos te empezó a seguir"));
        con("foxy seguidores off");
        assertFalse(saved());
        // With announcements off, a new follower is answered with this message instead of being
        // queued.
        assertEquals("Avisos de seguidores apagados", con("foxy seguidor Dani"));
    }

    @Test
    void playerCommandTogglesAndRefusesNonsense() {
        con("foxy seguidores off");
        j.messages().clear();
        // A bare /seguidores flips the flag, from off to on here.
        server.dispatch(alex, "seguidores");
        assertTrue(saved());
        // "no" is taken as off.
        server.dispatch(alex, "seguidores no");
        assertFalse(saved());
        server.dispatch(alex, "seguidores quizas");
        // Index 2 assumes the two earlier commands each sent Alex exactly one message.
        assertEquals("Uso: /seguidores on | off", j.messages().get(2));
        assertTrue(con("foxy seguidores bla").startsWith("Error"));
    }
}
