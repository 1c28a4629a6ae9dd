/*
 * Plays rounds through TestServer. Breaks count toward a block's goal, and completing it rewards
 * the top player and starts the cooldown. Inactivity resets and progress messages also reach the
 * player. Cooldown and inactivity limits run on the real clock, so the tests sleep past them
 * before ticking.
 */
package dev.galritro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.decentsoftware.holograms.api.DHAPI;
import eu.decentsoftware.holograms.api.holograms.Hologram;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Material;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GameTest {

    @TempDir
    Path folder;

    TestServer server;

    @AfterEach
    void stop() {
        server.stop();
    }

    @Test
    void aRoundRewardsTheTopPlayerThenTheBlockRestsOnItsCooldown() throws Exception {
        server = new TestServer(folder, TestServer.ONE_BLOCK);
        // With a goal of 3, two breaks leave 2/3.
        server.run("join alice", "join bob", "break alice 0 64 0", "break bob 0 64 0");
        assertTrue(server.run("lbbr list").contains("diamond - Diamond : 2/3 [Active]"));

        // The third break completes the round. The first player, with 2 of the 3 breaks, is the
        // top player and is named in the broadcast.
        List<String> completion = server.run("break alice 0 64 0");
        assertTrue(completion.contains("[broadcast] [LotusBBR] alice completed Diamond with 2 blocks!"));
        assertTrue(completion.contains("[sound to alice] ENTITY_PLAYER_LEVELUP"));
        // The reward command appears only after a tick, with %player% filled in for the top player
        // alone.
        server.tick(1);
        assertTrue(server.said("[console command] give alice diamond 5"));
        assertFalse(server.said("give bob"));
        assertEquals(Material.BEDROCK, server.block(0, 64, 0));
        assertTrue(server.run("lbbr list").contains("diamond - Diamond : 0/3 [Cooldown]"));

        // Sleeps past the 1-second cooldown, then ticks so the block is put back and announced.
        Thread.sleep(1100);
        server.tick(100);
        assertEquals(Material.DIAMOND_ORE, server.block(0, 64, 0));
        assertTrue(server.said("[broadcast] [LotusBBR] Diamond is back at world 0 64 0!"));
    }

    @Test
    void aBreakDuringTheCooldownCountsNothingAndOtherBlocksBreakAsUsual() throws Exception {
        server = new TestServer(folder, TestServer.ONE_BLOCK.replace("Cooldown: 1", "Cooldown: 600"));
        // The first three breaks complete the block. The fourth falls within the 600-second
        // cooldown and leaves the count at 0/3.
        server.run("join alice", "break alice 0 64 0", "break alice 0 64 0", "break alice 0 64 0", "break alice 0 64 0");
        assertEquals(Material.BEDROCK, server.block(0, 64, 0));
        assertTrue(server.run("lbbr list").contains("diamond - Diamond : 0/3 [Cooldown]"));

        // A block that is not a reward block breaks to air as usual.
        server.run("break alice 5 63 5");
        assertEquals(Material.AIR, server.block(5, 63, 5));
    }

    @Test
    void inactivityDropsTheProgressAndTellsThePlayer() throws Exception {
        // Both limits drop to 1, so one second without breaks resets the progress at the next
        // check.
        server = new TestServer(folder, TestServer.ONE_BLOCK, "inactive-reset: 600", "inactive-reset: 1",
                "inactivityCheckInterval: 60", "inactivityCheckInterval: 1");
        server.run("join alice", "break alice 0 64 0");
        // The hologram's updates from here on, by thread: the check runs on the server's thread
        List<Thread> updaters = new CopyOnWriteArrayList<>();
        Hologram hologram = DHAPI.getHologram("lbbr_diamond");
        // Swaps the hologram for one that records the thread of each setLines call. It keeps the
        // same location and lines, and DHAPI.getHologram now returns it.
        DHAPI.holograms().put("lbbr_diamond", new Hologram(hologram.getLocation(), hologram.getLines()) {
            @Override public void setLines(List<String> lines) {
                updaters.add(Thread.currentThread());
                super.setLines(lines);
            }
        });
        Thread.sleep(1100);
        server.tick(1200);
        server.tickUntil(() -> server.said("[to alice] [LotusBBR] Your progress on Diamond was reset for inactivity (1 blocks lost).")
                && !updaters.isEmpty());
        assertTrue(server.run("lbbr list").contains("diamond - Diamond : 0/3 [Active]"));
        // Exactly one update is expected, made on the thread that runs the ticks.
        assertEquals(List.of(Thread.currentThread()), updaters);
    }

    @Test
    void theProgressMessageTellsThePlayerTheirCount() throws Exception {
        server = new TestServer(folder, null);
        // The template's block needs 10. The two breaks are reported together in one message as
        // +2, sent within the hundred ticks.
        server.run("join alice", "break alice 0 64 0", "break alice 0 64 0");
        server.tick(100);
        assertTrue(server.said("[to alice] [LotusBBR] Diamond Block: +2 (you: 2, total: 2/10)"));
    }
}
