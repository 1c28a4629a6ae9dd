/*
 * Keeps one hologram above each block reward and drives it through a bridge chosen once at
 * construction: a DecentHolograms-backed bridge when that API class can be loaded, otherwise a
 * no-op bridge. Each hologram is named with the lbbr_ prefix plus the block id. Creating or
 * updating a hologram rebuilds its text by filling a line template with the block's name, required
 * breaks, total breaks, reset timer and top three miners, then colorizing the result. Totals and
 * rankings come from the task manager once setTaskManager has been called, and are computed from
 * the shared progress map before that. The reward and progress maps are held by reference, so
 * changes made elsewhere appear in the next rebuild.
 */
package dev.galritro.managers;

import dev.galritro.LotusBBR;
import dev.galritro.managers.hologram.DecentHologramsBridge;
import dev.galritro.managers.hologram.HologramBridge;
import dev.galritro.managers.hologram.NoopHologramBridge;
import dev.galritro.models.BlockReward;
import dev.galritro.util.ColorUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.Location;

/**
 * Manages the lifecycle of block reward holograms through a hologram bridge.
 *
 * Total progress and top players are read from the TaskManagerSimple cache
 * when a task manager is set, falling back to on-the-fly computation otherwise.
 */
public class HologramManager {

    private final LotusBBR plugin;
    private final Map<String, BlockReward> blockRewards;
    /**
     * Block id to player name to break count; computeTopPlayers shows the inner keys as names on
     * the hologram.
     */
    private final Map<String, Map<String, Integer>> playerProgress;
    private final Map<String, Long> blockCooldowns;
    private final HologramBridge bridge;
    /**
     * Stays null until setTaskManager is called, and while null, buildLines computes totals and
     * rankings itself.
     */
    private TaskManagerSimple taskManager;

    /**
     * Every hologram name is this prefix plus the block id, so block "spawn" maps to "lbbr_spawn".
     * Create, remove, exists and move all rebuild the name the same way.
     */
    private static final String PREFIX = "lbbr_";

    private boolean updateOnlyWhenChanged;
    /**
     * Cap on the size of currentlyUpdating. An update that arrives while the set is at the cap is
     * dropped, not queued.
     */
    private int maxConcurrentUpdates;
    /**
     * Ids of blocks whose update is running. An id is added when its update starts and removed in
     * the finally block.
     */
    private final Set<String> currentlyUpdating = new HashSet<>();

    public HologramManager(LotusBBR plugin,
                           Map<String, BlockReward> blockRewards,
                           Map<String, Map<String, Integer>> playerProgress,
                           Map<String, Long> blockCooldowns) {
        this.plugin         = plugin;
        this.blockRewards   = blockRewards;
        this.playerProgress = playerProgress;
        this.blockCooldowns = blockCooldowns;
        // The bridge is picked before loadConfig runs and never changes, not even on
        // reloadOptimizationConfig.
        this.bridge         = createBridge();
        loadConfig();
    }

    private HologramBridge createBridge() {
        try {
            // Probing the class by name lets the plugin run without DecentHolograms installed. A
            // ClassNotFoundException selects the no-op bridge.
            Class.forName("eu.decentsoftware.holograms.api.DHAPI");
            return new DecentHologramsBridge();
        } catch (ClassNotFoundException ignored) {
            return new NoopHologramBridge();
        }
    }

    public void setTaskManager(TaskManagerSimple tm) {
        this.taskManager = tm;
    }

    private void loadConfig() {
        if (plugin.getConfigManager() != null && plugin.getConfigManager().getConfig() != null) {
            // The defaults true and 5 apply both when a key is absent and, in the else branch,
            // when no config is loaded.
            updateOnlyWhenChanged = plugin.getConfigManager().getConfig()
                .getBoolean("Holograms.updateOnlyWhenChanged", true);
            maxConcurrentUpdates  = plugin.getConfigManager().getConfig()
                .getInt("Optimization.performance.maxConcurrentUpdates", 5);
        } else {
            updateOnlyWhenChanged = true;
            maxConcurrentUpdates  = 5;
        }
    }

    // ── Lifecycle ─────────────────────────────────────────────────────────────

    public void completeCleanup() {
        // Returning early when the bridge is unavailable also skips clearing the task manager
        // cache. Only ids still present in blockRewards are removed.
        if (!bridge.isAvailable()) return;
        for (String id : blockRewards.keySet())
            bridge.remove(PREFIX + id);
        if (taskManager != null)
            taskManager.clearAllCache();
    }

    public void createAllHolograms() {
        if (!bridge.isAvailable()) return;
        for (Map.Entry<String, BlockReward> e : blockRewards.entrySet()) {
            if (e.getValue().isHologramEnabled())
                createHologram(e.getKey(), e.getValue());
        }
    }

