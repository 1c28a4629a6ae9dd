/*
 * Follows one hologram's text through a round, a cooldown and its removal on stop.
 */
package dev.galritro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.decentsoftware.holograms.api.DHAPI;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HologramTest {

    @TempDir
    Path folder;

    @Test
    void theHologramShowsTheTotalAndTopPlayersThenTheTimeLeftOfTheCooldown() throws Exception {
        // Diamond's goal becomes 4 and its cooldown 600 seconds, while gold keeps its own
        // settings.
        TestServer server = new TestServer(folder, DatabaseTest.TWO_BLOCKS.replace("Blockbreak: 10", "Blockbreak: 4")
                .replace("Cooldown: 1\n", "Cooldown: 600\n"));
        server.run("join alice", "join bob", "break bob 0 64 0", "break alice 0 64 0", "break alice 0 64 0");
        // The hologram sits 4.5 above the centre of the block at y 64, which gives 68.5. The third
        // top-miner slot is still empty.
        assertEquals(List.of("lbbr_diamond at world 0.5 68.5 0.5: Diamond | Reset time: Available | Blocks mined: 3/4 |  | "
                + "» TOP MINERS « | 1. alice (2) | 2. bob (1) | 3. None (0)"), server.run("holograms"));

        server.run("break bob 0 64 0");
        server.tick(40);
        // The fourth break completes the round. Forty ticks into the 600-second cooldown, the time
        // left reads 09:5x.
        assertTrue(server.run("holograms").get(0).matches(".*Reset time: 09:5\\d \\| Blocks mined: 0/4 .*"));
        server.stop();
        assertTrue(DHAPI.holograms().isEmpty());
    }
}
