/*
 * Runs five repeating Bukkit tasks over a shared GameState: they expire block cooldowns, refresh
 * holograms of blocks on cooldown, wipe the progress of inactive players, save data periodically,
 * and send throttled progress chat messages. It also keeps a cache of each block's total progress
 * and top-three placeholder map. The cache is rebuilt on read once it is older than five seconds,
 * and inactivity removals clear it. Intervals are read from config at construction and by
 * reloadTaskConfig, but a timer already scheduled keeps its period until it is started again. The
 * status methods count a task as active while its handle is non-null.
 */
package dev.galritro.managers;

import dev.galritro.LotusBBR;
import dev.galritro.models.BlockReward;
import dev.galritro.state.GameState;
import dev.galritro.util.ColorUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

/**
 * Manages in-game maintenance tasks:
 * - Leaderboard cache
 * - Cooldown polling
 * - Hologram refresh for blocks on cooldown
 * - Inactivity check
 * - Auto-save
 * - Progress chat messages
 */
public class TaskManagerSimple implements TaskManager {

    private final LotusBBR plugin;
    private final HologramManager hologramManager;
    private final DatabaseManager databaseManager;

    /**
     * Shared game maps: the tasks below read and change them, and the reward and hologram managers
     * work on the same data.
     */
    private final GameState state;

    // ── Cache ─────────────────────────────────────────────────────────────
    private final Map<String, Integer>             totalProgressCache = new HashMap<>();
    /**
     * Maps a block id to a placeholder map such as %top1% to a name and %top1b% to that name's
     * count.
     */
    private final Map<String, Map<String, String>> topPlayersCache    = new HashMap<>();
    /**
     * Zero makes the first read see a huge age, so the first cache read always rebuilds.
     */
    private       long                             lastCacheUpdate    = 0;
    private static final long                      CACHE_TTL_MS       = 5_000L;

    // ── Tasks ─────────────────────────────────────────────────────────────
    private BukkitTask cooldownTask;
    private BukkitTask hologramRefreshTask;
    private BukkitTask inactivityTask;
    private BukkitTask autoSaveTask;
    private BukkitTask progressMsgTask;

    // ── Intervals (seconds) ───────────────────────────────────────────────
    private int     cooldownCheckInterval;
    private int     inactivityCheckInterval;
    private int     autoSaveInterval;
    private int     progressMessageInterval;
    /**
     * Chooses between the future-returning saveData and saveDataSync, and whether the inactivity
     * check is re-queued through the scheduler.
     */
    private boolean asyncOperations;

    // ─────────────────────────────────────────────────────────────────────
    public TaskManagerSimple(LotusBBR plugin,
                             HologramManager hologramManager,
                             DatabaseManager databaseManager,
                             GameState state) {
        this.plugin           = plugin;
        this.hologramManager  = hologramManager;
        this.databaseManager  = databaseManager;
        this.state            = state;
        // The intervals must be loaded here, because runTaskTimer reads them at the moment each
        // task is scheduled.
        loadConfig();
    }

    private void loadConfig() {
        // The cooldown poll period comes from the hologramUpdateInterval key; the default of 5
        // seconds becomes 100 ticks when scheduled.
        cooldownCheckInterval   = plugin.getConfigManager().getConfig().getInt("Optimization.tasks.hologramUpdateInterval", 5);
        inactivityCheckInterval = plugin.getConfigManager().getConfig().getInt("Optimization.tasks.inactivityCheckInterval", 60);
        autoSaveInterval        = plugin.getConfigManager().getConfig().getInt("Optimization.tasks.autoSaveInterval", 300);
        progressMessageInterval = plugin.getConfigManager().getConfig().getInt("Optimization.tasks.progressMessageInterval", 5);
        asyncOperations         = plugin.getConfigManager().getConfig().getBoolean("Optimization.performance.asyncOperations", true);

        if (plugin.isDebugMode()) {
            plugin.log("&7TaskManager config — cooldownCheck: &e" + cooldownCheckInterval
                    + "s&7, inactivity: &e" + inactivityCheckInterval
                    + "s&7, autoSave: &e" + autoSaveInterval
                    + "s&7, progressMsg: &e" + progressMessageInterval
                    + "s&7, async: &e" + asyncOperations);
        }
    }

