// Stand-in for the Paper server API (not the real server): a player dies.
package org.bukkit.event.entity;

import java.util.List;
import net.kyori.adventure.text.Component;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class PlayerDeathEvent extends EntityDeathEvent {
    private Component deathMessage;
    /**
     * Both flags start false here whatever the world's keepInventory game rule is; Paper presets
     * them from that rule before firing the event.
     */
    private boolean keepInventory, keepLevel;
    public PlayerDeathEvent(Player player, List<ItemStack> drops, int droppedExp, Component deathMessage) { super(player, drops, droppedExp); this.deathMessage = deathMessage; }
    @Override public Player getEntity() { return (Player) entity; }
    public Component deathMessage() { return deathMessage; }
    public void deathMessage(Component deathMessage) { this.deathMessage = deathMessage; }
    public boolean getKeepInventory() { return keepInventory; }
    public void setKeepInventory(boolean keep) { keepInventory = keep; }
    public boolean getKeepLevel() { return keepLevel; }
    public void setKeepLevel(boolean keep) { keepLevel = keep; }
}
