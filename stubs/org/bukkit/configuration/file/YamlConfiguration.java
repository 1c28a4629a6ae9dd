package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.error.YAMLException;

/** Stand-in for Bukkit's YamlConfiguration, over SnakeYAML. */
public class YamlConfiguration extends FileConfiguration {

    /** The file's YAML; an absent or unreadable file gives an empty configuration. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        if (!file.exists()) return config;
        try {
            config.load(file);
        } catch (IOException e) {
            // The failure goes to standard error, where Bukkit logs it through its logger.
            System.err.println("Cannot load " + file + ": " + e.getMessage());
        }
        return config;
    }

    /** Reads the file's YAML; a file that cannot be read or parsed throws. */
    public void load(File file) throws IOException {
        // Unparsable YAML throws IOException here, where Bukkit throws
        // InvalidConfigurationException, and a top level that is not a map is ignored rather than
        // rejected.
        try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            if (new Yaml().load(reader) instanceof Map<?, ?> map) values.putAll(withTextKeys(map));
        } catch (YAMLException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    private static Map<String, Object> withTextKeys(Map<?, ?> map) {
        Map<String, Object> copy = new LinkedHashMap<>();
        map.forEach((key, value) -> copy.put(String.valueOf(key), value instanceof Map<?, ?> child ? withTextKeys(child) : value));
        return copy;
    }

    @Override
    public void save(File file) throws IOException {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        file.getAbsoluteFile().getParentFile().mkdirs();
        Files.writeString(file.toPath(), new Yaml(options).dump(values), StandardCharsets.UTF_8);
    }
}
