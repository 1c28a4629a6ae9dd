/*
 * Bootstraps the block-break reward plugin and owns its lifecycle. One GameState is created first,
 * and its maps are handed to every manager so that they all read and write the same live data.
 * Startup is staged across server ticks: listeners and commands are registered at once, and then
 * the database is initialised and loaded. Blocks are loaded next, and holograms are cleaned,
 * rebuilt and followed by maintenance tasks after fixed tick delays. reload() repeats the later
 * stages, and isInitializing stays true from the start of either sequence until the final stage
 * runs.
 */
package dev.galritro;

import dev.galritro.commands.LBBRCommandExecutor;
import dev.galritro.commands.LBBRTabCompleter;
import dev.galritro.config.ConfigManager;
import dev.galritro.config.MessageManager;
import dev.galritro.events.BlockBreakListener;
import dev.galritro.managers.DatabaseManager;
import dev.galritro.managers.HologramManager;
import dev.galritro.managers.RewardManager;
import dev.galritro.managers.TaskManager;
import dev.galritro.managers.TaskManagerSimple;
import dev.galritro.models.BlockReward;
import dev.galritro.state.GameState;
import dev.galritro.util.ColorUtil;

import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

public class LotusBBR extends JavaPlugin {
  
  /**
   * Managers stay null until initializeManagers runs, so shutdown and banner code must null-check
   * them in case enabling failed part way.
   */
  private ConfigManager configManager;
  private MessageManager messageManager;
  private DatabaseManager databaseManager;
  private RewardManager rewardManager;
  private HologramManager hologramManager;
  private TaskManagerSimple taskManager;
  
  private GameState gameState;
  
  /**
   * Seeded from General.debug on enable and on every reload, so a toggle made through setDebugMode
   * lasts only until the next reload.
   */
  private boolean debugMode = false;
  /**
   * True from the start of initializePlugin or reload until the last delayed stage of
   * completeInitialization has run.
   */
  private boolean isInitializing = false;
  
  @Override
  public void onEnable() {
    try {
      // Created before any manager because the managers are given its maps in their constructors.
      this.gameState = new GameState();
      initializeManagers();
      initializePlugin();
    } catch (Exception e) {
      log("&4[FATAL] Critical error during initialization: " + e.getMessage());
      e.printStackTrace();
      // Any exception thrown while setting up disables the plugin, which then triggers onDisable
      // with whatever managers were already built.
      getServer().getPluginManager().disablePlugin(this);
    }
  }
  
  @Override
  public void onDisable() {
    // Each guard covers a manager that may never have been created if onEnable failed early.
    if (taskManager != null) {
      taskManager.cancelAllTasks();
    }
    
    if (databaseManager != null) {
      databaseManager.shutdown();
    }
    
    if (hologramManager != null) {
      hologramManager.completeCleanup();
    }
    
    printBanner(false);
  }
  
  private void initializeManagers() {
    this.configManager = new ConfigManager(this);
    // Config must be loaded before anything reads it, starting with the debug flag on the next
    // line.
    configManager.loadConfig();
    this.debugMode = configManager.getConfig().getBoolean("General.debug", false);
    
    this.messageManager = new MessageManager(this);
    messageManager.loadMessages();
    
    // The database manager receives the shared progress, cooldown and last-activity maps directly,
    // not the whole GameState.
    this.databaseManager = new DatabaseManager(this, gameState.playerProgress, gameState.blockCooldowns, gameState.playerLastActivity);
    this.rewardManager = new RewardManager(this, gameState);
    this.hologramManager = new HologramManager(this, gameState.blockRewards, gameState.playerProgress, gameState.blockCooldowns);
    this.taskManager = new TaskManagerSimple(this, hologramManager, databaseManager, gameState);
    // The hologram manager and the task manager each need the other, so the link is completed by a
    // setter once both exist.
    hologramManager.setTaskManager(taskManager);
  }
  
  private void initializePlugin() {
    this.isInitializing = true;
    
    getServer().getPluginManager().registerEvents(
        new BlockBreakListener(this, gameState, rewardManager, hologramManager, databaseManager),
        this
    );
    
    LBBRCommandExecutor cmdExec = new LBBRCommandExecutor(
      this, configManager, messageManager, databaseManager, 
      rewardManager, hologramManager, taskManager, gameState
    );
    
    // getCommand returns null if the command is not declared in the plugin descriptor, so that
    // declaration must exist.
    getCommand("lotusblockbreakreward").setExecutor(cmdExec);
    getCommand("lotusblockbreakreward").setTabCompleter(new LBBRTabCompleter(gameState.blockRewards));
    
    // Database setup is deferred to the first server tick after enabling.
    getServer().getScheduler().runTask(this, () -> {
      databaseManager.initialize();
      
      // The continuation of loadData may run off the main thread, so block loading and hologram
      // work are rescheduled back onto the server thread.
      databaseManager.loadData().thenRun(() -> {
        getServer().getScheduler().runTask(this, () -> {
          rewardManager.loadBlocks();
          completeInitialization();
        });
      });
    });
  }
  
