package org.bukkit;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.block.Block;

/** Stand-in for a Bukkit world: flat, STONE below y 64 and AIR above, and the Material set on each block. */
public class World {

    private final String name;
    private final Map<String, Material> blocks = new ConcurrentHashMap<>();

    public World(String name) { this.name = name; }

    public String getName() { return name; }

    public Block getBlockAt(int x, int y, int z) { return new Block(this, x, y, z); }

    public Material getType(int x, int y, int z) {
        return blocks.getOrDefault(x + "," + y + "," + z, y < 64 ? Material.STONE : Material.AIR);
    }

    public void setType(int x, int y, int z, Material type) { blocks.put(x + "," + y + "," + z, type); }
}
