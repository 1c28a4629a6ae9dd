package org.bukkit;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/** Stand-in for Bukkit's static access to the running server. */
public final class Bukkit {

    private static Server server;

    private Bukkit() {}

    public static Server getServer() { return server; }

    /**
     * Unlike Bukkit, which throws when a server is already set, this stub replaces it.
     */
    public static void setServer(Server server) { Bukkit.server = server; }

    public static CommandSender getConsoleSender() { return server.getConsoleSender(); }

    public static World getWorld(String name) { return server.getWorld(name); }

    public static Player getPlayer(String name) { return server.getPlayer(name); }

    public static boolean dispatchCommand(CommandSender sender, String commandLine) {
        return server.dispatchCommand(sender, commandLine);
    }

    public static int broadcastMessage(String message) { return server.broadcastMessage(message); }
}
