package org.bukkit;

/** Stand-in for Bukkit's Sound: the sound that config.yml names. */
public enum Sound {
    ENTITY_PLAYER_LEVELUP
}
