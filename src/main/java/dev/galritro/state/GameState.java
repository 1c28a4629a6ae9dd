package dev.galritro.state;

import dev.galritro.models.BlockReward;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;

/**
 * All mutable game data, shared by the managers, the listener and the commands.
 * Maps are keyed by block id; the per-player maps by player name.
 */
public class GameState {

    public final Map<String, BlockReward>          blockRewards          = new ConcurrentHashMap<>();
    public final Map<String, Map<String, Integer>> playerProgress        = new ConcurrentHashMap<>();
    public final Map<String, Long>                 blockCooldowns        = new ConcurrentHashMap<>();
    public final Map<String, Map<String, Long>>    playerLastActivity    = new ConcurrentHashMap<>();
    public final Map<String, Map<String, Integer>> playerRecentProgress  = new ConcurrentHashMap<>();
    public final Map<String, Map<String, Long>>    playerLastProgressMsg = new ConcurrentHashMap<>();

    // Block id by location ("world:x:y:z")
    private final Map<String, String> blockIndex = new ConcurrentHashMap<>();

    // ── Location index ────────────────────────────────────────────────────

    public void clearIndex() {
        blockIndex.clear();
    }

    public void indexBlock(String blockId, Location loc) {
        blockIndex.put(key(loc), blockId);
    }

    public void reindexBlock(String blockId, Location newLoc) {
        blockIndex.values().remove(blockId);
        indexBlock(blockId, newLoc);
    }

    /** The id of the reward block at this location, or null. */
    public String getBlockIdAt(Location loc) {
        return blockIndex.get(key(loc));
    }

    // ── Per-player maps ───────────────────────────────────────────────────

    /** Creates the block's per-player maps; progress loaded before is kept. */
    public void initPlayerMaps(String blockId) {
        playerProgress.putIfAbsent(blockId, new ConcurrentHashMap<>());
        playerLastActivity.putIfAbsent(blockId, new ConcurrentHashMap<>());
        playerRecentProgress.putIfAbsent(blockId, new ConcurrentHashMap<>());
        playerLastProgressMsg.putIfAbsent(blockId, new ConcurrentHashMap<>());
    }

    private static String key(Location loc) {
        return loc.getWorld().getName() + ":" + loc.getBlockX() + ":" + loc.getBlockY() + ":" + loc.getBlockZ();
    }
}
