// Stand-in for the Paper server API (not the real server): a player clicks air or a block, or steps on a plate (PHYSICAL). Cancelled = the clicked block is not used.
package org.bukkit.event.player;

import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event.Result;
import org.bukkit.event.HandlerList;
import org.bukkit.event.block.Action;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

public class PlayerInteractEvent extends PlayerEvent implements Cancellable {
    static final HandlerList H = new HandlerList(); public static HandlerList getHandlerList() { return H; }
    private final Action action;
    private final ItemStack item;
    private final Block clicked;
    private final EquipmentSlot hand;
    private Result useBlock, useItem = Result.DEFAULT;
    public PlayerInteractEvent(Player who, Action action, ItemStack item, Block clickedBlock, BlockFace clickedFace) { this(who, action, item, clickedBlock, clickedFace, EquipmentSlot.HAND); }
    /**
     * The clickedFace argument is dropped in this stub; Paper keeps it and returns it from
     * getBlockFace(), and this stub has no such getter.
     */
    public PlayerInteractEvent(Player who, Action action, ItemStack item, Block clickedBlock, BlockFace clickedFace, EquipmentSlot hand) {
        super(who); this.action = action; this.item = item; clicked = clickedBlock; this.hand = hand;
        useBlock = clickedBlock == null ? Result.DENY : Result.ALLOW;
    }
    public Action getAction() { return action; }
    public ItemStack getItem() { return item; }
    public Block getClickedBlock() { return clicked; }
    public EquipmentSlot getHand() { return hand; }
    public Result useInteractedBlock() { return useBlock; }
    public void setUseInteractedBlock(Result r) { useBlock = r; }
    public Result useItemInHand() { return useItem; }
    public void setUseItemInHand(Result r) { useItem = r; }
    @Override public boolean isCancelled() { return useBlock == Result.DENY; }
    @Override public void setCancelled(boolean cancel) {
        useBlock = cancel ? Result.DENY : useBlock == Result.DENY ? Result.DEFAULT : useBlock;
        useItem = cancel ? Result.DENY : useItem == Result.DENY ? Result.DEFAULT : useItem;
    }
}
