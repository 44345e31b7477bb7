// Stand-in for the Paper server API (not the real server): a player places a block.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

public class BlockPlaceEvent extends BlockEvent implements Cancellable {
    static final HandlerList H = new HandlerList(); public static HandlerList getHandlerList() { return H; }
    private final ItemStack item;
    private final Player player;
    private final EquipmentSlot hand;
    /**
     * replacedBlockState, placedAgainst and canBuild are dropped, so Paper's getBlockAgainst,
     * getBlockReplacedState and canBuild are missing here.
     */
    public BlockPlaceEvent(Block placedBlock, BlockState replacedBlockState, Block placedAgainst, ItemStack itemInHand, Player thePlayer, boolean canBuild, EquipmentSlot hand) {
        super(placedBlock); item = itemInHand; player = thePlayer; this.hand = hand;
    }
    public Player getPlayer() { return player; }
    public Block getBlockPlaced() { return block; }
    public ItemStack getItemInHand() { return item; }
    public EquipmentSlot getHand() { return hand; }
}
