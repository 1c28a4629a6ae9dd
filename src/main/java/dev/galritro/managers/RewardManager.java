/*
 * Turns block definitions from configuration into BlockReward objects stored in the shared
 * GameState, places each block in the world, and handles rewards and cooldowns. giveRewards picks
 * the player with the most breaks, runs the block's console commands for that player, plays a
 * sound and broadcasts the result. startCooldown records an end time and turns the block to
 * bedrock, and finishCooldown restores its material. The end times in state.blockCooldowns decide
 * which material loadBlocks places and the reset timer text shown on holograms. A location change
 * updates the world, the spatial index, the hologram and the config file.
 */
package dev.galritro.managers;

import dev.galritro.LotusBBR;
import dev.galritro.models.BlockReward;
import dev.galritro.state.GameState;
import dev.galritro.util.ColorUtil;
import dev.galritro.util.SoundHelper;
import dev.galritro.util.VersionHelper;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Player;

/**
 * Owns block reward logic: loading, cooldowns, commands, and reset helpers.
 *
 * <p>All mutable game data lives in {@link GameState}; this class holds
 * no HashMaps of its own.
 */
public class RewardManager {

    private final LotusBBR plugin;
    /**
     * Shared state that other managers also read. Every map used here is accessed through it.
     */
    private final GameState state;

    public RewardManager(LotusBBR plugin, GameState state) {
        this.plugin = plugin;
        this.state  = state;
    }

    // ── Loading ───────────────────────────────────────────────────────────────

    public void loadBlocks() {
        // Clearing the map and the index first means ids removed from the config disappear on
        // reload. Entries that fail to parse are logged and skipped, so one bad block does not
        // stop the others from loading.
        state.blockRewards.clear();
        state.clearIndex();

        if (!plugin.getConfigManager().hasBlockRewards()) {
            plugin.getLogger().warning("No blocks configured in blocks.yml.");
            return;
        }

        // Checked once per load. A block's hologram flag ends up true only when it is configured
        // and DecentHolograms is present.
        boolean holosAvailable = HologramManager.isDecentHologramsAvailable();

        for (String id : plugin.getConfigManager().getBlockRewardIds()) {
            BlockReward r = createFromConfig(id, holosAvailable);
            if (r == null) continue;

            state.blockRewards.put(id, r);
            // Index the block's location
            state.indexBlock(id, r.getLocation());

            // A stored end time that is still in the future puts the block back as bedrock. An
            // expired end time counts as not in cooldown, so the block gets its configured
            // material even though the entry remains.
            if (isBlockInCooldown(id)) {
                r.getLocation().getBlock().setType(Material.BEDROCK);
                if (plugin.isDebugMode())
                    plugin.getLogger().info("Block " + id + " loaded in COOLDOWN (BEDROCK)");
            } else {
                r.getLocation().getBlock().setType(r.getMaterial());
                if (plugin.isDebugMode())
                    plugin.getLogger().info("Block " + id + " loaded ACTIVE (" + r.getMaterial().name() + ")"
                        + (r.isHologramEnabled() ? " [hologram ON]" : " [hologram OFF]"));
            }

            // Initialise the per-player maps for this block
            state.initPlayerMaps(id);
        }

        // Validate sound once at load time
        String soundName = plugin.getConfigManager().getConfig()
            .getString("Sound.name", "FIREWORK");
        // An invalid sound name is only logged, and loading still completes.
        if (!SoundHelper.isValid(soundName)) {
            plugin.log("&cSound '&e" + soundName + "&c' is not valid on this server version. "
                + "Check config.yml Sound.name.");
        }
    }

