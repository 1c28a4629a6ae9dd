/*
 * Lets callers use holograms without null checks: every call does nothing, and exists is always
 * false, so a look-up-then-update path never runs.
 */
package dev.galritro.managers.hologram;

import java.util.List;

import org.bukkit.Location;

/** No hologram plugin on the server: no holograms. */
public class NoopHologramBridge implements HologramBridge {
    /**
     * False tells callers that no hologram plugin backs this bridge.
     */
    @Override public boolean isAvailable()                                          { return false; }
    @Override public void    create(String name, Location location, List<String> l) { }
    @Override public boolean exists(String name)                                    { return false; }
    @Override public void    setLines(String name, List<String> lines)              { }
    @Override public void    move(String name, Location location)                   { }
    @Override public void    remove(String name)                                    { }
}