    // ── Cache API ─────────────────────────────────────────────────────────

    public int getCachedTotalProgress(String blockId) {
        // Rebuilding first keeps the returned total at most CACHE_TTL_MS old.
        refreshCacheIfStale();
        // Blocks missing from blockRewards, or with no progress at all, read as 0.
        return totalProgressCache.getOrDefault(blockId, 0);
    }

    public Map<String, String> getCachedTopPlayers(String blockId) {
        refreshCacheIfStale();
        // defaultTop() is evaluated on every call, even when the map holds the id, because Java
        // evaluates arguments eagerly.
        return topPlayersCache.getOrDefault(blockId, defaultTop());
    }

    @Override
    public void clearAllCache() {
        totalProgressCache.clear();
        topPlayersCache.clear();
        // Resetting the timestamp to 0 makes the next cache read rebuild.
        lastCacheUpdate = 0;
        if (plugin.isDebugMode()) plugin.getLogger().info("Cache cleared.");
    }

    private void refreshCacheIfStale() {
        // Example: with lastCacheUpdate at 10_000 and now at 15_001, the age of 5001 exceeds 5000,
        // so the cache rebuilds; at exactly 15_000 it does not.
        if (System.currentTimeMillis() - lastCacheUpdate > CACHE_TTL_MS) {
            rebuildCache();
        }
    }

    private void rebuildCache() {
        // Only ids in blockRewards are refreshed; entries for other ids stay in the maps until
        // clearAllCache runs.
        for (String id : state.blockRewards.keySet()) {
            int total = 0;
            Map<String, Integer> prog = state.playerProgress.get(id);
            // Sums every player's count for the block, e.g. {a=3, b=5} gives 8.
            if (prog != null) for (int v : prog.values()) total += v;
            totalProgressCache.put(id, total);
            topPlayersCache.put(id, buildTop(id));
        }
        // The timestamp is taken after the loop, so the TTL counts from the end of the rebuild.
        lastCacheUpdate = System.currentTimeMillis();
    }

    private Map<String, String> buildTop(String blockId) {
        Map<String, String> top = defaultTop();
        Map<String, Integer> prog = state.playerProgress.get(blockId);
        // A block with no progress keeps the None/0 placeholders.
        if (prog == null || prog.isEmpty()) return top;

        List<Map.Entry<String, Integer>> sorted = new ArrayList<>(prog.entrySet());
        // Sorts by count, highest first; List.sort is stable, so ties keep the entry set's
        // iteration order.
        sorted.sort((a, b) -> b.getValue().compareTo(a.getValue()));

        String[] keys = {"%top1%", "%top1b%", "%top2%", "%top2b%", "%top3%", "%top3b%"};
        // Example: sorted [b=5, a=3] sets %top1%=b, %top1b%=5, %top2%=a, %top2b%=3, and leaves
        // %top3% as None and %top3b% as 0.
        for (int i = 0; i < Math.min(3, sorted.size()); i++) {
            top.put(keys[i * 2],     sorted.get(i).getKey());
            top.put(keys[i * 2 + 1], String.valueOf(sorted.get(i).getValue()));
        }
        return top;
    }

    /**
     * Builds a fresh mutable map each time, so callers that fill it in share nothing.
     */
    private static Map<String, String> defaultTop() {
        Map<String, String> m = new HashMap<>();
        m.put("%top1%", "None");  m.put("%top1b%", "0");
        m.put("%top2%", "None"); m.put("%top2b%", "0");
        m.put("%top3%", "None");m.put("%top3b%", "0");
        return m;
    }

    // ── Task lifecycle ────────────────────────────────────────────────────

    @Override
    public void startMaintenanceTasks() {
        // Cancelling first means a second call replaces the timers instead of doubling them.
        cancelAllTasks();
        startCooldownTask();
        startHologramRefreshTask();
        startInactivityTask();
        startAutoSaveTask();
        startProgressMsgTask();
        if (plugin.isDebugMode()) plugin.log("&7Maintenance tasks started.");
    }

