package org.bukkit;

/** Stand-in for Bukkit's ChatColor: the colour-code character, and codes written with another one. */
public final class ChatColor {

    public static final char COLOR_CHAR = '\u00A7';

    private ChatColor() {}

    public static String translateAlternateColorCodes(char altColorChar, String text) {
        char[] chars = text.toCharArray();
        for (int i = 0; i < chars.length - 1; i++) {
            if (chars[i] == altColorChar && "0123456789AaBbCcDdEeFfKkLlMmNnOoRr".indexOf(chars[i + 1]) > -1) {
                chars[i] = COLOR_CHAR;
                chars[i + 1] = Character.toLowerCase(chars[i + 1]);
            }
        }
        return new String(chars);
    }
}
