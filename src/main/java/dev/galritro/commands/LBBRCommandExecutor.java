/*
 * Handles the single admin command and dispatches on its first argument to one handler per
 * subcommand. Every sender needs the base use permission, and each handler then checks its own
 * permission. Handlers read and change the shared GameState maps and call into the reward,
 * hologram, task and database managers. Work that must wait for a hologram or reload step is
 * scheduled on the server scheduler with a fixed tick delay. Nearly every path returns true, so
 * the server never shows its own usage text for this command.
 */
package dev.galritro.commands;

import dev.galritro.LotusBBR;
import dev.galritro.config.ConfigManager;
import dev.galritro.config.MessageManager;
import dev.galritro.managers.DatabaseManager;
import dev.galritro.managers.HologramManager;
import dev.galritro.managers.RewardManager;
import dev.galritro.managers.TaskManager;
import dev.galritro.models.BlockReward;
import dev.galritro.state.GameState;
import dev.galritro.util.ColorUtil;
import dev.galritro.util.VersionHelper;

import java.util.Map;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;

public class LBBRCommandExecutor implements CommandExecutor {
  
  private final LotusBBR plugin;
  private final ConfigManager configManager;
  private final MessageManager messageManager;
  private final DatabaseManager databaseManager;
  private final RewardManager rewardManager;
  private final HologramManager hologramManager;
  private final TaskManager taskManager;
  private final GameState state;
  
  public LBBRCommandExecutor(LotusBBR plugin, ConfigManager configManager, MessageManager messageManager,
                            DatabaseManager databaseManager, RewardManager rewardManager,
                            HologramManager hologramManager, TaskManager taskManager, GameState state) {
    this.plugin = plugin;
    this.configManager = configManager;
    this.messageManager = messageManager;
    this.databaseManager = databaseManager;
    this.rewardManager = rewardManager;
    this.hologramManager = hologramManager;
    this.taskManager = taskManager;
    this.state = state;
  }
  
  @Override
  public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
    if (!command.getName().equalsIgnoreCase("lotusblockbreakreward") && 
        !command.getName().equalsIgnoreCase("lbbr")) {
      return false;
    }
    
    if (!sender.hasPermission("lbbr.use")) {
      sender.sendMessage(messageManager.getMessage("commands.no_permission"));
      return true;
    }
    
    if (args.length == 0) {
      sendHelp(sender);
      return true;
    }
    