    private void startCooldownTask() {
        // Runs on the main thread; the first run comes after 100 ticks (5 seconds at 20 ticks per
        // second), then every interval times 20 ticks.
        cooldownTask = new BukkitRunnable() {
            @Override public void run() {
                // Every task skips its work while the plugin reports that it is initializing.
                if (plugin.isInitializing()) return;
                if (state.blockCooldowns.isEmpty()) return;
                checkCooldowns();
            }
        }.runTaskTimer(plugin, 100L, cooldownCheckInterval * 20L);
    }

    private void startHologramRefreshTask() {
        // Runs every second, but only updates blocks that have holograms enabled and an entry in
        // blockCooldowns.
        hologramRefreshTask = new BukkitRunnable() {
            @Override public void run() {
                if (plugin.isInitializing()) return;
                for (Map.Entry<String, BlockReward> entry : state.blockRewards.entrySet()) {
                    String id = entry.getKey();
                    if (entry.getValue().isHologramEnabled()
                            && state.blockCooldowns.containsKey(id)) {
                        hologramManager.updateHologram(id);
                    }
                }
            }
        }.runTaskTimer(plugin, 20L, 20L);
    }

    private void startInactivityTask() {
        inactivityTask = new BukkitRunnable() {
            @Override public void run() {
                if (plugin.isInitializing()) return;
                // The timer already runs on the main thread; with asyncOperations the check is
                // only queued for the next tick with runTask, and is not moved off that thread.
                if (asyncOperations) {
                    plugin.getServer().getScheduler().runTask(plugin, () -> checkInactivity());
                } else {
                    checkInactivity();
                }
            }
        }.runTaskTimer(plugin, 1200L, inactivityCheckInterval * 20L);
    }

    private void startAutoSaveTask() {
        autoSaveTask = new BukkitRunnable() {
            @Override public void run() {
                if (plugin.isInitializing()) return;
                if (asyncOperations) {
                    // The completion log runs in the future's callback, so it fires only after
                    // saveData's stage completes normally.
                    databaseManager.saveData().thenRun(() ->
                        { if (plugin.isDebugMode()) plugin.getLogger().info("Auto-save complete (async)."); });
                } else {
                    // Blocks the timer's thread until the save returns.
                    databaseManager.saveDataSync();
                    if (plugin.isDebugMode()) plugin.getLogger().info("Auto-save complete (sync).");
                }
            }
        }.runTaskTimer(plugin, autoSaveInterval * 20L, autoSaveInterval * 20L);
    }

    private void startProgressMsgTask() {
        progressMsgTask = new BukkitRunnable() {
            @Override public void run() {
                if (plugin.isInitializing()) return;
                // The first message pass runs after 100 ticks, then every progressMessageInterval
                // seconds.
                sendProgressMessages();
            }
        }.runTaskTimer(plugin, 100L, progressMessageInterval * 20L);
    }

    // ── Task logic ────────────────────────────────────────────────────────

    private void checkCooldowns() {
        // Expired ids are gathered first, so finishCooldown and the hologram update run after the
        // iteration has ended and outside the lock.
        List<String> done = new ArrayList<>();
        long now = System.currentTimeMillis();
        // The lock only excludes other code that synchronizes on the same map object.
        synchronized (state.blockCooldowns) {
            for (Map.Entry<String, Long> e : state.blockCooldowns.entrySet()) {
                // Values are expiry times in epoch milliseconds; >= treats a cooldown as finished
                // at its exact expiry millisecond.
                if (now >= e.getValue()) done.add(e.getKey());
            }
        }
        for (String id : done) {
            plugin.getRewardManager().finishCooldown(id);
            hologramManager.updateHologram(id);
        }
    }