    public boolean createHologram(String blockId, BlockReward reward) {
        if (!bridge.isAvailable()) return false;
        if (!reward.isHologramEnabled()) return false;

        try {
            // The location is cloned so that the offset does not shift the reward's stored
            // location. A block at (10, 64, -3) with height 4.5 puts the hologram at (10.5, 68.5,
            // -2.5), centred over the block.
            Location loc = reward.getLocation().clone();
            loc.add(0.5, getHologramHeight(), 0.5);

            List<String> lines = buildLines(blockId, reward);
            if (lines.isEmpty()) {
                plugin.getLogger().warning("No hologram lines configured for block " + blockId);
                return false;
            }

            bridge.create(PREFIX + blockId, loc, lines);

            // Per-block logging is suppressed while the plugin initializes, so the startup run of
            // createAllHolograms stays quiet.
            if (!plugin.isInitializing())
                plugin.getLogger().info("Hologram created for: " + blockId);
            return true;
        } catch (Exception e) {
            plugin.getLogger().warning("Error creating hologram for " + blockId + ": " + e.getMessage());
            if (plugin.isDebugMode()) e.printStackTrace();
            return false;
        }
    }

    public void updateHologram(String blockId) {
        if (!bridge.isAvailable()) return;

        BlockReward reward = blockRewards.get(blockId);
        if (reward == null || !reward.isHologramEnabled()) return;

        // Throttle concurrent updates
        if (currentlyUpdating.size() >= maxConcurrentUpdates) {
            if (plugin.isDebugMode())
                plugin.getLogger().info("Hologram update for " + blockId + " skipped — too many concurrent updates.");
            return;
        }

        try {
            currentlyUpdating.add(blockId);
            String name = PREFIX + blockId;

            // A missing hologram is created instead of updated, and its id stays in
            // currentlyUpdating until the finally block.
            if (!bridge.exists(name)) {
                createHologram(blockId, reward);
                return;
            }

            List<String> updated = buildLines(blockId, reward);

            bridge.setLines(name, updated);
        } catch (Exception e) {
            plugin.getLogger().warning("Error updating hologram " + blockId + ": " + e.getMessage());
            if (plugin.isDebugMode()) e.printStackTrace();
        } finally {
            currentlyUpdating.remove(blockId);
        }
    }

    /** Builds processed hologram lines for a block. Uses cache when available. */
    private List<String> buildLines(String blockId, BlockReward reward) {
        // When the config template is null or empty, the built-in eight-line template is used, so
        // the result always has one output line per template line.
        List<String> template = getConfigLines();
        if (template == null || template.isEmpty()) {
            template = Arrays.asList(
                "%name_block%",
                "&6Reset time: &e%timereset%",
                "&6Blocks mined: &e%block_break%&7/&e%blocks%",
                "&f",
                "&e» &6&lTOP MINERS &e«",
                "&e1. &a%top1% &7(&e%top1b%&7)",
                "&e2. &a%top2% &7(&e%top2b%&7)",
                "&e3. &a%top3% &7(&e%top3b%&7)"
            );
        }

        int total = taskManager != null
            ? taskManager.getCachedTotalProgress(blockId)
            : computeTotal(blockId);
        // The timer text starts with "&c" while the block is in cooldown. It is colorized below
        // together with the rest of the line.
        String timer = plugin.getRewardManager().getTimeResetString(blockId);
        Map<String, String> top = taskManager != null
            ? taskManager.getCachedTopPlayers(blockId)
            : computeTopPlayers(blockId);

        List<String> result = new ArrayList<>();
        for (String raw : template) {
            // Null template lines, and lines that become whitespace-only after substitution, are
            // turned into a single space so each template line still yields one hologram line.
            if (raw == null) raw = " ";
            raw = raw.replace("%name_block%", reward.getName() != null ? reward.getName() : "Block");
            raw = raw.replace("%blocks%",      String.valueOf(reward.getBlockBreak()));
            raw = raw.replace("%block_break%", String.valueOf(total));
            raw = raw.replace("%timereset%",   timer);
            // The keys are literal placeholder tokens. No default token such as %top1% occurs
            // inside another such as %top1b%, so HashMap iteration order does not change the
            // result.
            for (Map.Entry<String, String> e : top.entrySet())
                raw = raw.replace(e.getKey(), e.getValue());
            // Colorizing runs after substitution so that color codes in block names and the timer
            // are translated as well.
            raw = ColorUtil.colorize(raw);
            if (raw.trim().isEmpty()) raw = " ";
            result.add(raw);
        }
        return result;
    }

