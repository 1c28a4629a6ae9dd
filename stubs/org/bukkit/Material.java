package org.bukkit;

/** Stand-in for Bukkit's Material: a few blocks, and one item that is no block. */
public enum Material {
    /**
     * Other Bukkit material names give null here.
     */
    AIR, STONE, BEDROCK, DIAMOND_ORE, GOLD_ORE, DIAMOND(false);

    private final boolean block;

    Material() { this(true); }

    Material(boolean block) { this.block = block; }

    public boolean isBlock() { return block; }

    /** By name, as in blocks.yml: any case, with or without the minecraft: prefix. */
    public static Material matchMaterial(String name) {
        String key = name.trim().toUpperCase().replace("MINECRAFT:", "").replace(' ', '_');
        for (Material material : values()) {
            if (material.name().equals(key)) return material;
        }
        return null;
    }
}