    private void sendProgressMessages() {
        long now = System.currentTimeMillis();
        for (String blockId : state.playerRecentProgress.keySet()) {
            // A block is skipped unless both the recent-count map and the last-message map exist
            // for it.
            Map<String, Integer> recent = state.playerRecentProgress.get(blockId);
            Map<String, Long>    lastTime = state.playerLastProgressMsg.get(blockId);
            if (recent == null || lastTime == null) continue;

            // The loop walks a snapshot of the names, because counts are rewritten during the
            // loop.
            for (String name : new HashSet<>(recent.keySet())) {
                Integer count = recent.get(name);
                if (count == null || count == 0) continue;

                Long last = lastTime.get(name);
                // Throttle example: with an interval of 5, the window is 5000 ms, so a last
                // message at 1000 and now at 5500 gives 4500 < 5000 and the name is skipped; its
                // count is not reset and keeps growing.
                if (last != null && (now - last) < progressMessageInterval * 1000L) continue;

                Player p = Bukkit.getPlayer(name);
                if (p != null && p.isOnline()) {
                    sendProgressMsg(p, blockId, name, count);
                    // The send time is recorded only when a message actually goes out.
                    lastTime.put(name, now);
                }
                // The count is zeroed even for offline players, so their unsent recent progress is
                // dropped.
                recent.put(name, 0);
            }
        }
    }

    private void sendProgressMsg(Player p, String blockId, String playerName, int recent) {
        BlockReward r = state.blockRewards.get(blockId);
        // A block id with no reward definition sends nothing.
        if (r == null) return;

        // The total comes from the reward manager, not from this class's cache.
        int total = plugin.getRewardManager().getTotalProgress(blockId);
        Map<String, Integer> prog = state.playerProgress.get(blockId);
        int mine = prog == null ? 0 : prog.getOrDefault(playerName, 0);

        p.sendMessage(plugin.getMessageManager().getMessage("game.progress_message",
                "%block_name%",        color(r.getName()),
                "%total_progress%",    String.valueOf(total),
                "%max_progress%",      String.valueOf(r.getBlockBreak()),
                "%player_progress%",   String.valueOf(mine),
                "%recent_blocks%",     String.valueOf(recent)));
    }

    private void checkInactivity() {
        int resetSecs = plugin.getConfigManager().getInactiveReset();
        // A reset value of -1 turns the inactivity wipe off.
        if (resetSecs == -1) return;

        long now     = System.currentTimeMillis();
        // Example: 600 seconds gives 600_000 ms; a player last active 600_001 ms ago is removed.
        long resetMs = resetSecs * 1000L;

        for (String blockId : state.playerLastActivity.keySet()) {
            Map<String, Long>    lastA = state.playerLastActivity.get(blockId);
            Map<String, Integer> prog  = state.playerProgress.get(blockId);
            if (lastA == null || prog == null) continue;

            List<String> toRemove = new ArrayList<>();
            // Names are collected before any removal, so lastA is not changed while it is being
            // iterated.
            for (Map.Entry<String, Long> e : lastA.entrySet()) {
                if (now - e.getValue() > resetMs) toRemove.add(e.getKey());
            }
            if (toRemove.isEmpty()) continue;

            for (String name : toRemove) {
                int lost = prog.getOrDefault(name, 0);
                // Progress and the activity entry are removed even when the count is 0, but only a
                // positive loss is logged and announced.
                prog.remove(name);
                lastA.remove(name);
                if (lost > 0) {
                    if (plugin.isDebugMode())
                        plugin.getLogger().info("Player " + name + " progress reset on " + blockId
                                + " due to inactivity (" + lost + " blocks lost).");
                    notifyInactivity(name, blockId, lost);
                }
            }
            // Clears the whole cache for every block, once per block that had removals, so cached
            // totals and top lists no longer include the wiped players.
            clearAllCache();
            hologramManager.updateHologram(blockId);
        }
    }

    private void notifyInactivity(String playerName, String blockId, int lost) {
        Player p = Bukkit.getPlayer(playerName);
        // Bukkit.getPlayer(String) finds only online players, so an offline player is silently not
        // told.
        if (p == null) return;
        BlockReward r = state.blockRewards.get(blockId);
        if (r == null) return;
        p.sendMessage(plugin.getMessageManager().getMessage("game.inactivity_reset",
                "%block_name%",    color(r.getName()),
                "%lost_blocks%",   String.valueOf(lost)));
    }

