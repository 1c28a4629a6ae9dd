package org.bukkit;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * Stand-in for the Bukkit server: its worlds, online players, plugins, commands,
 * scheduler and console. Everything that reaches the console is printed with its
 * colour codes stripped, and kept for the tests.
 */
public class Server {

    private final PrintStream out;
    private final List<String> output = Collections.synchronizedList(new ArrayList<>());
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final Map<String, World> worlds = new ConcurrentHashMap<>();
    private final Map<String, Player> players = new ConcurrentHashMap<>();
    private final Map<String, PluginCommand> commands = new ConcurrentHashMap<>();
    private final CommandSender console = new CommandSender() {
        public String getName() { return "CONSOLE"; }
        public void sendMessage(String message) { print(message); }
        public boolean hasPermission(String permission) { return true; }
    };

    public Server(PrintStream out) { this.out = out; }

    public PluginManager getPluginManager() { return pluginManager; }

    public BukkitScheduler getScheduler() { return scheduler; }

    public CommandSender getConsoleSender() { return console; }

    public World getWorld(String name) { return worlds.get(name); }

    public void addWorld(World world) { worlds.put(world.getName(), world); }

    /**
     * Exact name, in any case; Bukkit's getPlayer also matches the start of an online player's
     * name.
     */
    public Player getPlayer(String name) { return players.get(name.toLowerCase()); }

    public void addPlayer(Player player) { players.put(player.getName().toLowerCase(), player); }

    public PluginCommand getPluginCommand(String name) { return commands.get(name.toLowerCase()); }

    public void addCommand(PluginCommand command) {
        commands.put(command.getName().toLowerCase(), command);
        for (String alias : command.getAliases()) commands.put(alias.toLowerCase(), command);
    }

    /** A command dispatched by a plugin: printed, then run. */
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        print("[" + (sender == console ? "console" : sender.getName()) + " command] " + commandLine);
        return runCommand(sender, commandLine);
    }

    public boolean runCommand(CommandSender sender, String commandLine) {
        String[] words = commandLine.trim().split(" +");
        PluginCommand command = getPluginCommand(words[0]);
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        // No permission check and no usage text on false, unlike Bukkit's PluginCommand, which
        // tests the plugin.yml permission and sends the usage.
        return command.getExecutor().onCommand(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    /** Tab completion of a partial command line; a trailing space starts an empty argument. */
    public List<String> tabComplete(CommandSender sender, String partialLine) {
        String[] words = partialLine.replaceFirst("^ +", "").split(" ", -1);
        PluginCommand command = getPluginCommand(words[0]);
        if (command == null || command.getTabCompleter() == null || words.length < 2) return List.of();
        return command.getTabCompleter().onTabComplete(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    /**
     * Only printed once; Bukkit sends the message to each online player.
     */
    public int broadcastMessage(String message) {
        print("[broadcast] " + message);
        return players.size();
    }

    public Logger createLogger(String name) {
        return new Logger(name, null) {
            @Override public void log(LogRecord record) {
                print("[" + record.getLevel() + "] [" + name + "] " + record.getMessage());
            }
        };
    }

    public void print(String line) {
        String plain = line.replaceAll("(?i)" + ChatColor.COLOR_CHAR + "[0-9a-fk-or]", "");
        output.add(plain);
        out.println(plain);
    }

    /** All that reached the console so far. */
    public List<String> getOutput() { return output; }
}
