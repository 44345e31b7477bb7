// Stand-in for the Paper server API (not the real server): base of all events (dispatched by standin.Servidor.callEvent).
package org.bukkit.event;

public abstract class Event {
    public enum Result { DENY, DEFAULT, ALLOW }
    public String getEventName() { return getClass().getSimpleName(); }
}
