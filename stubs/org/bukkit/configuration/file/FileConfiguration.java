package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;

import org.bukkit.configuration.ConfigurationSection;

/** Stand-in for Bukkit's FileConfiguration: a configuration saved to a file, with defaults. */
public abstract class FileConfiguration extends ConfigurationSection {

    protected FileConfiguration() { super(new LinkedHashMap<>()); }

    public void addDefault(String path, Object value) {
        if (defaults == null) defaults = new ConfigurationSection(new LinkedHashMap<>());
        defaults.set(path, value);
    }

    public abstract void save(File file) throws IOException;
}
