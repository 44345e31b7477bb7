// Stand-in for the Paper server API (not the real server): a scoreboard objective and its scores (base: standin.Servidor.Objetivo).
package org.bukkit.scoreboard;

import io.papermc.paper.scoreboard.numbers.NumberFormat;
import net.kyori.adventure.text.Component;

public interface Objective {
    String getName();
    Component displayName();
    void setDisplaySlot(DisplaySlot slot);
    DisplaySlot getDisplaySlot();
    void numberFormat(NumberFormat format);
    Score getScore(String entry);
}
