package dev.galritro.util;

import java.util.Set;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;

/** Server-API calls whose form differs between Minecraft versions. */
public final class VersionHelper {

    private VersionHelper() {}

    /** The block the player looks at within range, or null. */
    public static Block getTargetBlock(Player player, int range) {
        return player.getTargetBlock((Set<Material>) null, range);
    }

    /** The Material named in blocks.yml, or null when this server has none by that name. */
    public static Material getMaterial(String name) {
        return name == null ? null : Material.matchMaterial(name);
    }

    /** Why the named Material can't be a reward block, or null when it can. */
    public static String validateMaterial(String name) {
        if (name == null || name.trim().isEmpty()) return "no Block material set.";
        Material material = getMaterial(name);
        if (material == null) return "material '" + name + "' does not exist on this server version.";
        if (!material.isBlock()) return "material '" + name + "' is not a block.";
        return null;
    }
}
