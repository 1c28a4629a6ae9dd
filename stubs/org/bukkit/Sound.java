package org.bukkit;

/** Stand-in for Bukkit's Sound: a few sounds by name. */
public enum Sound {
    ENTITY_PLAYER_LEVELUP, ENTITY_FIREWORK_ROCKET_BLAST, ENTITY_EXPERIENCE_ORB_PICKUP
}
