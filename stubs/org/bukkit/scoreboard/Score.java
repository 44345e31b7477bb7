// Stand-in for the Paper server API (not the real server): one entry's score in an objective (base: standin.Servidor.Puntos).
package org.bukkit.scoreboard;

import net.kyori.adventure.text.Component;

public interface Score {
    String getEntry();
    int getScore();
    void setScore(int score);
    Component customName();
    void customName(Component name);
}
