package dev.galritro.util;

import org.bukkit.ChatColor;

/** Colours text written with '&' colour codes. */
public final class ColorUtil {

    private ColorUtil() {}

    public static String colorize(String text) {
        return text == null ? "" : ChatColor.translateAlternateColorCodes('&', text);
    }
}
