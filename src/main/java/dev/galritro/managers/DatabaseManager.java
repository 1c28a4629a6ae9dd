/*
 * Keeps references to the three shared maps it is given and hands them to the chosen provider:
 * loadData fills them and saveData writes them. initialize must run first because it creates the
 * provider. Since the executor has one thread, a load or save queued right after initialize still
 * runs after it. Each returned future completes normally even when the provider throws an
 * Exception, because run catches and logs it.
 */
package dev.galritro.managers;

import dev.galritro.LotusBBR;
import dev.galritro.database.DatabaseProvider;
import dev.galritro.database.JSONProvider;
import dev.galritro.database.MySQLProvider;
import dev.galritro.database.SQLiteProvider;
import dev.galritro.database.YAMLProvider;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads and saves the game data through the DatabaseProvider that config.yml's
 * Database.type names. Every provider call runs on one database thread, in the
 * order it was asked for; an error is logged and the plugin goes on.
 */
public class DatabaseManager {

    private final LotusBBR plugin;
    private final Map<String, Map<String, Integer>> playerProgress;
    private final Map<String, Long> blockCooldowns;
    private final Map<String, Map<String, Long>> playerLastActivity;

    /**
     * A daemon thread, so queued work does not keep the JVM alive; with one thread, provider calls
     * never overlap.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "LotusBBR-Database");
        t.setDaemon(true);
        return t;
    });
    private DatabaseProvider provider;

    public DatabaseManager(LotusBBR plugin,
                           Map<String, Map<String, Integer>> playerProgress,
                           Map<String, Long> blockCooldowns,
                           Map<String, Map<String, Long>> playerLastActivity) {
        this.plugin             = plugin;
        this.playerProgress     = playerProgress;
        this.blockCooldowns     = blockCooldowns;
        this.playerLastActivity = playerLastActivity;
    }

    public CompletableFuture<Void> initialize() {
        String type = plugin.getConfigManager().getConfig().getString("Database.type", "sqlite");
        // The match ignores case, so "MySQL" selects MySQL; any other value, a typo included,
        // falls to SQLite.
        provider = switch (type.toLowerCase()) {
            case "yaml"  -> new YAMLProvider(plugin);
            case "json"  -> new JSONProvider(plugin);
            case "mysql" -> new MySQLProvider(plugin);
            default      -> new SQLiteProvider(plugin);
        };
        return run("initialize", provider::initialize);
    }

    public CompletableFuture<Void> loadData() {
        return run("load", () -> {
            provider.loadPlayerProgress(playerProgress);
            provider.loadBlockCooldowns(blockCooldowns);
            provider.loadPlayerLastActivity(playerLastActivity);
        });
    }

    public CompletableFuture<Void> saveData() {
        return run("save", () -> {
            provider.savePlayerProgress(playerProgress);
            provider.saveBlockCooldowns(blockCooldowns);
            provider.savePlayerLastActivity(playerLastActivity);
        });
    }

    public void saveDataSync() {
        // Blocks the caller until this save and every task queued before it have finished.
        saveData().join();
    }

    /** Saves, then closes the provider. */
    public void shutdown() {
        saveDataSync();
        // Closing is queued after the save, so the provider closes only once the data is written;
        // the executor is shut down last so that it still accepts the close task.
        run("close", () -> provider.close()).join();
        executor.shutdown();
    }

    public String getDatabaseType() {
        return provider != null ? provider.getType() : "N/A";
    }

    private interface DatabaseTask {
        void run() throws Exception;
    }

    private CompletableFuture<Void> run(String action, DatabaseTask task) {
        return CompletableFuture.runAsync(() -> {
            try {
                task.run();
            } catch (Exception e) {
                // A task run before initialize meets a null provider; the NullPointerException is
                // caught here and logged with type N/A.
                plugin.getLogger().severe("Database " + action + " failed (" + getDatabaseType() + "): " + e.getMessage());
                if (plugin.isDebugMode()) e.printStackTrace();
            }
        }, executor);
    }
}
