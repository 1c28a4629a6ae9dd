/*
 * Checks that each storage type keeps game data across a restart, that a data file which fails to
 * load is left untouched, and that an SQLite backup holds saved progress. The tests build
 * config.yml by replacing pairs of texts in the bundled one. They then reopen the same folder with
 * blocks set to null, so the files written before are reused.
 */
package dev.galritro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.galritro.database.SQLiteProvider;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.bukkit.Material;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class DatabaseTest {

    /**
     * Diamond needs 10 breaks. Gold needs 1, so a single break completes it and starts its
     * 600-second cooldown; gold has no hologram.
     */
    static final String TWO_BLOCKS = TestServer.ONE_BLOCK.replace("Blockbreak: 3", "Blockbreak: 10")
            + "  gold:\n    Name: Gold\n    Block: GOLD_ORE\n    Blockbreak: 1\n    Cooldown: 600\n    Hologram: false\n"
            + "    World: world\n    Coords: [5, 64, 5]\n    Commands: []\n";

    // MariaDB, as .ci/run starts it: LBBR_MYSQL_HOST (or -Dlbbr.mysql.host) and so on, else this machine
    static String mysql(String setting, String otherwise) {
        // An environment variable wins over the system property, which wins over the default. For
        // the setting "host", that means LBBR_MYSQL_HOST, then lbbr.mysql.host, then localhost.
        String value = System.getenv("LBBR_MYSQL_" + setting.toUpperCase());
        return value != null ? value : System.getProperty("lbbr.mysql." + setting, otherwise);
    }

    @TempDir
    Path folder;

    @ParameterizedTest
    @ValueSource(strings = {"yaml", "json", "sqlite", "mysql"})
    void progressCooldownAndActivitySavedOnDisableAreBackAfterANewStart(String type) throws Exception {
        String host = mysql("host", "localhost"), port = mysql("port", "3306"), database = mysql("database", "lbbr_test");
        String user = mysql("user", "lbbr"), password = mysql("password", "lbbr");
        // The MySQL tables outlive the test, so they are dropped first to keep an earlier run's
        // rows from showing up.
        if (type.equals("mysql")) {
            try (Connection con = DriverManager.getConnection("jdbc:mysql://" + host + ":" + port + "/" + database, user, password);
                 Statement st = con.createStatement()) {
                st.execute("DROP TABLE IF EXISTS lbbr_player_progress, lbbr_block_cooldowns, lbbr_player_last_activity");
            }
        }
        // Each pair swaps one setting of the bundled config.yml: the storage type and, for MySQL,
        // the connection.
        TestServer server = new TestServer(folder, TWO_BLOCKS, "type: sqlite", "type: " + type,
                "host: localhost", "host: " + host, "port: 3306", "port: " + port, "database: minecraft", "database: " + database,
                "username: root", "username: " + user, "password: password", "password: " + password);
        // Two diamond breaks by one player leave 2/10. The other player's break completes gold,
        // which turns to bedrock for its cooldown.
        server.run("join alice", "join bob", "break alice 0 64 0", "break alice 0 64 0", "break bob 5 64 5");
        // Read before stopping, so the values can be compared exactly with what the next start
        // loads.
        long cooldownEnd = server.plugin.getBlockCooldowns().get("gold");
        long lastActivity = server.plugin.getPlayerLastActivity().get("diamond").get("alice");
        server.stop();

        // Passing null keeps blocks.yml and config.yml as written, so the new start uses the same
        // storage type.
        server = new TestServer(folder, null);
        // The comparison ignores case because status may show the type differently, for example
        // SQLite for sqlite.
        assertTrue(server.run("lbbr status").stream().anyMatch(line -> line.equalsIgnoreCase("Database: " + type)));
        assertTrue(server.run("lbbr list").contains("diamond - Diamond : 2/10 [Active]"));
        assertEquals(2, server.plugin.getPlayerProgress().get("diamond").get("alice"));
        assertEquals(cooldownEnd, server.plugin.getBlockCooldowns().get("gold"));
        assertEquals(lastActivity, server.plugin.getPlayerLastActivity().get("diamond").get("alice"));
        // The restored cooldown also brings back the block's cooldown form.
        assertEquals(Material.BEDROCK, server.block(5, 64, 5));
        server.stop();
    }

    @ParameterizedTest
    @ValueSource(strings = {"yaml", "json"})
    void aDataFileThatCannotBeReadIsNotWrittenOver(String type) throws Exception {
        Path file = Files.createDirectories(folder.resolve("plugins/LotusBBR")).resolve(type.equals("yaml") ? "data.yml" : "data.json");
        // Each text is cut off in the middle of a key, so loading it fails.
        String halfWritten = type.equals("yaml") ? "PlayerProgress:\n  diamond:\n    alice: 7\nCooldowns:\n  \"gol"
                : "{\"playerProgress\": {\"diamond\": {\"alice\": 7}}, \"blockCooldowns\": {}, \"playerLast";
        Files.writeString(file, halfWritten);
        TestServer server = new TestServer(folder, TestServer.ONE_BLOCK, "type: sqlite", "type: " + type);
        server.run("join bob", "break bob 0 64 0");
        server.stop();
        // Neither the break nor the save on stop may replace the file: it must stay byte for byte
        // as written.
        assertEquals(halfWritten, Files.readString(file));
    }

    @Test
    void anSQLiteBackupHoldsTheProgressSavedBeforeIt() throws Exception {
        // ONE_BLOCK with the default config, so the plugin stores its data in SQLite.
        TestServer server = new TestServer(folder, TestServer.ONE_BLOCK);
        server.run("join alice", "break alice 0 64 0");
        // A second provider on the plugin's folder saves the progress itself before backing up, so
        // the backup must hold that row.
        SQLiteProvider provider = new SQLiteProvider(server.plugin);
        provider.initialize();
        provider.savePlayerProgress(server.plugin.getPlayerProgress());
        assertTrue(provider.createBackup());
        // The backup is found as the file whose name starts with backup_, and it is read directly
        // over JDBC.
        File backup = folder.resolve("plugins/LotusBBR").toFile().listFiles((dir, name) -> name.startsWith("backup_"))[0];
        try (Connection con = DriverManager.getConnection("jdbc:sqlite:" + backup);
             ResultSet rs = con.createStatement().executeQuery("SELECT progress FROM player_progress WHERE player_name = 'alice'")) {
            assertTrue(rs.next());
            assertEquals(1, rs.getInt(1));
        }
        provider.close();
        server.stop();
    }
}