    /** Fallback: computes total progress directly. */
    private int computeTotal(String blockId) {
        // Sums every player's count for the block. For example, {A: 3, B: 5} gives 8, and a block
        // with no progress map gives 0.
        Map<String, Integer> prog = playerProgress.get(blockId);
        if (prog == null) return 0;
        int t = 0; for (int v : prog.values()) t += v; return t;
    }

    /** Fallback: computes top-3 players directly. */
    private Map<String, String> computeTopPlayers(String blockId) {
        // Starts from the defaults so that unfilled ranks show None and 0. The list is sorted
        // descending by count, and List.sort is stable, so ties keep the map's iteration order.
        // For example, {A: 3, B: 7} yields %top1% B (7), %top2% A (3) and %top3% None (0).
        Map<String, String> top = defaultTop();
        Map<String, Integer> prog = playerProgress.get(blockId);
        if (prog == null || prog.isEmpty()) return top;
        List<Map.Entry<String,Integer>> sorted = new ArrayList<>(prog.entrySet());
        sorted.sort((a, b) -> b.getValue().compareTo(a.getValue()));
        // Rank i uses keys[i*2] for the name and keys[i*2+1] for the count.
        String[] keys = {"%top1%","%top1b%","%top2%","%top2b%","%top3%","%top3b%"};
        for (int i = 0; i < Math.min(3, sorted.size()); i++) {
            top.put(keys[i * 2],     sorted.get(i).getKey());
            top.put(keys[i * 2 + 1], String.valueOf(sorted.get(i).getValue()));
        }
        return top;
    }

    private static Map<String, String> defaultTop() {
        // A fresh mutable map is built on each call because computeTopPlayers writes the ranks
        // into it.
        Map<String, String> m = new HashMap<>();
        m.put("%top1%","None");  m.put("%top1b%","0");
        m.put("%top2%","None");  m.put("%top2b%","0");
        m.put("%top3%","None");  m.put("%top3b%","0");
        return m;
    }

    private List<String> getConfigLines() {
        if (plugin.getConfigManager() != null && plugin.getConfigManager().getConfig() != null)
            return plugin.getConfigManager().getHologramLines();
        return Collections.emptyList();
    }

    private double getHologramHeight() {
        if (plugin.getConfigManager() != null && plugin.getConfigManager().getConfig() != null)
            return plugin.getConfigManager().getHologramHeight();
        // A height of 4.5 blocks is used when no config is loaded.
        return 4.5;
    }

    // ── Utility ───────────────────────────────────────────────────────────────

    public void removeHologramForBlock(String blockId) {
        // Unlike creation and update, removal does not check bridge availability first.
        bridge.remove(PREFIX + blockId);
        if (plugin.isDebugMode())
            plugin.getLogger().info("Removed hologram: " + PREFIX + blockId);
    }

    public void moveHologram(String blockId, Location newLoc) {
        // Applies the same 0.5 / height / 0.5 offset as createHologram, so a moved hologram keeps
        // the same position relative to its block.
        Location target = newLoc.clone().add(0.5, getHologramHeight(), 0.5);
        bridge.move(PREFIX + blockId, target);
        if (plugin.isDebugMode())
            plugin.getLogger().info("Hologram " + PREFIX + blockId + " moved to " + target);
    }

    public int getHologramCount() {
        if (!bridge.isAvailable()) return 0;
        int c = 0;
        // Only ids present in blockRewards are counted, so holograms under other names are not
        // included.
        for (String id : blockRewards.keySet())
            if (bridge.exists(PREFIX + id)) c++;
        return c;
    }

    public boolean hasHologram(String blockId) { return bridge.exists(PREFIX + blockId); }

    public boolean isHologramsAvailable() { return bridge.isAvailable(); }

    @Deprecated
    public static boolean isDecentHologramsAvailable() {
        // Probes the same class as createBridge. RewardManager calls it at load time to decide
        // whether a block's hologram flag may be active.
        try { Class.forName("eu.decentsoftware.holograms.api.DHAPI"); return true; }
        catch (ClassNotFoundException e) { return false; }
    }

    public Map<String, Object> getPerformanceStats() {
        Map<String, Object> s = new HashMap<>();
        s.put("totalHolograms",      getHologramCount());
        s.put("currentlyUpdating",   currentlyUpdating.size());
        s.put("maxConcurrentUpdates",maxConcurrentUpdates);
        s.put("updateOnlyWhenChanged",updateOnlyWhenChanged);
        s.put("hologramsAvailable",  bridge.isAvailable());
        return s;
    }

    /**
     * Re-reads only the throttle settings. The bridge and the task manager are left unchanged.
     */
    public void reloadOptimizationConfig() { loadConfig(); }
}
