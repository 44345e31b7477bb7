// Stand-in for the Paper server API (not the real server): a hanging entity is about to be broken by an entity.
package org.bukkit.event.hanging;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Hanging;

public class HangingBreakByEntityEvent extends HangingBreakEvent {
    private final Entity remover;
    public HangingBreakByEntityEvent(Hanging hanging, Entity remover, RemoveCause cause) { super(hanging, cause); this.remover = remover; }
    public Entity getRemover() { return remover; }
}
