/*
 * Suggests completions for the admin command. At the first argument it offers the subcommands the
 * sender has permission to run, matching what has been typed as a prefix. At the second argument
 * it offers block ids, but only for tp, reset and set. Block ids come from the live reward map, so
 * blocks added on reload appear without recreating the completer. Any other argument position
 * yields an empty list.
 */
package dev.galritro.commands;

import dev.galritro.models.BlockReward;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;

public class LBBRTabCompleter implements TabCompleter {
  
  /**
   * The same map instance that GameState holds, not a copy, so it always reflects the currently
   * loaded blocks.
   */
  private final Map<String, BlockReward> blockRewards;
  private static final List<String> MAIN_COMMANDS = Arrays.asList(
    "reload", "list", "tp", "reset", "set", "debug", "cleanholo", "status"
  );
  
  public LBBRTabCompleter(Map<String, BlockReward> blockRewards) {
    this.blockRewards = blockRewards;
  }
  
  @Override
  public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
    List<String> completions = new ArrayList<>();
    
    // The typed prefix is lower-cased and compared with lower-case subcommand names, so "RE"
    // completes to reload and reset.
    if (args.length == 1) {
      String partial = args[0].toLowerCase();
      
      for (String cmd : MAIN_COMMANDS) {
        if (hasPermissionForCommand(sender, cmd) && cmd.startsWith(partial)) {
          completions.add(cmd);
        }
      }
    } else if (args.length == 2) {
      String firstArg = args[0].toLowerCase();
      String partial = args[1].toLowerCase();
      
      if (requiresBlockId(firstArg) && hasPermissionForCommand(sender, firstArg)) {
        // Ids are matched case-insensitively but returned in their stored case, so the value
        // inserted matches the map key exactly.
        for (String blockId : blockRewards.keySet()) {
          if (blockId.toLowerCase().startsWith(partial)) {
            completions.add(blockId);
          }
        }
      }
    }
    
    return completions;
  }
  
  private boolean requiresBlockId(String command) {
    return command.equals("tp") || command.equals("reset") || command.equals("set");
  }
  
  /**
   * Mirrors the per-subcommand permissions checked by the executor; status uses the admin
   * permission. Any other name falls back to the base use permission.
   */
  private boolean hasPermissionForCommand(CommandSender sender, String command) {
    switch (command) {
      case "reload":
        return sender.hasPermission("lbbr.reload");
      case "list":
        return sender.hasPermission("lbbr.list");
      case "tp":
        return sender.hasPermission("lbbr.tp");
      case "reset":
        return sender.hasPermission("lbbr.reset");
      case "set":
        return sender.hasPermission("lbbr.set");
      case "debug":
        return sender.hasPermission("lbbr.debug");
      case "cleanholo":
        return sender.hasPermission("lbbr.cleanholo");
      case "status":
        return sender.hasPermission("lbbr.admin");
      default:
        return sender.hasPermission("lbbr.use");
    }
  }
  
  private List<String> filterCompletions(List<String> completions, String partial) {
    if (partial.isEmpty()) {
      return completions;
    }
    
    return completions.stream()
      .filter(completion -> completion.toLowerCase().startsWith(partial.toLowerCase()))
      .sorted()
      .collect(Collectors.toList());
  }
}
