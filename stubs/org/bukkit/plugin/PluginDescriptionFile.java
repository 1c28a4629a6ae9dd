package org.bukkit.plugin;

import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

/** Stand-in for Bukkit's PluginDescriptionFile: what plugin.yml says of a plugin. */
public class PluginDescriptionFile {

    private final Map<String, Object> yaml;

    public PluginDescriptionFile(InputStream pluginYml) { this.yaml = new Yaml().load(pluginYml); }

    public PluginDescriptionFile(String name, String version, String mainClass) {
        this.yaml = new LinkedHashMap<>(Map.of("name", name, "version", version, "main", mainClass));
    }

    /**
     * A missing key reads as "null" here; Bukkit rejects a plugin.yml that lacks name, version or
     * main.
     */
    public String getName() { return String.valueOf(yaml.get("name")); }

    public String getVersion() { return String.valueOf(yaml.get("version")); }

    public String getMain() { return String.valueOf(yaml.get("main")); }

    @SuppressWarnings("unchecked")
    public Map<String, Map<String, Object>> getCommands() {
        return (Map<String, Map<String, Object>>) yaml.getOrDefault("commands", Map.of());
    }
}
