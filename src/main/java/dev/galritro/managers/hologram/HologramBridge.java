package dev.galritro.managers.hologram;

import java.util.List;

import org.bukkit.Location;

/** The hologram plugin, as HologramManager uses it: holograms by name. */
public interface HologramBridge {
    boolean isAvailable();
    void create(String name, Location location, List<String> lines);
    boolean exists(String name);
    void setLines(String name, List<String> lines);
    void move(String name, Location location);
    void remove(String name);
}
