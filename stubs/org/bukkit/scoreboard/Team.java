// Stand-in for the Paper server API (not the real server): a scoreboard team of entries (base: standin.Servidor.Equipo).
package org.bukkit.scoreboard;

import java.util.Set;
import net.kyori.adventure.text.format.NamedTextColor;

public interface Team {
    String getName();
    void color(NamedTextColor color);
    void addEntry(String entry);
    boolean removeEntry(String entry);
    Set<String> getEntries();
}
