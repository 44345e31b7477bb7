// Stand-in for the Paper server API (not the real server): order in which listeners get an event (LOWEST first).
package org.bukkit.event;

public enum EventPriority { LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR }
