/*
 * Adapts HologramBridge to DHAPI's static calls. setLines, move and remove check the name first,
 * so for an unknown name they do nothing.
 */
package dev.galritro.managers.hologram;

import eu.decentsoftware.holograms.api.DHAPI;

import java.util.List;

import org.bukkit.Location;

/** Holograms through DecentHolograms' DHAPI. */
public class DecentHologramsBridge implements HologramBridge {

    @Override
    public boolean isAvailable() { return true; }

    @Override
    public void create(String name, Location location, List<String> lines) {
        // DHAPI refuses a name that is taken: the new hologram replaces the old one
        remove(name);
        DHAPI.createHologram(name, location, lines);
    }

    @Override
    public boolean exists(String name) { return DHAPI.getHologram(name) != null; }

    @Override
    public void setLines(String name, List<String> lines) {
        // A name with no hologram is skipped, so null is never handed to DHAPI; the hologram is
        // looked up twice.
        if (exists(name)) DHAPI.setHologramLines(DHAPI.getHologram(name), lines);
    }

    @Override
    public void move(String name, Location location) {
        if (exists(name)) DHAPI.moveHologram(DHAPI.getHologram(name), location);
    }

    @Override
    public void remove(String name) {
        if (exists(name)) DHAPI.removeHologram(name);
    }
}