    // The subcommand is matched case-insensitively. Block ids in later arguments are matched
    // exactly, since they are used as map keys as typed.
    switch (args[0].toLowerCase()) {
      case "reload":
        return handleReload(sender);
      case "list":
        return handleList(sender);
      case "tp":
        return handleTeleport(sender, args);
      case "reset":
        return handleReset(sender, args);
      case "set":
        return handleSet(sender, args);
      case "debug":
        return handleDebug(sender);
      case "cleanholo":
        return handleCleanHolo(sender);
      case "status":
        return handleStatus(sender);
      default:
        sender.sendMessage(messageManager.getMessage("commands.unknown_command"));
        return true;
    }
  }
  
  private void sendHelp(CommandSender sender) {
    sender.sendMessage(color("&6=== LotusBBR Commands ==="));
    sender.sendMessage(color("&e/lbbr reload     &7- Reload configuration"));
    sender.sendMessage(color("&e/lbbr list       &7- Show available blocks"));
    sender.sendMessage(color("&e/lbbr tp <id>    &7- Teleport to a block"));
    sender.sendMessage(color("&e/lbbr reset <id> &7- Reset a block's progress"));
    sender.sendMessage(color("&e/lbbr set <id>   &7- Move block to your target"));
    sender.sendMessage(color("&e/lbbr debug      &7- Toggle debug mode"));
    sender.sendMessage(color("&e/lbbr cleanholo  &7- Clean duplicate holograms"));
    // Only the status line is hidden by permission; the other help lines show whatever the sender
    // is allowed to run.
    if (sender.hasPermission("lbbr.admin")) {
      sender.sendMessage(color("&e/lbbr status     &7- View plugin status"));
    }
  }
  
  private boolean handleReload(CommandSender sender) {
    if (!sender.hasPermission("lbbr.reload")) {
      sender.sendMessage(messageManager.getMessage("commands.no_permission"));
      return true;
    }
    
    sender.sendMessage(messageManager.getMessage("commands.reload_start"));
    
    // plugin.reload() is called 5 ticks later, and it defers its own work another 5 ticks and then
    // loads data asynchronously. The success message is sent as soon as reload() returns, before
    // the reloaded data is in place.
    new BukkitRunnable() {
      @Override
      public void run() {
        plugin.reload();
        sender.sendMessage(messageManager.getMessage("commands.reload_success"));
      }
    }.runTaskLater(plugin, 5L);
    
    return true;
  }
  
  private boolean handleList(CommandSender sender) {
    if (!sender.hasPermission("lbbr.list")) {
      sender.sendMessage(messageManager.getMessage("commands.no_permission"));
      return true;
    }
    
    sender.sendMessage(messageManager.getMessage("commands.list_header"));
    
    // With an empty block map only the header and this line are sent.
    if (state.blockRewards.isEmpty()) {
      sender.sendMessage(color("&cNo blocks configured."));
      return true;
    }
    
    for (Map.Entry<String, BlockReward> e : state.blockRewards.entrySet()) {
      String id = e.getKey();
      BlockReward r = e.getValue();
      
      // Progress is summed by the reward manager over its per-player data. For example, a block
      // with breakBlock 100 whose players have 30 and 12 breaks left over shows as 42/100.
      int total = rewardManager.getTotalProgress(id);
      String status = rewardManager.isBlockInCooldown(id) ? 
        messageManager.getMessage("commands.list_status_cooldown") : 
        messageManager.getMessage("commands.list_status_active");
      
      sender.sendMessage(messageManager.getMessage("commands.list_format",
        "%block_id%", id,
        "%block_name%", color(r.getName()),
        "%current_progress%", String.valueOf(total),
        "%max_progress%", String.valueOf(r.getBlockBreak()),
        "%status%", status));
    }
    
    return true;
  }
  
  private boolean handleTeleport(CommandSender sender, String[] args) {
    // The player check comes before the permission check, so a console sender gets the
    // players-only message whatever its permissions.
    if (!(sender instanceof Player)) {
      sender.sendMessage(messageManager.getMessage("commands.tp_only_players"));
      return true;
    }
    
    if (!sender.hasPermission("lbbr.tp")) {
      sender.sendMessage(messageManager.getMessage("commands.no_permission"));
      return true;
    }
    
    if (args.length < 2) {
      sender.sendMessage(messageManager.getMessage("commands.tp_usage"));
      return true;
    }
    
    BlockReward r = state.blockRewards.get(args[1]);
    if (r == null) {
      sender.sendMessage(messageManager.getMessage("commands.tp_not_found"));
      return true;
    }
    
    Player p = (Player) sender;
    // The stored location is cloned so that adding one block of height does not move the reward
    // itself; the player lands on top of the block.
    p.teleport(r.getLocation().clone().add(0, 1, 0));
    p.sendMessage(messageManager.getMessage("commands.tp_success",
      "%block_name%", color(r.getName())));
    return true;
  }
  
  private boolean handleReset(CommandSender sender, String[] args) {
    if (!sender.hasPermission("lbbr.reset")) {
      sender.sendMessage(messageManager.getMessage("commands.no_permission"));
      return true;
    }
    
    if (args.length < 2) {
      sender.sendMessage(messageManager.getMessage("commands.reset_usage"));
      return true;
    }
    
    String id = args[1];
    if (!state.blockRewards.containsKey(id)) {
      sender.sendMessage(messageManager.getMessage("commands.reset_not_found"));
      return true;
    }
    
    // Order matters here: progress is reset first, cached task data is dropped next, and only then
    // is the hologram redrawn, so it shows the cleared numbers.
    rewardManager.resetBlockProgress(id);
    taskManager.clearAllCache();
    hologramManager.updateHologram(id);
    
    sender.sendMessage(messageManager.getMessage("commands.reset_success",
      "%block_name%", color(state.blockRewards.get(id).getName())));
    
    plugin.getLogger().info("Block " + id + " reset by " + sender.getName());
    return true;
  }
  
  private boolean handleSet(CommandSender sender, String[] args) {
    if (!(sender instanceof Player)) {
      sender.sendMessage(messageManager.getMessage("commands.set_only_players"));
      return true;
    }
    
    if (!sender.hasPermission("lbbr.set")) {
      sender.sendMessage(messageManager.getMessage("commands.no_permission"));
      return true;
    }
    
    if (args.length < 2) {
      sender.sendMessage(messageManager.getMessage("commands.set_usage"));
      return true;
    }
    
    String id = args[1];
    if (!state.blockRewards.containsKey(id)) {
      sender.sendMessage(messageManager.getMessage("commands.set_not_found"));
      return true;
    }
    
    Player p = (Player) sender;
    // Looks up the block the player is looking at within 200 blocks, through a helper that hides
    // server-version differences.
    Block target = VersionHelper.getTargetBlock(p, 200);
    
    // A null result and air are both refused, so a reward can only be moved onto a solid target.
    if (target == null || target.getType() == Material.AIR) {
      sender.sendMessage(messageManager.getMessage("commands.set_invalid_target"));
      return true;
    }
    
    Location newLoc = target.getLocation();
    BlockReward r = state.blockRewards.get(id);
    // Cloned before the move so the log line keeps the old coordinates whatever
    // updateBlockLocation does to the reward's location.
    Location oldLoc = r.getLocation().clone();
    
    // The old hologram is removed before the location changes. A new one is created 10 ticks later
    // from the same reward object, which by then carries the new location.
    hologramManager.removeHologramForBlock(id);
    rewardManager.updateBlockLocation(id, newLoc);
    
    new BukkitRunnable() {
      @Override
      public void run() {
        hologramManager.createHologram(id, r);
      }
    }.runTaskLater(plugin, 10L);
    
    sender.sendMessage(messageManager.getMessage("commands.set_success",
      "%block_name%", color(r.getName()),
      "%x%", String.valueOf(newLoc.getBlockX()),
      "%y%", String.valueOf(newLoc.getBlockY()),
      "%z%", String.valueOf(newLoc.getBlockZ()),
      "%world%", newLoc.getWorld().getName()));
    
    plugin.getLogger().info("Block " + id + " moved by " + p.getName() + 
      " from (" + oldLoc.getBlockX() + "," + oldLoc.getBlockY() + "," + oldLoc.getBlockZ() + ")" +
      " to (" + newLoc.getBlockX() + "," + newLoc.getBlockY() + "," + newLoc.getBlockZ() + ")");
    
    return true;
  }
  
  private boolean handleDebug(CommandSender sender) {
    if (!sender.hasPermission("lbbr.debug")) {
      sender.sendMessage(messageManager.getMessage("commands.no_permission"));
      return true;
    }
    
    // Flips the flag in memory only; the next reload sets it again from config.
    plugin.setDebugMode(!plugin.isDebugMode());
    
    sender.sendMessage(plugin.isDebugMode() ? 
      messageManager.getMessage("commands.debug_enabled") :
      messageManager.getMessage("commands.debug_disabled"));
    
    if (plugin.isDebugMode()) {
      sender.sendMessage(messageManager.getMessage("commands.debug_info"));
    }
    
    return true;
  }
  
  private boolean handleCleanHolo(CommandSender sender) {
    if (!sender.hasPermission("lbbr.cleanholo")) {
      sender.sendMessage(messageManager.getMessage("commands.no_permission"));
      return true;
    }
    
    if (!hologramManager.isHologramsAvailable()) {
      sender.sendMessage(color("&cDecentHolograms is not installed or available!"));
      return true;
    }
    
    sender.sendMessage(messageManager.getMessage("commands.cleanholo_start"));
    
    // Cleanup runs at once and the rebuild 20 ticks later, matching the gap used at startup. The
    // count reported is the number of configured blocks, not the number of holograms actually
    // created.
    hologramManager.completeCleanup();
    
    new BukkitRunnable() {
      public void run() {
        hologramManager.createAllHolograms();
        sender.sendMessage(messageManager.getMessage("commands.cleanholo_success", 
          "%count%", String.valueOf(state.blockRewards.size())));
      }
    }.runTaskLater(plugin, 20L);
    
    plugin.getLogger().info("Manual hologram cleanup triggered by " + sender.getName());
    return true;
  }
  
  private boolean handleStatus(CommandSender sender) {
    if (!sender.hasPermission("lbbr.admin")) {
      sender.sendMessage(messageManager.getMessage("commands.no_permission"));
      return true;
    }
    
    sender.sendMessage(color("&6=== LotusBBR Status ==="));
    sender.sendMessage(color("&eVersion: &a" + plugin.getDescription().getVersion()));
    sender.sendMessage(color("&eLoaded blocks: &a" + state.blockRewards.size()));
    sender.sendMessage(color("&eActive holograms: &a" + hologramManager.getHologramCount()));
    // Counts entries in the cooldown map, which may still hold entries whose cooldown has run out
    // if nothing has pruned them.
    sender.sendMessage(color("&eBlocks on cooldown: &a" + state.blockCooldowns.size()));
    sender.sendMessage(color("&eTasks: &a" + taskManager.getTaskStatus()));
    sender.sendMessage(color("&eDebug mode: &a" + (plugin.isDebugMode() ? "ON" : "OFF")));
    sender.sendMessage(color("&eInitializing: &a" + (plugin.isInitializing() ? "Yes" : "No")));
    sender.sendMessage(color("&eDatabase: &a" + databaseManager.getDatabaseType()));
    sender.sendMessage(color("&eHolograms: &a" + (hologramManager.isHologramsAvailable() ? "DecentHolograms" : "None")));
    int inactiveReset = configManager.getInactiveReset();
    // A configured value of -1 means inactive reset is off; any other value is shown as seconds.
    sender.sendMessage(color("&eInactive reset: &a" + (inactiveReset == -1 ? "Disabled" : inactiveReset + "s")));
    
    Runtime rt = Runtime.getRuntime();
    // Used heap is the allocated heap minus its free part, in MiB. For example, total 512 MiB with
    // 200 MiB free shows 312MB.
    long used = (rt.totalMemory() - rt.freeMemory()) / 1024 / 1024;
    long max = rt.maxMemory() / 1024 / 1024;
    sender.sendMessage(color("&eMemory: &a" + used + "MB / " + max + "MB"));
    
    return true;
  }
  
  private static String color(String s) {
    return ColorUtil.colorize(s);
  }
}
