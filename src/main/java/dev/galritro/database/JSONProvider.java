/*
 * Keeps player progress, block cooldowns and player last-activity times together in one
 * pretty-printed data.json file through Gson. Every save reads the whole file, replaces one
 * section and writes everything back, so the other two sections keep their stored values. Writes
 * go to a .tmp file that is then moved over data.json. initialize must run first, because dataFile
 * is set there and every other method uses it.
 */
package dev.galritro.database;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import dev.galritro.LotusBBR;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Proveedor de base de datos JSON para LotusBBR
 */
public class JSONProvider implements DatabaseProvider {
    
    private final LotusBBR plugin;
    private final Gson gson;
    private File dataFile;
    
    public JSONProvider(LotusBBR plugin) {
        this.plugin = plugin;
        this.gson = new GsonBuilder().setPrettyPrinting().create();
    }
    
    @Override
    public void initialize() throws Exception {
        dataFile = new File(plugin.getDataFolder(), "data.json");
        
        if (!dataFile.exists()) {
            // A new file is filled at once with the three empty sections, so it never stays
            // zero-length after initialize.
            dataFile.createNewFile();
            // Crear estructura básica
            DatabaseData emptyData = new DatabaseData();
            saveDataStructure(emptyData);
        }
        
        if (plugin.isDebugMode()) {
            plugin.getLogger().info("JSON Provider inicializado");
        }
    }
    
    @Override
    public void loadPlayerProgress(Map<String, Map<String, Integer>> playerBlocksProgress) throws Exception {
        DatabaseData data = loadDataStructure();
        
        if (data.playerProgress != null) {
            // The caller's map is cleared and refilled only when the section exists. A null
            // section leaves the map untouched.
            playerBlocksProgress.clear();
            playerBlocksProgress.putAll(data.playerProgress);
        }
    }
    
    @Override
    public void savePlayerProgress(Map<String, Map<String, Integer>> playerBlocksProgress) throws Exception {
        // Re-reads the file first, so saving progress keeps the cooldown and activity sections
        // exactly as they are on disk.
        DatabaseData data = loadDataStructure();
        // The outer mappings are copied into a new map, but the inner per-block maps are the
        // caller's own objects.
        data.playerProgress = new ConcurrentHashMap<>(playerBlocksProgress);
        saveDataStructure(data);
    }
    
    @Override
    public void loadBlockCooldowns(Map<String, Long> blockCooldowns) throws Exception {
        DatabaseData data = loadDataStructure();
        
        if (data.blockCooldowns != null) {
            blockCooldowns.clear();
            blockCooldowns.putAll(data.blockCooldowns);
        }
    }
    
    @Override
    public void saveBlockCooldowns(Map<String, Long> blockCooldowns) throws Exception {
        DatabaseData data = loadDataStructure();
        data.blockCooldowns = new ConcurrentHashMap<>(blockCooldowns);
        saveDataStructure(data);
    }
    
    @Override
    public void loadPlayerLastActivity(Map<String, Map<String, Long>> playerLastActivity) throws Exception {
        DatabaseData data = loadDataStructure();
        
        if (data.playerLastActivity != null) {
            playerLastActivity.clear();
            playerLastActivity.putAll(data.playerLastActivity);
        }
    }
    
    @Override
    public void savePlayerLastActivity(Map<String, Map<String, Long>> playerLastActivity) throws Exception {
        DatabaseData data = loadDataStructure();
        data.playerLastActivity = new ConcurrentHashMap<>(playerLastActivity);
        saveDataStructure(data);
    }
    
    @Override
    public boolean createBackup() throws Exception {
        // JSON no crea backups automáticos - el usuario debe hacerlo manualmente
        plugin.getLogger().info("Backup manual no disponible para JSON. Use el sistema de su servidor.");
        // Only logs a notice. The false result tells the caller that no backup file was made.
        return false;
    }
    
    @Override
    public void optimize() throws Exception {
        // Para JSON basta con reescribir el archivo
        DatabaseData data = loadDataStructure();
        // Round-tripping through DatabaseData rewrites the file in pretty-printed form. JSON keys
        // that match no field are ignored by Gson on reading, so they are dropped from the file.
        saveDataStructure(data);
    }
    
    @Override
    public void close() throws Exception {
        // JSON no necesita cerrar conexiones
    }
    
    @Override
    public Map<String, Object> getInfo() {
        Map<String, Object> info = new ConcurrentHashMap<>();
        info.put("type", "JSON");
        info.put("file", dataFile.getAbsolutePath());
        // File.length gives the size in bytes, or 0 when the file does not exist.
        info.put("size", dataFile.length());
        info.put("exists", dataFile.exists());
        return info;
    }
    
    @Override
    public String getType() {
        return "JSON";
    }
    
    private DatabaseData loadDataStructure() throws Exception {
        // A missing or empty file counts as no data, so it is never handed to the parser.
        if (!dataFile.exists() || dataFile.length() == 0) {
            return new DatabaseData();
        }
        
        try (FileReader reader = new FileReader(dataFile)) {
            DatabaseData data = gson.fromJson(reader, DatabaseData.class);
            // Gson returns null for a document with no content, which is mapped to an empty
            // structure here.
            return data != null ? data : new DatabaseData();
        } catch (Exception e) {
            plugin.getLogger().warning("Error leyendo JSON: " + e.getMessage());
            // Read errors are logged and then rethrown, so a save never overwrites a file it could
            // not read.
            throw e;
        }
    }
    
    private void saveDataStructure(DatabaseData data) throws Exception {
        // The temp file sits next to data.json. If writing it fails, the move is never reached and
        // the previous data.json stays in place.
        File tempFile = new File(dataFile.getParent(), dataFile.getName() + ".tmp");
        
        try (FileWriter writer = new FileWriter(tempFile)) {
            gson.toJson(data, writer);
        }
        
        // Mover archivo temporal al final
        Files.move(tempFile.toPath(), dataFile.toPath(), 
            StandardCopyOption.REPLACE_EXISTING);
    }
    
    /**
     * The field names become the JSON keys. Each field starts as an empty map, so a fresh instance
     * serializes as three empty objects.
     */
    private static class DatabaseData {
        public Map<String, Map<String, Integer>> playerProgress = new ConcurrentHashMap<>();
        public Map<String, Long> blockCooldowns = new ConcurrentHashMap<>();
        public Map<String, Map<String, Long>> playerLastActivity = new ConcurrentHashMap<>();
    }
}
