/*
 * Reads config.yml and blocks.yml from the plugin data folder and gives typed access to both. Each
 * file is copied from the bundled template the first time it is missing. loadConfig or
 * reloadConfig must run before any getter, because both YAML objects are null until then. Block
 * rewards live under the BlockRewards section of blocks.yml, keyed by block id.
 * updateBlockLocation is the only method here that writes, and it saves blocks.yml straight away.
 */
package dev.galritro.config;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.bukkit.Location;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public class ConfigManager {
    
    private final JavaPlugin plugin;
    private FileConfiguration config;
    private FileConfiguration blocksConfig;
    /**
     * Set by loadBlocksFile and reused by saveBlocksFile, so saves go to the same file that was
     * loaded.
     */
    private File blocksFile;
    
    public ConfigManager(JavaPlugin plugin) {
        this.plugin = plugin;
    }
    
    public void loadConfig() {
        // Guardar config.yml si no existe
        File configFile = new File(plugin.getDataFolder(), "config.yml");
        if (!configFile.exists()) {
            plugin.saveDefaultConfig();
            plugin.getLogger().info("config.yml created from template.");
        }
        
        // Re-reads config.yml from disk so the cached object matches the file, whether it was just
        // created or already existed.
        plugin.reloadConfig();
        config = plugin.getConfig();
        
        // Agregar defaults para configuraciones críticas
        config.addDefault("General.inactive-reset", 600);
        // These defaults are registered in memory only; nothing here writes them back to
        // config.yml.
        config.addDefault("Holograms.height", 4.5);
        
        // Cargar archivo blocks.yml
        loadBlocksFile();
    }
    
    private void loadBlocksFile() {
        // Crear archivo blocks.yml si no existe
        blocksFile = new File(plugin.getDataFolder(), "blocks.yml");
        if (!blocksFile.exists()) {
            // Copiar la plantilla blocks.yml incluida en el plugin
            plugin.saveResource("blocks.yml", false);
            plugin.getLogger().info("blocks.yml created from template.");
        }
        
        // Cargar blocks.yml
        blocksConfig = YamlConfiguration.loadConfiguration(blocksFile);
    }
    
    public void reloadConfig() {
        // Recargar config.yml
        plugin.reloadConfig();
        // Both YAML objects are replaced. Edits made through updateBlockLocation are already on
        // disk, so reloading does not lose them.
        config = plugin.getConfig();
        
        // Recargar blocks.yml
        loadBlocksFile();
        
        plugin.getLogger().info("Configuration reloaded.");
    }
    
    public FileConfiguration getConfig() {
        return config;
    }
    
    public int getInactiveReset() {
        // Clave nueva con la antigua como respaldo
        int value = config.getInt("General.inactive-reset", config.getInt("General.timeblockresetuser", 600));
        return value > 0 ? value : -1; // -1 = deshabilitado
    }
    
    public double getHologramHeight() {
        return config.getDouble("Holograms.height", 4.5);
    }
    
    public List<String> getHologramLines() {
        return config.getStringList("Holograms.hologram");
    }
    
    // Métodos para acceder a blocks.yml
    public boolean hasBlockRewards() {
        return blocksConfig.contains("BlockRewards");
    }
    
    public Set<String> getBlockRewardIds() {
        if (!hasBlockRewards()) return new HashSet<>();
        // getKeys(false) returns only the direct children. For example, BlockRewards with entries
        // gold and iron gives {gold, iron}.
        return blocksConfig.getConfigurationSection("BlockRewards").getKeys(false);
    }
    
    public String getBlockRewardProperty(String blockId, String property) {
        // The path is built by concatenation, so blockId gold and property World read
        // BlockRewards.gold.World. An id containing a dot addresses a deeper node. A missing key
        // gives null.
        return blocksConfig.getString("BlockRewards." + blockId + "." + property);
    }
    
    public int getBlockRewardInt(String blockId, String property) {
        // A missing or non-numeric value gives 0.
        return blocksConfig.getInt("BlockRewards." + blockId + "." + property);
    }
    
    public boolean getBlockRewardBoolean(String blockId, String property) {
        return blocksConfig.getBoolean("BlockRewards." + blockId + "." + property, false);
    }
    
    public List<String> getBlockRewardList(String blockId, String property) {
        return blocksConfig.getStringList("BlockRewards." + blockId + "." + property);
    }
    
    // Actualizar la ubicación de un bloque específico
    public void updateBlockLocation(String blockId, Location newLocation) {
        String basePath = "BlockRewards." + blockId;
        
        // Actualizar coordenadas
        blocksConfig.set(basePath + ".Coords", Arrays.asList(
            newLocation.getBlockX(),
            newLocation.getBlockY(),
            newLocation.getBlockZ()
        ));
        
        // Actualizar mundo
        blocksConfig.set(basePath + ".World", newLocation.getWorld().getName());
        
        // Guardar cambios
        saveBlocksFile();
        
        plugin.getLogger().info("Block '" + blockId + "' location updated in blocks.yml.");
    }
    
    // Guardar el archivo blocks.yml
    private void saveBlocksFile() {
        try {
            // A failed save is logged and not rethrown, so the caller continues and the in-memory
            // change stays in place.
            blocksConfig.save(blocksFile);
        } catch (IOException e) {
            plugin.getLogger().severe("Failed to save blocks.yml: " + e.getMessage());
        }
    }
}
