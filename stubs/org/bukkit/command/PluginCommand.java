// Stand-in for the Paper server API (not the real server): a plugin.yml command with its executor and tab completer (run by standin.Servidor.dispatch).
package org.bukkit.command;

import org.bukkit.plugin.Plugin;

public final class PluginCommand extends Command {
    private final Plugin owner;
    private CommandExecutor executor;
    private TabCompleter completer;

    public PluginCommand(String name, Plugin owner) { super(name); this.owner = owner; }
    public Plugin getPlugin() { return owner; }
    /** The executor set, else the owning plug-in. */
    public CommandExecutor getExecutor() { return executor != null ? executor : owner; }
    public void setExecutor(CommandExecutor executor) { this.executor = executor; }
    public TabCompleter getTabCompleter() { return completer; }
    public void setTabCompleter(TabCompleter completer) { this.completer = completer; }
}