    private BlockReward createFromConfig(String id, boolean holosAvailable) {
        // Returns null for any problem. Missing coords or world, an unknown world, an invalid
        // material, and number-parsing or other exceptions are each logged as severe.
        try {
            String name      = plugin.getConfigManager().getBlockRewardProperty(id, "Name");
            int    cooldown  = plugin.getConfigManager().getBlockRewardInt(id, "Cooldown");
            String blockType = plugin.getConfigManager().getBlockRewardProperty(id, "Block");
            int    breaks    = plugin.getConfigManager().getBlockRewardInt(id, "Blockbreak");
            boolean hologram = plugin.getConfigManager().getBlockRewardBoolean(id, "Hologram");
            List<String> coords   = plugin.getConfigManager().getBlockRewardList(id, "Coords");
            String world          = plugin.getConfigManager().getBlockRewardProperty(id, "World");
            List<String> commands = plugin.getConfigManager().getBlockRewardList(id, "Commands");

            // At least three coords are needed, read as x, y and z decimals. Any extra entries are
            // ignored.
            if (coords.size() < 3 || world == null) {
                plugin.getLogger().severe("Incomplete config for block '" + id
                    + "' (missing coords or world).");
                return null;
            }

            World w = Bukkit.getWorld(world);
            if (w == null) {
                plugin.getLogger().severe("World '" + world + "' not found for block '" + id + "'.");
                return null;
            }

            // validateMaterial returns an error message, or null when the name resolves, which is
            // what gates the getMaterial call below.
            String matError = VersionHelper.validateMaterial(blockType);
            if (matError != null) {
                plugin.getLogger().severe("Block '" + id + "': " + matError);
                return null;
            }

            Material mat = VersionHelper.getMaterial(blockType);
            boolean  holoActive = hologram && holosAvailable;
            Location loc = new Location(w, Double.parseDouble(coords.get(0)),
                                           Double.parseDouble(coords.get(1)),
                                           Double.parseDouble(coords.get(2)));

            return new BlockReward(id, name, cooldown, mat, breaks, holoActive, loc, commands);
        } catch (Exception e) {
            plugin.getLogger().severe("Error loading block '" + id + "': " + e.getMessage());
            if (plugin.isDebugMode()) e.printStackTrace();
            return null;
        }
    }

    // ── Rewards ───────────────────────────────────────────────────────────────

    public void giveRewards(String blockId, Map<String, Integer> blockProgress) {
        // Only a strictly greater count replaces the leader, so a tie such as {A: 5, B: 5} goes to
        // whichever player the map yields first. If nobody has more than zero breaks, no reward is
        // given.
        BlockReward r = state.blockRewards.get(blockId);
        if (r == null || blockProgress.isEmpty()) return;

        String topPlayer = null; int maxBreaks = 0;
        for (Map.Entry<String, Integer> e : blockProgress.entrySet()) {
            if (e.getValue() > maxBreaks) { maxBreaks = e.getValue(); topPlayer = e.getKey(); }
        }
        if (topPlayer == null || maxBreaks == 0) return;

        executeCommands(r, topPlayer);
        playRewardSound(topPlayer);
        broadcastCompletion(r, topPlayer, maxBreaks);
    }

    private void executeCommands(BlockReward r, String playerName) {
        for (String cmd : r.getCommands()) {
            // %player% is replaced before colorizing. Each command is then scheduled with runTask,
            // so it is dispatched as the console on the main server thread on a later tick.
            String c = color(cmd.replace("%player%", playerName));
            plugin.getServer().getScheduler().runTask(plugin, () ->
                Bukkit.dispatchCommand(Bukkit.getConsoleSender(), c));
        }
    }

    private void playRewardSound(String playerName) {
        // The reward sound is played only when sounds are enabled and the winner is online, and
        // volume and pitch are read from the config on each call.
        if (!plugin.getConfigManager().getConfig().getBoolean("Sound.enabled", true)) return;
        Player player = Bukkit.getPlayer(playerName);
        if (player == null || !player.isOnline()) return;

        String soundName = plugin.getConfigManager().getConfig()
            .getString("Sound.name", "FIREWORK");
        float volume = (float) plugin.getConfigManager().getConfig()
            .getDouble("Sound.volume", 1.0);
        float pitch  = (float) plugin.getConfigManager().getConfig()
            .getDouble("Sound.pitch", 1.0);

        SoundHelper.play(player, soundName, volume, pitch);
    }

    private void broadcastCompletion(BlockReward r, String winner, int winnerBlocks) {
        String msg = plugin.getMessageManager().getMessage("game.block_completed",
            "%block_name%",     color(r.getName()),
            "%winner%",         winner,
            "%winner_blocks%",  String.valueOf(winnerBlocks));
        Bukkit.broadcastMessage(msg);
    }

    // ── Cooldown ──────────────────────────────────────────────────────────────

    public void startCooldown(String blockId) {
        BlockReward r = state.blockRewards.get(blockId);
        if (r == null) return;

        // The cooldown is in seconds, and 1000L keeps the product in long arithmetic so that large
        // values do not overflow int. For example, a 300 s cooldown ends at now + 300000 ms. A
        // cooldown of 0 ends immediately, so isBlockInCooldown is already false.
        long end = System.currentTimeMillis() + r.getCooldown() * 1000L;
        state.blockCooldowns.put(blockId, end);
        r.getLocation().getBlock().setType(Material.BEDROCK);

        if (plugin.isDebugMode())
            plugin.getLogger().info("Block " + blockId + " cooldown started — set to BEDROCK.");
    }

    public boolean isBlockInCooldown(String blockId) {
        Long end = state.blockCooldowns.get(blockId);
        // An absent entry counts as not in cooldown. At exactly the end millisecond the comparison
        // is already false.
        return end != null && System.currentTimeMillis() < end;
    }

