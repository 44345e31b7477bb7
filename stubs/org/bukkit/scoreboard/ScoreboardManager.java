// Stand-in for the Paper server API (not the real server): the main scoreboard and new ones (base: standin.Servidor).
package org.bukkit.scoreboard;

public interface ScoreboardManager {
    Scoreboard getMainScoreboard();
    Scoreboard getNewScoreboard();
}
