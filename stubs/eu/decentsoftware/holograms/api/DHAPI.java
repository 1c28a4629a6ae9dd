/*
 * Holograms here are only entries in one static map, shared across servers in the JVM; nothing is
 * spawned in any world.
 */
package eu.decentsoftware.holograms.api;

import eu.decentsoftware.holograms.api.holograms.Hologram;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;

/** Stand-in for DecentHolograms' API: holograms kept by name, with their location and lines. */
public final class DHAPI {

    private static final Map<String, Hologram> HOLOGRAMS = new ConcurrentHashMap<>();

    private DHAPI() {}

    public static Hologram createHologram(String name, Location location, List<String> lines) {
        if (HOLOGRAMS.containsKey(name)) throw new IllegalArgumentException("Hologram with name '" + name + "' already exists!");
        Hologram hologram = new Hologram(location, lines);
        HOLOGRAMS.put(name, hologram);
        return hologram;
    }

    public static Hologram getHologram(String name) { return HOLOGRAMS.get(name); }

    public static void setHologramLines(Hologram hologram, List<String> lines) { hologram.setLines(lines); }

    public static void moveHologram(Hologram hologram, Location location) { hologram.setLocation(location); }

    public static void removeHologram(String name) { HOLOGRAMS.remove(name); }

    /** For the stand-in server: every hologram, by name. */
    public static Map<String, Hologram> holograms() { return HOLOGRAMS; }
}
