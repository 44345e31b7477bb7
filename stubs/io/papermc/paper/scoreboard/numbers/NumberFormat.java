// Stand-in for the Paper server API (not the real server): how scoreboard numbers are shown.
package io.papermc.paper.scoreboard.numbers;

public interface NumberFormat {
    static NumberFormat blank() { return new NumberFormat() { @Override public String toString() { return "blank"; } }; }
}