    public void finishCooldown(String blockId) {
        BlockReward r = state.blockRewards.get(blockId);
        if (r == null) return;

        // The cooldown entry is removed before the material is restored. The broadcast then uses
        // the block's integer coordinates and world name.
        state.blockCooldowns.remove(blockId);
        r.getLocation().getBlock().setType(r.getMaterial());

        Location loc = r.getLocation();
        String msg = plugin.getMessageManager().getMessage("game.block_cooldown_finished",
            "%block_name%", color(r.getName()),
            "%world%",      loc.getWorld().getName(),
            "%x%",          String.valueOf(loc.getBlockX()),
            "%y%",          String.valueOf(loc.getBlockY()),
            "%z%",          String.valueOf(loc.getBlockZ()));
        Bukkit.broadcastMessage(msg);

        if (plugin.isDebugMode())
            plugin.getLogger().info("Block " + blockId
                + " cooldown finished — restored to " + r.getMaterial().name());
    }

    public String getTimeResetString(String blockId) {
        if (!isBlockInCooldown(blockId))
            return plugin.getMessageManager().getMessage("hologram.available");

        // The second check covers time passing after isBlockInCooldown. For example, 3725000 ms
        // left gives 3725 s, which is 1 h 2 min 5 s and formats as "&c01:02:05"; 125000 ms gives
        // "&c02:05".
        long left = state.blockCooldowns.get(blockId) - System.currentTimeMillis();
        if (left <= 0) return plugin.getMessageManager().getMessage("hologram.available");

        long secs = left / 1000;
        long hours = secs / 3600, mins = (secs % 3600) / 60, sec = secs % 60;
        return hours > 0
            ? "&c" + String.format("%02d:%02d:%02d", hours, mins, sec)
            : "&c" + String.format("%02d:%02d",       mins,  sec);
    }

    // ── Location update ───────────────────────────────────────────────────────

    public void updateBlockLocation(String blockId, Location newLoc) {
        BlockReward r = state.blockRewards.get(blockId);
        if (r == null) return;

        // The old position is set to air before the block is placed at the new one.
        r.getLocation().getBlock().setType(Material.AIR);

        // Update the spatial index
        state.reindexBlock(blockId, newLoc);

        r.setLocation(newLoc);

        // The new block takes the same form as the old one, bedrock during cooldown and the
        // configured material otherwise. The new location is written to the config file last.
        if (isBlockInCooldown(blockId))
            newLoc.getBlock().setType(Material.BEDROCK);
        else
            newLoc.getBlock().setType(r.getMaterial());

        if (r.isHologramEnabled())
            plugin.getHologramManager().moveHologram(blockId, newLoc);

        plugin.getConfigManager().updateBlockLocation(blockId, newLoc);
    }

    // ── Progress ──────────────────────────────────────────────────────────────

    public int getTotalProgress(String blockId) {
        // Same sum as HologramManager's fallback. A block without a progress map reports 0.
        Map<String, Integer> prog = state.playerProgress.get(blockId);
        if (prog == null) return 0;
        int total = 0;
        for (int v : prog.values()) total += v;
        return total;
    }

    public void resetBlockProgress(String blockId) {
        // The per-player maps are cleared in place and not removed, so other holders of those maps
        // keep valid, empty instances.
        clearMap(state.playerProgress.get(blockId));
        clearMap(state.playerLastActivity.get(blockId));
        clearMap(state.playerRecentProgress.get(blockId));
        clearMap(state.playerLastProgressMsg.get(blockId));

        // The cooldown is dropped and the material restored, but unlike finishCooldown this sends
        // no broadcast.
        state.blockCooldowns.remove(blockId);

        BlockReward r = state.blockRewards.get(blockId);
        if (r != null) {
            r.getLocation().getBlock().setType(r.getMaterial());
            if (plugin.isDebugMode())
                plugin.getLogger().info("Block " + blockId
                    + " reset — restored to " + r.getMaterial().name());
        }
    }

    // ── Accessors ─────────────────────────────────────────────────────────────

    public BlockReward getBlockReward(String blockId)   { return state.blockRewards.get(blockId); }
    public boolean     hasBlock(String blockId)         { return state.blockRewards.containsKey(blockId); }
    /**
     * Returns a copy, so callers can iterate over it or change it without affecting the shared
     * reward map.
     */
    public Set<String> getBlockIds()                    { return new HashSet<>(state.blockRewards.keySet()); }
    public int         getBlockCount()                  { return state.blockRewards.size(); }

    // ── Helpers ───────────────────────────────────────────────────────────────

    private static void clearMap(Map<?,?> m)   { if (m != null) m.clear(); }
    private static String color(String s)       { return ColorUtil.colorize(s); }
}
