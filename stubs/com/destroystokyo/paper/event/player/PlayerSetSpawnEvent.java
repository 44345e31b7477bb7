// Stand-in for the Paper server API (not the real server): only what FoxyTikTok calls.
package com.destroystokyo.paper.event.player;

public class PlayerSetSpawnEvent {
}
