// Stand-in for the Paper server API (not the real server): a player breaks a block; whoever fires it reads isDropItems()/getExpToDrop() back.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

public class BlockBreakEvent extends BlockEvent implements Cancellable {
    static final HandlerList H = new HandlerList(); public static HandlerList getHandlerList() { return H; }
    private final Player player;
    private boolean dropItems = true;
    private int exp;
    public BlockBreakEvent(Block block, Player player) { super(block); this.player = player; }
    public Player getPlayer() { return player; }
    public boolean isDropItems() { return dropItems; }
    public void setDropItems(boolean drop) { dropItems = drop; }
    public int getExpToDrop() { return exp; }
    public void setExpToDrop(int exp) { this.exp = exp; }
}
