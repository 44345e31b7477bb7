// Stand-in for the Paper server API (not the real server): a player (behaviour in standin.Jugador).
package org.bukkit.entity;

import com.destroystokyo.paper.profile.PlayerProfile;
import java.util.UUID;
import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.resource.ResourcePackRequest;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.title.Title;
import org.bukkit.Location;
import org.bukkit.scoreboard.Scoreboard;

/**
 * Lists only part of Paper's Player methods, none with a body here.
 */
public interface Player extends HumanEntity {
    boolean isOnline();
    void sendMessage(String message);
    void sendMessage(Component message);
    void sendActionBar(Component message);
    void showTitle(Title title);
    void playSound(Location location, org.bukkit.Sound sound, float volume, float pitch);
    void showBossBar(BossBar bar);
    void hideBossBar(BossBar bar);
    void sendResourcePacks(ResourcePackRequest request);
    void removeResourcePacks(UUID id, UUID... others);
    boolean performCommand(String command);
    boolean isOp();
    void setOp(boolean op);
    boolean hasPermission(String name);
    int getFoodLevel();
    void setFoodLevel(int level);
    void setSaturation(float saturation);
    float getExp();
    void setExp(float exp);
    int getLevel();
    void setLevel(int level);
    boolean getAllowFlight();
    void setAllowFlight(boolean flight);
    boolean isFlying();
    void setFlying(boolean value);
    Location getRespawnLocation();
    Location getRespawnLocation(boolean loadLocationAndValidate);
    void setRespawnLocation(Location location);
    void setRespawnLocation(Location location, boolean force);
    Scoreboard getScoreboard();
    void setScoreboard(Scoreboard scoreboard);
    PlayerProfile getPlayerProfile();
    void saveData();
}
