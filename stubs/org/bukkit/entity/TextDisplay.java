// Stand-in for the Paper server API (not the real server): TextDisplay.
package org.bukkit.entity;

import net.kyori.adventure.text.Component;

public interface TextDisplay extends Display {
    default Component text() { return (Component) standin.Proxies.props(this).get("Text"); }
    default void text(Component text) { standin.Proxies.props(this).put("Text", text); }
}
