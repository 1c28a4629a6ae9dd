package dev.galritro.database;

import java.util.Map;

/**
 * Interfaz base para todos los proveedores de base de datos
 */
public interface DatabaseProvider {
    
    /**
     * Inicializar el proveedor
     */
    void initialize() throws Exception;
    
    /**
     * Cargar progreso de jugadores
     */
    void loadPlayerProgress(Map<String, Map<String, Integer>> playerBlocksProgress) throws Exception;
    
    /**
     * Guardar progreso de jugadores
     */
    void savePlayerProgress(Map<String, Map<String, Integer>> playerBlocksProgress) throws Exception;
    
    /**
     * Cargar cooldowns de bloques
     */
    void loadBlockCooldowns(Map<String, Long> blockCooldowns) throws Exception;
    
    /**
     * Guardar cooldowns de bloques
     */
    void saveBlockCooldowns(Map<String, Long> blockCooldowns) throws Exception;
    
    /**
     * Cargar timestamps de última actividad de jugadores
     */
    void loadPlayerLastActivity(Map<String, Map<String, Long>> playerLastActivity) throws Exception;
    
    /**
     * Guardar timestamps de última actividad de jugadores
     */
    void savePlayerLastActivity(Map<String, Map<String, Long>> playerLastActivity) throws Exception;
    
    /**
     * Crear backup de la base de datos
     */
    boolean createBackup() throws Exception;
    
    /**
     * Optimizar la base de datos
     */
    void optimize() throws Exception;
    
    /**
     * Cerrar conexiones
     */
    void close() throws Exception;
    
    /**
     * Obtener información del proveedor
     */
    Map<String, Object> getInfo();
    
    /**
     * Obtener el tipo de proveedor
     */
    String getType();
}
