/*
 * Keeps the same three data sets in one data.yml in the plugin's data folder, held in memory as a
 * single FileConfiguration. initialize must run first: it creates the file if needed and loads it.
 * Loads read only that in-memory copy, never the disk. Each save clears its own top-level section,
 * rebuilds it from the given map, then writes the whole file, so it also writes the other
 * sections' current in-memory values.
 */
package dev.galritro.database;

import dev.galritro.LotusBBR;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

public class YAMLProvider implements DatabaseProvider {
    
    private final LotusBBR plugin;
    /**
     * Shared by all loads and saves; replaced as a whole by initialize and optimize.
     */
    private FileConfiguration dataConfig;
    private File dataFile;
    
    public YAMLProvider(LotusBBR plugin) {
        this.plugin = plugin;
    }
    
    @Override
    public void initialize() throws Exception {
        dataFile = new File(plugin.getDataFolder(), "data.yml");
        if (!dataFile.exists()) {
            // A newly created file is empty and loads with no sections, so each load then adds
            // nothing.
            dataFile.createNewFile();
        }
        // Un archivo ilegible no se carga vacío: se guardaría encima
        YamlConfiguration config = new YamlConfiguration();
        config.load(dataFile);
        // Assigned only after load succeeds, so a failed load leaves dataConfig unset.
        dataConfig = config;
        
        if (plugin.isDebugMode()) {
            plugin.getLogger().info("YAML Provider inicializado");
        }
    }
    
    @Override
    public void loadPlayerProgress(Map<String, Map<String, Integer>> playerProgress) throws Exception {
        if (dataConfig.contains("PlayerProgress")) {
            // getKeys(false) returns only direct children, so each key here is one block id.
            for (String blockId : dataConfig.getConfigurationSection("PlayerProgress").getKeys(false)) {
                Map<String, Integer> blockProgress = new ConcurrentHashMap<>();
                for (String player : dataConfig.getConfigurationSection("PlayerProgress." + blockId).getKeys(false)) {
                    // Values sit at PlayerProgress.blockId.player; getInt yields 0 for a value
                    // that is not a number.
                    blockProgress.put(player, dataConfig.getInt("PlayerProgress." + blockId + "." + player));
                }
                // A block id already in the map gets a new inner map; the two are not merged.
                playerProgress.put(blockId, blockProgress);
            }
        }
    }
    
    @Override
    public void savePlayerProgress(Map<String, Map<String, Integer>> playerProgress) throws Exception {
        // Setting the section to null removes it, so blocks and players absent from the map do not
        // survive the save.
        dataConfig.set("PlayerProgress", null); // Limpiar
        
        for (String blockId : playerProgress.keySet()) {
            for (String player : playerProgress.get(blockId).keySet()) {
                // Segments are joined with dots: block b1, player p1 and value 3 become the path
                // PlayerProgress.b1.p1 holding 3; a dot inside an id adds another nesting level.
                dataConfig.set("PlayerProgress." + blockId + "." + player,
                             playerProgress.get(blockId).get(player));
            }
        }
        
        saveConfigSafely();
    }
    
    @Override
    public void loadBlockCooldowns(Map<String, Long> blockCooldowns) throws Exception {
        if (dataConfig.contains("Cooldowns")) {
            for (String blockId : dataConfig.getConfigurationSection("Cooldowns").getKeys(false)) {
                // getLong yields 0 for a value that is not a number.
                blockCooldowns.put(blockId, dataConfig.getLong("Cooldowns." + blockId));
            }
        }
    }
    
    @Override
    public void saveBlockCooldowns(Map<String, Long> blockCooldowns) throws Exception {
        // Clears the section first, as savePlayerProgress does, so removed cooldowns disappear.
        dataConfig.set("Cooldowns", null);
        for (String blockId : blockCooldowns.keySet()) {
            dataConfig.set("Cooldowns." + blockId, blockCooldowns.get(blockId));
        }
        saveConfigSafely();
    }
    
    @Override
    public void loadPlayerLastActivity(Map<String, Map<String, Long>> playerLastActivity) throws Exception {
        if (dataConfig.contains("PlayerLastActivity")) {
            for (String blockId : dataConfig.getConfigurationSection("PlayerLastActivity").getKeys(false)) {
                Map<String, Long> blockActivity = new ConcurrentHashMap<>();
                for (String player : dataConfig.getConfigurationSection("PlayerLastActivity." + blockId).getKeys(false)) {
                    blockActivity.put(player, dataConfig.getLong("PlayerLastActivity." + blockId + "." + player));
                }
                playerLastActivity.put(blockId, blockActivity);
            }
        }
    }
    
    @Override
    public void savePlayerLastActivity(Map<String, Map<String, Long>> playerLastActivity) throws Exception {
        // Same clear-then-rebuild as savePlayerProgress, with long values.
        dataConfig.set("PlayerLastActivity", null);
        for (String blockId : playerLastActivity.keySet()) {
            for (String player : playerLastActivity.get(blockId).keySet()) {
                dataConfig.set("PlayerLastActivity." + blockId + "." + player,
                             playerLastActivity.get(blockId).get(player));
            }
        }
        saveConfigSafely();
    }
    
    @Override
    public boolean createBackup() throws Exception {
        plugin.getLogger().info("Backup manual no disponible para YAML. Use el sistema de su servidor.");
        // Returns false so callers can tell that no backup file was made.
        return false;
    }
    
    @Override
    public void optimize() throws Exception {
        // Recargar archivo desde disco
        dataConfig = YamlConfiguration.loadConfiguration(dataFile);
    }
    
    @Override
    public void close() throws Exception {
        // YAML no necesita cerrar conexiones
    }
    
    @Override
    public Map<String, Object> getInfo() {
        Map<String, Object> info = new ConcurrentHashMap<>();
        info.put("type", "YAML");
        info.put("file", dataFile.getAbsolutePath());
        // length is 0 when the file does not exist.
        info.put("size", dataFile.length());
        info.put("exists", dataFile.exists());
        return info;
    }
    
    @Override
    public String getType() {
        return "YAML";
    }
    
    private void saveConfigSafely() throws IOException {
        try {
            dataConfig.save(dataFile);
        } catch (IOException e) {
            // Logs and then rethrows, so the calling save method still fails.
            plugin.getLogger().severe("Error guardando archivo YAML: " + e.getMessage());
            throw e;
        }
    }
}
