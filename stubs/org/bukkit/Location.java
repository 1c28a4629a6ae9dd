package org.bukkit;

import org.bukkit.block.Block;

/** Stand-in for Bukkit's Location: a point in a world. */
public class Location implements Cloneable {

    private final World world;
    /**
     * Unlike Bukkit's Location, no yaw or pitch is kept, so clones and teleports carry no facing.
     */
    private double x, y, z;

    public Location(World world, double x, double y, double z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public World getWorld() { return world; }
    public int getBlockX() { return (int) Math.floor(x); }
    public int getBlockY() { return (int) Math.floor(y); }
    public int getBlockZ() { return (int) Math.floor(z); }

    public Block getBlock() { return world.getBlockAt(getBlockX(), getBlockY(), getBlockZ()); }

    public Location add(double dx, double dy, double dz) {
        x += dx;
        y += dy;
        z += dz;
        return this;
    }

    @Override
    public Location clone() { return new Location(world, x, y, z); }

    @Override
    public String toString() { return world.getName() + " " + x + " " + y + " " + z; }
}
