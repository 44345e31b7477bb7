// Stand-in for the Paper server API (not the real server): a command (name, description, usage).
package org.bukkit.command;

public abstract class Command {
    private final String name;
    private String description = "", usage = "";

    protected Command(String name) { this.name = name; }
    public String getName() { return name; }
    public String getDescription() { return description; }
    public Command setDescription(String d) { description = d == null ? "" : d; return this; }
    public String getUsage() { return usage; }
    public Command setUsage(String u) { usage = u == null ? "" : u; return this; }
    @Override public String toString() { return getClass().getSimpleName() + "(" + name + ")"; }
}
