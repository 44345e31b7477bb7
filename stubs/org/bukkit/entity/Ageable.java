// Stand-in for the Paper server API (not the real server): a mob that can be a baby.
package org.bukkit.entity;

public interface Ageable extends Mob {
    default void setBaby() { standin.Proxies.props(this).put("Adult", false); }
    default void setAdult() { standin.Proxies.props(this).put("Adult", true); }
    default boolean isAdult() { return !Boolean.FALSE.equals(standin.Proxies.props(this).get("Adult")); }
}
