package dev.galritro.config;

import dev.galritro.util.ColorUtil;

import java.io.File;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public class MessageManager {
    
    private final JavaPlugin plugin;
    private FileConfiguration messages;
    
    public MessageManager(JavaPlugin plugin) {
        this.plugin = plugin;
    }
    
    public void loadMessages() {
        // Crear messages.yml si no existe
        File messagesFile = new File(plugin.getDataFolder(), "messages.yml");
        if (!messagesFile.exists()) {
            // Copiar la plantilla messages.yml incluida en el plugin
            plugin.saveResource("messages.yml", false);
            plugin.getLogger().info("messages.yml created from template.");
        }
        
        messages = YamlConfiguration.loadConfiguration(messagesFile);
    }
    
    // Mensaje coloreado, con cada placeholder reemplazado por el valor que le sigue
    public String getMessage(String key, String... placeholders) {
        String message = messages.getString(key, "&cMissing message: " + key);
        for (int i = 0; i + 1 < placeholders.length; i += 2) {
            message = message.replace(placeholders[i], placeholders[i + 1]);
        }
        return ColorUtil.colorize(message);
    }
}
