// Stand-in for the Paper server API (not the real server): the hit of a ray trace.
package org.bukkit.util;

import org.bukkit.block.Block;

public class RayTraceResult {
    private final Block hitBlock;

    public RayTraceResult(Block hitBlock) { this.hitBlock = hitBlock; }
    public Block getHitBlock() { return hitBlock; }
}
