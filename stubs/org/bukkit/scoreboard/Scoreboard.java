// Stand-in for the Paper server API (not the real server): objectives, scores and teams (base: standin.Servidor.Tablero).
package org.bukkit.scoreboard;

import net.kyori.adventure.text.Component;

public interface Scoreboard {
    Objective registerNewObjective(String name, Criteria criteria, Component displayName);
    Objective getObjective(String name);
    void resetScores(String entry);
    Team registerNewTeam(String name);
    Team getTeam(String name);
}
