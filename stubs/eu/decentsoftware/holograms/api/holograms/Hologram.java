/*
 * Only holds a location and lines; nothing is shown to players.
 */
package eu.decentsoftware.holograms.api.holograms;

import java.util.List;

import org.bukkit.Location;

/** Stand-in for a DecentHolograms hologram: a location and lines of text. */
public class Hologram {

    private Location location;
    private List<String> lines;

    public Hologram(Location location, List<String> lines) {
        this.location = location.clone();
        this.lines = List.copyOf(lines);
    }

    public Location getLocation() { return location; }
    public void setLocation(Location location) { this.location = location.clone(); }
    public List<String> getLines() { return lines; }
    public void setLines(List<String> lines) { this.lines = List.copyOf(lines); }
}
