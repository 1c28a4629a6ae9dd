/*
 * Every field is fixed except location, which setLocation replaces when a block is moved.
 * GameState indexes blocks by location on its own, so a move also needs reindexBlock there. The
 * commands list is stored as given.
 */
package dev.galritro.models;

import java.util.List;

import org.bukkit.Location;
import org.bukkit.Material;

/**
 * A reward block from blocks.yml: where it stands, what it is made of, how many
 * breaks complete it, its cooldown and the commands run for the top player.
 */
public class BlockReward {

    private final String id;
    private final String name;
    private final int cooldown;
    private final Material material;
    /**
     * The break count at which BlockBreakListener hands out rewards; for example, a total of 50
     * against 50 completes the block.
     */
    private final int blockBreak;
    private final boolean hologramEnabled;
    /**
     * Not final, unlike the other fields, because setLocation replaces it.
     */
    private Location location;
    private final List<String> commands;

    public BlockReward(String id, String name, int cooldown, Material material, int blockBreak,
                       boolean hologramEnabled, Location location, List<String> commands) {
        this.id              = id;
        this.name            = name;
        this.cooldown        = cooldown;
        this.material        = material;
        this.blockBreak      = blockBreak;
        this.hologramEnabled = hologramEnabled;
        this.location        = location;
        this.commands        = commands;
    }

    public String       getId()                        { return id; }
    public String       getName()                      { return name; }
    public int          getCooldown()                  { return cooldown; }
    public Material     getMaterial()                  { return material; }
    public int          getBlockBreak()                { return blockBreak; }
    public boolean      isHologramEnabled()            { return hologramEnabled; }
    public Location     getLocation()                  { return location; }
    public void         setLocation(Location location) { this.location = location; }
    public List<String> getCommands()                  { return commands; }
}
