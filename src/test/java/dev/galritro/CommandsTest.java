/*
 * End-to-end checks of the plugin's admin command. Each test starts a server on a fresh temporary
 * folder, feeds it console lines through TestServer, and asserts on the console output, the
 * world's blocks, the data files and the holograms. Output lines prefixed "[to name]" are what
 * that player was sent, and unprefixed ones reached the console. The opped player may use every
 * subcommand, while the other player, never opped, meets the permission checks.
 */
package dev.galritro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.decentsoftware.holograms.api.DHAPI;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.Material;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CommandsTest {

    @TempDir
    Path folder;

    TestServer server;

    @AfterEach
    void stop() {
        server.stop();
    }

    /**
     * Passing null keeps the blocks.yml the plugin writes from its template, and any other text
     * replaces that file. Of the two players who join, only the first is opped.
     */
    private void start(String blocks) throws Exception {
        server = new TestServer(folder, blocks);
        server.run("join alice", "op alice", "join bob");
    }

    /**
     * The console line for the only hologram, since each of these tests has a single block.
     */
    private String hologram() {
        return server.run("holograms").get(0);
    }

    @Test
    void helpListsTheSubcommands() throws Exception {
        start(null);
        List<String> help = server.run("as alice lbbr");
        assertEquals("[to alice] === LotusBBR Commands ===", help.get(0));
        assertTrue(help.contains("[to alice] /lbbr status     - View plugin status"));
    }

    /**
     * The template's one block, diamond, needs 10 breaks, so a single break shows 1/10 and the
     * block stays Active.
     */
    @Test
    void listShowsEachBlockWithItsProgressAndStatus() throws Exception {
        start(null);
        server.run("break alice 0 64 0");
        assertEquals(List.of("=== LotusBBR Blocks ===", "diamond - Diamond Block : 1/10 [Active]"), server.run("lbbr list"));
    }

    @Test
    void tpTakesThePlayerJustAboveTheBlock() throws Exception {
        // The block sits at 0 64 0, so the player lands one block higher, at 0 65 0.
        start(null);
        List<String> out = server.run("as alice lbbr tp diamond");
        assertTrue(out.contains("[alice teleported to world 0 65 0]"));
        assertTrue(out.contains("[to alice] [LotusBBR] Teleported to Diamond Block."));
    }

    @Test
    void resetClearsProgressAndCooldownAndUpdatesTheHologram() throws Exception {
        // A 600-second cooldown keeps the block as bedrock after the three breaks that complete
        // it, so the reset is seen to put the ore back. ONE_BLOCK names the block Diamond and
        // needs 3 breaks.
        start(TestServer.ONE_BLOCK.replace("Cooldown: 1", "Cooldown: 600"));
        server.run("break alice 0 64 0", "break alice 0 64 0", "break alice 0 64 0");
        assertEquals(Material.BEDROCK, server.block(0, 64, 0));
        assertTrue(server.run("lbbr reset diamond").contains("[LotusBBR] Progress of Diamond reset."));
        assertEquals(Material.DIAMOND_ORE, server.block(0, 64, 0));

        // A second round checks that reset also pushes the cleared count to the hologram: 1/3
        // before the reset, 0/3 after.
        server.run("break bob 0 64 0");
        assertTrue(hologram().contains("Blocks mined: 1/3"));
        server.run("lbbr reset diamond");
        assertTrue(hologram().contains("Blocks mined: 0/3"));
        assertTrue(server.run("lbbr list").contains("diamond - Diamond : 0/3 [Active]"));
    }

    @Test
    void setMovesTheBlockAndItsHologramAndTheNewPlaceHolds() throws Exception {
        start(null);
        // Sets the block the player targets, which set then uses as the new place.
        server.run("look alice 3 60 -2");
        assertTrue(server.run("as alice lbbr set diamond").contains("[to alice] [LotusBBR] Diamond Block moved to world 3 60 -2."));
        assertEquals(Material.AIR, server.block(0, 64, 0));
        assertEquals(Material.DIAMOND_ORE, server.block(3, 60, -2));
        String blocks = Files.readString(folder.resolve("plugins/LotusBBR/blocks.yml"));
        // The coordinates are saved as a YAML list, one item per line.
        assertTrue(blocks.contains("- 3\n") && blocks.contains("- 60\n") && blocks.contains("- -2\n"), blocks);
        // Ten ticks let the hologram move. It is centred in x and z and raised by the configured
        // height of 4.5, so a block at 3 60 -2 puts it at 3.5 64.5 -1.5.
        server.tick(10);
        assertEquals("world 3.5 64.5 -1.5", DHAPI.getHologram("lbbr_diamond").getLocation().toString());

        // After the reload rebuilds the block data, a break at the new place must still count.
        server.run("lbbr reload");
        server.tickUntil(() -> server.said("Configuration reloaded."));
        server.tickUntil(() -> !server.plugin.isInitializing());
        server.run("break alice 3 60 -2");
        assertTrue(server.run("lbbr list").contains("diamond - Diamond Block : 1/10 [Active]"));
        server.stop();

        // A fresh server on the same folder, with blocks.yml left as saved, must place the block
        // at the new place and leave the old one empty.
        server = new TestServer(folder, null);
        assertEquals(Material.DIAMOND_ORE, server.block(3, 60, -2));
        assertEquals(Material.AIR, server.block(0, 64, 0));
    }

    @Test
    void debugTurnsOnAndOff() throws Exception {
        start(null);
        assertTrue(server.run("lbbr debug").contains("[LotusBBR] Debug mode enabled."));
        assertTrue(server.plugin.isDebugMode());
        assertTrue(server.run("lbbr debug").contains("[LotusBBR] Debug mode disabled."));
    }

    @Test
    void cleanholoRemovesTheHologramsAndMakesThemAgain() throws Exception {
        start(null);
        // cleanholo empties the hologram map at once and makes the holograms again on a later
        // tick; twenty ticks are enough here.
        server.run("lbbr cleanholo");
        assertTrue(DHAPI.holograms().isEmpty());
        server.tick(20);
        assertTrue(server.said("[LotusBBR] Holograms made again for 1 blocks."));
        assertTrue(DHAPI.holograms().containsKey("lbbr_diamond"));
    }

    @Test
    void statusShowsThePluginsState() throws Exception {
        start(null);
        List<String> status = server.run("lbbr status");
        // The expected values come from the default config and the template's single block: SQLite
        // storage, a 600-second inactive reset, and five tasks, all running.
        assertTrue(status.containsAll(List.of("Version: 1.0.0", "Loaded blocks: 1", "Active holograms: 1",
                "Blocks on cooldown: 0", "Tasks: 5/5 tasks active", "Database: SQLite", "Inactive reset: 600s")), status.toString());
    }

    @Test
    void reloadReadsTheFilesAgain() throws Exception {
        start(null);
        Path data = folder.resolve("plugins/LotusBBR");
        // Each edit changes one value that a check below reads back: the block's goal from 10 to
        // 20, the update limit from 5 to 7, the hologram height from 4.5 to 2, and the Active
        // label to Open.
        Files.writeString(data.resolve("blocks.yml"), Files.readString(data.resolve("blocks.yml")).replace("Blockbreak: 10", "Blockbreak: 20"));
        Files.writeString(data.resolve("config.yml"), Files.readString(data.resolve("config.yml"))
                .replace("maxConcurrentUpdates: 5", "maxConcurrentUpdates: 7").replace("height: 4.5", "height: 2"));
        Files.writeString(data.resolve("messages.yml"), Files.readString(data.resolve("messages.yml")).replace("[Active]", "[Open]"));
        server.run("lbbr reload");
        // The reload completes over later ticks, so the test waits for the message and then for
        // initialization to end.
        server.tickUntil(() -> server.said("Configuration reloaded."));
        server.tickUntil(() -> !server.plugin.isInitializing());

        assertTrue(server.run("lbbr list").contains("diamond - Diamond Block : 0/20 [Open]"));
        assertEquals(7, server.plugin.getHologramManager().getPerformanceStats().get("maxConcurrentUpdates"));
        // A height of 2 over the block at y 64 gives 66.0.
        assertEquals("world 0.5 66.0 0.5", DHAPI.getHologram("lbbr_diamond").getLocation().toString());
        // Reloading must leave the tasks running.
        assertTrue(server.plugin.getTaskManager().areTasksRunning());
    }

    @Test
    void errorsAnswerWithTheirMessages() throws Exception {
        start(null);
        // The other player is not op, so even list is refused.
        assertTrue(server.run("as bob lbbr list").contains("[to bob] [LotusBBR] You don't have permission to do that."));
        assertTrue(server.run("lbbr dance").contains("[LotusBBR] Unknown subcommand. Use /lbbr for help."));
        assertTrue(server.run("as alice lbbr tp").contains("[to alice] [LotusBBR] Usage: /lbbr tp <id>"));
        assertTrue(server.run("lbbr reset").contains("[LotusBBR] Usage: /lbbr reset <id>"));
        assertTrue(server.run("as alice lbbr set").contains("[to alice] [LotusBBR] Usage: /lbbr set <id>"));
        assertTrue(server.run("as alice lbbr tp gold").contains("[to alice] [LotusBBR] No block with that id."));
        assertTrue(server.run("lbbr reset gold").contains("[LotusBBR] No block with that id."));
        assertTrue(server.run("as alice lbbr set gold").contains("[to alice] [LotusBBR] No block with that id."));
        // From the console, tp and set are refused because they need a player.
        assertTrue(server.run("lbbr tp diamond").contains("[LotusBBR] Only players can teleport."));
        assertTrue(server.run("lbbr set diamond").contains("[LotusBBR] Only players can move a block."));
        // With no look set, set finds no usable target. A look at 9 64 9 is refused the same way,
        // and the block must not move.
        assertTrue(server.run("as alice lbbr set diamond").contains("[to alice] [LotusBBR] Look at a block first."));
        assertTrue(server.run("look alice 9 64 9", "as alice lbbr set diamond").contains("[to alice] [LotusBBR] Look at a block first."));
        assertEquals(Material.DIAMOND_ORE, server.block(0, 64, 0));
    }

    @Test
    void tabCompletesTheAllowedSubcommandsAndTheBlockIds() throws Exception {
        start(null);
        // Completions come back as one space-separated line. The op sees all eight subcommands,
        // filtered by the typed prefix, and after tp the block ids, under either command name. The
        // player without op gets an empty line for subcommands and ids alike.
        assertEquals(List.of("reload list tp reset set debug cleanholo status"), server.run("tab alice lbbr "));
        assertEquals(List.of("reload reset"), server.run("tab alice lbbr re"));
        assertEquals(List.of("diamond"), server.run("tab alice lotusblockbreakreward tp d"));
        assertEquals(List.of(""), server.run("tab bob lbbr "));
        assertEquals(List.of(""), server.run("tab bob lbbr reset "));
    }
}
