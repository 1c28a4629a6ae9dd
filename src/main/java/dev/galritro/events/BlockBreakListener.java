/*
 * Handles every block break: one at a location the shared GameState indexes as a reward block is
 * always cancelled. Outside initialisation and cooldown, the break is then counted for the player
 * in three per-block, per-player maps. When RewardManager's total for the block reaches its
 * configured break count, rewards go out from the progress map, the block resets and cools down,
 * and DatabaseManager starts a save without waiting. Each counted break also clears the task
 * manager's cache and refreshes the block's hologram.
 */
package dev.galritro.events;

import dev.galritro.LotusBBR;
import dev.galritro.managers.DatabaseManager;
import dev.galritro.managers.HologramManager;
import dev.galritro.managers.RewardManager;
import dev.galritro.state.GameState;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;

/**
 * The block-breaking game: each break of a reward block counts for the player;
 * when the block's total reaches its Blockbreak, the top player is rewarded and
 * the block rests on its cooldown. A reward block itself never breaks.
 */
public class BlockBreakListener implements Listener {

    private final LotusBBR plugin;
    private final GameState state;
    private final RewardManager rewardManager;
    private final HologramManager hologramManager;
    private final DatabaseManager databaseManager;

    public BlockBreakListener(LotusBBR plugin, GameState state, RewardManager rewardManager,
                              HologramManager hologramManager, DatabaseManager databaseManager) {
        this.plugin          = plugin;
        this.state           = state;
        this.rewardManager   = rewardManager;
        this.hologramManager = hologramManager;
        this.databaseManager = databaseManager;
    }

    @EventHandler
    public void onBlockBreak(BlockBreakEvent event) {
        String blockId = state.getBlockIdAt(event.getBlock().getLocation());
        if (blockId == null) return;

        // Cancelled before the initialising and cooldown checks, so the reward block stays in
        // place even when the break is not counted.
        event.setCancelled(true);
        if (plugin.isInitializing() || rewardManager.isBlockInCooldown(blockId)) return;

        String player = event.getPlayer().getName();
        Map<String, Integer> progress = state.playerProgress.computeIfAbsent(blockId, k -> new ConcurrentHashMap<>());
        progress.merge(player, 1, Integer::sum);
        state.playerRecentProgress.computeIfAbsent(blockId, k -> new ConcurrentHashMap<>()).merge(player, 1, Integer::sum);
        state.playerLastActivity.computeIfAbsent(blockId, k -> new ConcurrentHashMap<>())
            .put(player, System.currentTimeMillis());

        // With Blockbreak at 100, the break that takes RewardManager's total for the block from 99
        // to 100 enters this branch.
        if (rewardManager.getTotalProgress(blockId) >= state.blockRewards.get(blockId).getBlockBreak()) {
            // Rewards are handed out before the reset, so giveRewards still sees this round's
            // counts; the save is queued on the database thread and not awaited.
            rewardManager.giveRewards(blockId, progress);
            rewardManager.resetBlockProgress(blockId);
            rewardManager.startCooldown(blockId);
            databaseManager.saveData();
        }

        plugin.getTaskManager().clearAllCache();
        hologramManager.updateHologram(blockId);
    }
}
