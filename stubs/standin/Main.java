// Stand-in for the Paper server API (not the real server): runs the stand-in server from a script on stdin.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Starts the server in args[0] (default "run") and reads lines: "join NAME", "quit NAME",
 * "tick [N]", "as PLAYER COMMAND LINE", "#" comments; any other line runs as the console.
 * Prints what the console and each player are sent ("[CONSOLE] text", "[NAME] text").
 */
public final class Main {
    private Main() { }

    public static void main(String[] args) throws Exception {
        Jugador.echo = true;
        Servidor.echo = true;
        Servidor s = Servidor.start(new File(args.length > 0 ? args[0] : "run"));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            String l = line.trim();
            if (l.isEmpty() || l.startsWith("#")) continue;
            String[] w = l.split("\\s+", 3);
            try {
                switch (w[0]) {
                    case "join" -> s.join(w[1]);
                    case "quit" -> { Player p = Bukkit.getPlayerExact(w[1]); if (p != null) s.quit(p); else System.out.println("? " + w[1] + " is not online"); }
                    case "tick" -> s.tick(w.length > 1 ? Integer.parseInt(w[1]) : 1);
                    case "as" -> {
                        Player p = w.length > 2 ? Bukkit.getPlayerExact(w[1]) : null;
                        if (p != null) s.dispatch(p, w[2]); else System.out.println("? as <online player> <command line>");
                    }
                    default -> s.dispatch(s.console(), l);
                }
            } catch (RuntimeException e) {
                System.out.println("? " + l + ": " + e);
                e.printStackTrace();
            }
            System.out.flush();
        }
        s.stop();
        System.out.flush();
        System.exit(0);
    }
}
