// Stand-in for the Paper server API (not the real server): marks the event class that owns its listeners (dispatch is in standin.Servidor).
package org.bukkit.event;

public class HandlerList {
    public HandlerList() { }
}
