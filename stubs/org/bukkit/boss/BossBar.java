// Stand-in for the Paper server API (not the real server): a Bukkit boss bar shown to players (base: standin.Servidor.Barra).
package org.bukkit.boss;

import java.util.List;
import org.bukkit.entity.Player;

public interface BossBar {
    String getTitle();
    void setTitle(String title);
    BarColor getColor();
    void setColor(BarColor color);
    double getProgress();
    void setProgress(double progress);
    boolean isVisible();
    void setVisible(boolean visible);
    void addPlayer(Player player);
    void removeAll();
    List<Player> getPlayers();
}