    // ── Stop / status ─────────────────────────────────────────────────────

    @Override
    public void cancelAllTasks() {
        // Each handle is nulled after cancelling, which is how areTasksRunning, getTaskStatus and
        // restartTask see the task as stopped.
        cancel(cooldownTask);          cooldownTask         = null;
        cancel(hologramRefreshTask);   hologramRefreshTask  = null;
        cancel(inactivityTask);        inactivityTask       = null;
        cancel(autoSaveTask);          autoSaveTask         = null;
        cancel(progressMsgTask);       progressMsgTask      = null;
    }

    @Override
    public boolean areTasksRunning() {
        // True only when all five handles are set.
        return cooldownTask != null && hologramRefreshTask != null
                && inactivityTask != null && autoSaveTask != null && progressMsgTask != null;
    }

    @Override
    public String getTaskStatus() {
        int active = 0;
        if (cooldownTask        != null) active++;
        if (hologramRefreshTask != null) active++;
        if (inactivityTask      != null) active++;
        if (autoSaveTask        != null) active++;
        if (progressMsgTask     != null) active++;
        // Example: with two tasks cancelled, this returns "3/5 tasks active".
        return active + "/5 tasks active";
    }

    @Override
    public void restartTask(String name) {
        // Names are matched case-insensitively, and a task is started only if its handle is null;
        // a running task is left as it is, not restarted.
        switch (name.toLowerCase()) {
            case "cooldown"   -> { if (cooldownTask        == null) startCooldownTask(); }
            case "hologram"   -> { if (hologramRefreshTask == null) startHologramRefreshTask(); }
            case "inactivity" -> { if (inactivityTask      == null) startInactivityTask(); }
            case "autosave"   -> { if (autoSaveTask        == null) startAutoSaveTask(); }
            case "progress"   -> { if (progressMsgTask     == null) startProgressMsgTask(); }
            default -> plugin.getLogger().warning("Unknown task: " + name
                    + ". Valid: cooldown, hologram, inactivity, autosave, progress");
        }
    }

    @Override
    public void forceSave() {
        // Uses the same asyncOperations choice as auto-save, but always logs, not only in debug
        // mode.
        if (asyncOperations) {
            databaseManager.saveData().thenRun(() -> plugin.getLogger().info("Force-save complete (async)."));
        } else {
            databaseManager.saveDataSync();
            plugin.getLogger().info("Force-save complete (sync).");
        }
    }

    @Override
    public Map<String, Boolean> getDetailedTaskStatus() {
        // The keys here differ from the short names that restartTask and isTaskActive accept.
        Map<String, Boolean> s = new HashMap<>();
        s.put("cooldown_check",    cooldownTask        != null);
        s.put("hologram_refresh",  hologramRefreshTask != null);
        s.put("inactivity_check",  inactivityTask      != null);
        s.put("auto_save",         autoSaveTask        != null);
        s.put("progress_message",  progressMsgTask     != null);
        return s;
    }

    @Override
    public boolean isTaskActive(String name) {
        // Unknown names report false instead of logging a warning.
        return switch (name.toLowerCase()) {
            case "cooldown"   -> cooldownTask        != null;
            case "hologram"   -> hologramRefreshTask != null;
            case "inactivity" -> inactivityTask      != null;
            case "autosave"   -> autoSaveTask        != null;
            case "progress"   -> progressMsgTask     != null;
            default           -> false;
        };
    }

    /**
     * Only the fields change; timers already running keep their old periods until
     * startMaintenanceTasks or restartTask schedules them again.
     */
    public void reloadTaskConfig() { loadConfig(); }

    // ── Helpers ───────────────────────────────────────────────────────────

    private static void cancel(BukkitTask t) {
        // A null handle is ignored, and any exception from cancel is swallowed so the remaining
        // tasks still get cancelled.
        if (t != null) try { t.cancel(); } catch (Exception ignored) {}
    }

    private static String color(String s) {
        // Applies ColorUtil's colour formatting to block names before they go into messages.
        return ColorUtil.colorize(s);
    }
}
