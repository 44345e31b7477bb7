// Stand-in for the Paper server API (not the real server): only what FoxyTikTok calls.
package io.papermc.paper.scoreboard.numbers;

public interface NumberFormat {
}
