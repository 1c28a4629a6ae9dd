package standin;

import eu.decentsoftware.holograms.api.DHAPI;
import eu.decentsoftware.holograms.api.holograms.Hologram;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The host's part of the stand-in server (not Minecraft): a folder with the world
 * "world", the plugin that plugin.yml names loaded and enabled as a server does,
 * DecentHolograms' API present, and console lines:
 * a command line, join NAME, op NAME, as NAME command, look NAME X Y Z,
 * break NAME X Y Z, tab NAME partial-command, block X Y Z, holograms, stop.
 * main() runs it in server/, ticking 20 times a second and reading standard input;
 * tests call run() and tick() themselves.
 */
public class StandInServer {

    public final Server server;
    private final World world = new World("world");
    private final File folder;
    private JavaPlugin plugin;

    public StandInServer(File folder, PrintStream out) {
        this.folder = folder;
        this.server = new Server(out);
        Bukkit.setServer(server);
        server.addWorld(world);
        DHAPI.holograms().clear();
        server.getPluginManager().addPlugin(() -> new PluginDescriptionFile("DecentHolograms", "stand-in", "eu.decentsoftware.holograms.api.DHAPI"));
    }

    /** Loads the plugin that plugin.yml names, registers its commands, and enables it. */
    @SuppressWarnings("unchecked")
    public JavaPlugin start() throws Exception {
        PluginDescriptionFile description;
        try (InputStream in = StandInServer.class.getClassLoader().getResourceAsStream("plugin.yml")) {
            description = new PluginDescriptionFile(in);
        }
        // The plugin's main class is loaded by the host's own class loader, where Bukkit gives
        // each plugin jar a class loader of its own.
        plugin = (JavaPlugin) Class.forName(description.getMain()).getDeclaredConstructor().newInstance();
        plugin.init(server, description, new File(folder, "plugins/" + description.getName()));
        description.getCommands().forEach((name, properties) ->
                server.addCommand(new PluginCommand(name, (List<String>) properties.getOrDefault("aliases", List.of()))));
        server.getPluginManager().enablePlugin(plugin);
        return plugin;
    }

    public void stop() { server.getPluginManager().disablePlugin(plugin); }

    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) server.getScheduler().tick();
    }

    /** Runs one console line; false for stop. */
    public boolean run(String line) {
        String[] words = line.trim().split(" +");
        switch (words[0]) {
            case "" -> { }
            case "stop" -> { return false; }
            case "join" -> {
                server.addPlayer(new Player(server, words[1], new Location(world, 0, 64, 0)));
                server.print(words[1] + " joined the game");
            }
            case "op" -> player(words[1]).setOp(true);
            case "as" -> server.runCommand(player(words[1]), rest(line, 2));
            case "look" -> player(words[1]).setTarget(location(words, 2));
            case "break" -> {
                BlockBreakEvent event = new BlockBreakEvent(location(words, 2).getBlock(), player(words[1]));
                server.getPluginManager().callEvent(event);
                // An uncancelled break only turns the block to AIR, with no item drops, unlike a
                // Minecraft server breaking a block for a survival player.
                if (!event.isCancelled()) event.getBlock().setType(Material.AIR);
            }
            case "tab" -> server.print(String.join(" ", server.tabComplete(player(words[1]), rest(line, 2))));
            case "block" -> server.print(location(words, 1).getBlock().getType().name());
            case "holograms" -> {
                for (Map.Entry<String, Hologram> entry : DHAPI.holograms().entrySet()) {
                    server.print(entry.getKey() + " at " + entry.getValue().getLocation() + ": "
                            + String.join(" | ", entry.getValue().getLines()));
                }
            }
            default -> server.runCommand(server.getConsoleSender(), line);
        }
        return true;
    }

    private Player player(String name) {
        Player player = server.getPlayer(name);
        if (player == null) throw new IllegalArgumentException("No player " + name + " online (join " + name + ")");
        return player;
    }

    private Location location(String[] words, int from) {
        return new Location(world, Integer.parseInt(words[from]), Integer.parseInt(words[from + 1]), Integer.parseInt(words[from + 2]));
    }

    /** The line without its first words. */
    private static String rest(String line, int words) {
        String[] parts = line.replaceFirst("^ +", "").split(" +", words + 1);
        return parts.length > words ? parts[words] : "";
    }

    public static void main(String[] args) throws Exception {
        StandInServer host = new StandInServer(new File("server"), System.out);
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = in.readLine()) != null; ) lines.add(line);
            } catch (Exception ignored) {
            }
            lines.add("stop");
        }, "Console reader");
        reader.setDaemon(true);
        host.start();
        reader.start();
        for (boolean running = true; running; ) {
            long next = System.currentTimeMillis() + 50;
            for (String line; running && (line = lines.poll()) != null; ) {
                try {
                    running = host.run(line);
                } catch (RuntimeException e) {
                    host.server.print(e.getMessage() == null ? e.toString() : e.getMessage());
                }
            }
            if (running) host.tick(1);
            Thread.sleep(Math.max(0, next - System.currentTimeMillis()));
        }
        host.stop();
        System.exit(0);
    }
}
