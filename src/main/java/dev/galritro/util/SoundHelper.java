/*
 * Resolves a name to a Sound constant after trimming and upper-casing it, so " ab_cd " is looked
 * up as AB_CD.
 */
package dev.galritro.util;

import org.bukkit.Sound;
import org.bukkit.entity.Player;

/** Sounds by their config.yml name, which differs between Minecraft versions. */
public final class SoundHelper {

    private SoundHelper() {}

    public static boolean isValid(String name) {
        return resolve(name) != null;
    }

    public static void play(Player player, String name, float volume, float pitch) {
        Sound sound = resolve(name);
        if (sound != null) player.playSound(player.getLocation(), sound, volume, pitch);
    }

    private static Sound resolve(String name) {
        try {
            return Sound.valueOf(name.trim().toUpperCase());
        } catch (RuntimeException e) {
            return null;
        }
    }
}
