package dev.galritro;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.bukkit.Material;

import standin.StandInServer;

/** The stand-in server with LotusBBR enabled in a test's folder, as the README's start command runs it. */
final class TestServer {

    /**
     * Cooldown 1 s lets tests wait the cooldown out; Name carries a &b colour code.
     */
    static final String ONE_BLOCK = "BlockRewards:\n  diamond:\n    Name: '&bDiamond'\n    Block: DIAMOND_ORE\n"
            + "    Blockbreak: 3\n    Cooldown: 1\n    Hologram: true\n    World: world\n    Coords: [0, 64, 0]\n"
            + "    Commands: ['give %player% diamond 5']\n";

    final StandInServer host;
    final LotusBBR plugin;

    /**
     * Starts on the folder, after writing blocks.yml (unless null) and config.yml with each
     * pair of texts replaced, and ticks until the plugin has finished enabling.
     */
    TestServer(Path folder, String blocks, String... configReplacements) throws Exception {
        Path data = Files.createDirectories(folder.resolve("plugins/LotusBBR"));
        // With null, blocks.yml is left for the plugin to write, or kept from a server that ran on
        // the same folder.
        if (blocks != null) Files.writeString(data.resolve("blocks.yml"), blocks);
        if (configReplacements.length > 0) {
            String config;
            // config.yml is read from the test classpath, so each test starts from the packaged
            // defaults.
            try (InputStream in = getClass().getClassLoader().getResourceAsStream("config.yml")) {
                config = new String(in.readAllBytes());
            }
            // Texts come in pairs, old then new; an odd count throws
            // ArrayIndexOutOfBoundsException. Every match is replaced, and a missing text changes
            // nothing.
            for (int i = 0; i < configReplacements.length; i += 2) {
                config = config.replace(configReplacements[i], configReplacements[i + 1]);
            }
            Files.writeString(data.resolve("config.yml"), config);
        }
        host = new StandInServer(folder.toFile(), System.out);
        plugin = (LotusBBR) host.start();
        tickUntil(() -> !plugin.isInitializing());
    }

    /** Runs console lines; returns what reached the console meanwhile. */
    List<String> run(String... lines) {
        // Taken before running, so only lines printed by these commands are returned.
        int from = host.server.getOutput().size();
        for (String line : lines) host.run(line);
        return output(from);
    }

    List<String> output(int from) {
        // The copy is made under the list's lock, so it does not interleave with writers that lock
        // it too.
        synchronized (host.server.getOutput()) {
            return new ArrayList<>(host.server.getOutput().subList(from, host.server.getOutput().size()));
        }
    }

    boolean said(String text) {
        // Searches all output since start for a substring, so earlier lines count too.
        return output(0).stream().anyMatch(line -> line.contains(text));
    }

    void tick(int ticks) {
        host.tick(ticks);
    }

    /** Ticks, leaving time to the database thread, until the condition holds (10 s at most). */
    void tickUntil(BooleanSupplier condition) throws InterruptedException {
        // A 10 s wall-clock limit; the 1 ms sleep between ticks gives other threads time to run.
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            host.tick(1);
            Thread.sleep(1);
        }
        // Checked once more after the loop, so a condition met on the last tick still passes.
        if (!condition.getAsBoolean()) throw new AssertionError("Condition not met in time");
    }

    Material block(int x, int y, int z) {
        return host.server.getWorld("world").getType(x, y, z);
    }

    void stop() {
        host.stop();
    }
}
