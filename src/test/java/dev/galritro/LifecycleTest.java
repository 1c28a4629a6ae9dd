/*
 * Checks one start and stop on an empty folder. The plugin writes its three files from templates,
 * places the template block, answers the bare command with help and runs its tasks, then cancels
 * them on disable.
 */
package dev.galritro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.Material;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LifecycleTest {

    @TempDir
    Path folder;

    @Test
    void enablingWritesTheFilesSetsTheBlockAndAnswersCommandsThenDisablingCancelsTheTasks() throws Exception {
        TestServer server = new TestServer(folder, null);
        Path data = folder.resolve("plugins/LotusBBR");
        assertTrue(Files.exists(data.resolve("config.yml")));
        assertTrue(Files.exists(data.resolve("blocks.yml")));
        assertTrue(Files.exists(data.resolve("messages.yml")));
        assertEquals(Material.DIAMOND_ORE, server.block(0, 64, 0));
        assertTrue(server.said("Blocks    » 1 loaded"));
        assertTrue(server.run("lbbr").contains("=== LotusBBR Commands ==="));
        assertTrue(server.plugin.getTaskManager().areTasksRunning());

        server.stop();
        // The plugin object stays readable after stop, so its task manager can still be queried.
        assertFalse(server.plugin.getTaskManager().areTasksRunning());
        assertTrue(server.said("LotusBBR disabled. Goodbye!"));
    }
}