  /**
   * Runs three stages at cumulative delays of 20, 60 and 80 ticks (about 1, 3 and 4 seconds at 20
   * ticks per second): clean up holograms, create all holograms, then start maintenance tasks.
   * Each stage is scheduled from inside the previous one, so the order is guaranteed.
   */
  private void completeInitialization() {
    getServer().getScheduler().runTaskLater(this, () -> {
      hologramManager.completeCleanup();
      
      getServer().getScheduler().runTaskLater(this, () -> {
        hologramManager.createAllHolograms();
        
        getServer().getScheduler().runTaskLater(this, () -> {
          taskManager.startMaintenanceTasks();
          
          this.isInitializing = false;
          
          printBanner(true);
        }, 20L);
      }, 40L);
    }, 20L);
  }
  
  private void printBanner(boolean enabled) {
    String version = getDescription().getVersion();
    String dbType = databaseManager != null ? databaseManager.getDatabaseType() : "N/A";
    // Counts as available only when a hologram manager exists and reports support, so the banner
    // still prints during a failed startup.
    boolean holosAvailable = hologramManager != null && hologramManager.isHologramsAvailable();
    String holoInfo = holosAvailable
        ? "&a✔ DecentHolograms v" + getDecentHologramsVersion()
        : "&cNone &7(Install DecentHolograms https://www.spigotmc.org/resources/96927 )";

    if (enabled) {
      // Only the enabled branch touches gameState, so the disable banner cannot fail on state that
      // was never built.
      int blocks = gameState.blockRewards.size();
      int holos = hologramManager != null ? hologramManager.getHologramCount() : 0;
      log("&8&m--------------------------------------------------");
      log("  &6&lLotusBBR&e v" + version + "  &8| &7by ExampleAuthor");
      log("  &7Database  &f» &e" + dbType);
      log("  &7Holograms &f» " + holoInfo);
      log("  &7Blocks    &f» &a" + blocks + " loaded" + (holos > 0 ? " &8(" + holos + " holograms)" : ""));
      log("&8&m--------------------------------------------------");
      log("  &a✔ Plugin enabled successfully!");
      log("&8&m--------------------------------------------------");
    } else {
      log("&8&m--------------------------------------------------");
      log("  &6&lLotusBBR&c disabled. Goodbye!");
      log("&8&m--------------------------------------------------");
    }
  }

  /**
   * getPlugin returns null when the hologram plugin is absent; the resulting exception is caught
   * and reported as "unknown".
   */
  private String getDecentHologramsVersion() {
    try {
      return getServer().getPluginManager().getPlugin("DecentHolograms").getDescription().getVersion();
    } catch (Exception e) {
      return "unknown";
    }
  }
  
  /**
   * Reload cancels running tasks, then after 5 ticks re-reads config and messages, reapplies
   * hologram and task settings, and rebuilds the block index. Here blocks are loaded before the
   * database data, the reverse of the startup order. The final hologram and maintenance stages are
   * shared with startup through completeInitialization.
   */
  public void reload() {
    this.isInitializing = true;
    
    taskManager.cancelAllTasks();
    
    getServer().getScheduler().runTaskLater(this, () -> {
      configManager.reloadConfig();
      messageManager.loadMessages();
      hologramManager.reloadOptimizationConfig();
      taskManager.reloadTaskConfig();
      this.debugMode = configManager.getConfig().getBoolean("General.debug", false);
      
      // The index must be cleared before loadBlocks so that blocks removed from config do not
      // linger.
      gameState.clearIndex();
      
      rewardManager.loadBlocks();
      
      databaseManager.loadData().thenRun(() -> {
        getServer().getScheduler().runTask(this, () -> {
          completeInitialization();
        });
      });
    }, 5L);
  }
  
  /**
   * Every console line gets the same coloured prefix before colour codes are translated.
   */
  public void log(String message) {
    Bukkit.getConsoleSender().sendMessage(ColorUtil.colorize("&8[&6LotusBBR&8] " + message));
  }
  
  public ConfigManager getConfigManager() {
    return configManager;
  }
  
  public MessageManager getMessageManager() {
    return messageManager;
  }
  
  public DatabaseManager getDatabaseManager() {
    return databaseManager;
  }
  
  public RewardManager getRewardManager() {
    return rewardManager;
  }
  
  public HologramManager getHologramManager() {
    return hologramManager;
  }
  
  /**
   * Declared as the TaskManager type while the field holds a TaskManagerSimple, so
   * TaskManagerSimple must be a TaskManager subtype.
   */
  public TaskManager getTaskManager() {
    return taskManager;
  }
  
  public GameState getGameState() {
    return gameState;
  }
  
  /**
   * These getters return the GameState maps themselves, so callers see and change live shared
   * state.
   */
  public Map<String, BlockReward> getBlockRewards() {
    return gameState.blockRewards;
  }
  
  public Map<String, Map<String, Integer>> getPlayerProgress() {
    return gameState.playerProgress;
  }
  
  public Map<String, Long> getBlockCooldowns() {
    return gameState.blockCooldowns;
  }
  
  public Map<String, Map<String, Long>> getPlayerLastActivity() {
    return gameState.playerLastActivity;
  }
  
  public Map<String, Map<String, Integer>> getPlayerRecentProgress() {
    return gameState.playerRecentProgress;
  }
  
  public Map<String, Map<String, Long>> getPlayerLastProgressMessage() {
    return gameState.playerLastProgressMsg;
  }
  
  public boolean isDebugMode() {
    return debugMode;
  }
  
  public void setDebugMode(boolean debugMode) {
    this.debugMode = debugMode;
  }
  
  public boolean isInitializing() {
    return isInitializing;
  }
}
