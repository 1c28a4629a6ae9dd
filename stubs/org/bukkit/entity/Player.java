package org.bukkit.entity;

import java.util.Set;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.Sound;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;

/**
 * Stand-in for a Bukkit player: a name, all permissions when op and none otherwise,
 * a location, and the block it looks at. What reaches it is printed on the console.
 */
public class Player implements CommandSender {

    private final Server server;
    private final String name;
    private boolean op;
    private Location location;
    private Location target;

    public Player(Server server, String name, Location location) {
        this.server = server;
        this.name = name;
        this.location = location;
    }

    public String getName() { return name; }

    public boolean isOnline() { return server.getPlayer(name) == this; }

    public void setOp(boolean op) { this.op = op; }

    public boolean hasPermission(String permission) { return op; }

    public void sendMessage(String message) { server.print("[to " + name + "] " + message); }

    public Location getLocation() { return location; }

    public boolean teleport(Location location) {
        this.location = location;
        server.print("[" + name + " teleported to " + location.getWorld().getName() + " "
                + location.getBlockX() + " " + location.getBlockY() + " " + location.getBlockZ() + "]");
        return true;
    }

    public void playSound(Location location, Sound sound, float volume, float pitch) {
        server.print("[sound to " + name + "] " + sound.name());
    }

    public void setTarget(Location target) { this.target = target; }

    /** The block looked at, or null when the player looks at nothing. */
    public Block getTargetBlock(Set<Material> transparent, int maxDistance) {
        return target == null ? null : target.getBlock();
    }
}
