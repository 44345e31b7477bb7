// Stand-in for the Paper server API (not the real server): only what FoxyTikTok calls.
package org.bukkit.entity;

public interface Bee {
}
