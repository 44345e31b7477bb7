// Stand-in for the Paper server API (not the real server): a game rule key with its default value.
package org.bukkit;

public final class GameRule<T> {
    private final String name;
    private final Class<T> type;
    private final T defaultValue;

    public GameRule(String name, Class<T> type, T defaultValue) { this.name = name; this.type = type; this.defaultValue = defaultValue; }
    public String getName() { return name; }
    public Class<T> getType() { return type; }
    public T getDefaultValue() { return defaultValue; }
}
