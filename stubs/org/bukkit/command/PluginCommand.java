package org.bukkit.command;

import java.util.List;

/** Stand-in for Bukkit's PluginCommand: a command of plugin.yml, its aliases, executor and tab completer. */
public class PluginCommand extends Command {

    private final List<String> aliases;
    /**
     * Null until setExecutor is called, unlike Bukkit, where a PluginCommand with no executor set
     * uses its own plugin.
     */
    private CommandExecutor executor;
    private TabCompleter tabCompleter;

    public PluginCommand(String name, List<String> aliases) {
        super(name);
        this.aliases = aliases;
    }

    public List<String> getAliases() { return aliases; }
    public CommandExecutor getExecutor() { return executor; }
    public void setExecutor(CommandExecutor executor) { this.executor = executor; }
    public TabCompleter getTabCompleter() { return tabCompleter; }
    public void setTabCompleter(TabCompleter tabCompleter) { this.tabCompleter = tabCompleter; }
}
