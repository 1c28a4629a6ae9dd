/*
 * Stores per-block player progress, block cooldowns and per-player last activity in an SQLite file
 * inside the plugin's data folder. initialize must run first: it reads the file name from config,
 * builds the JDBC URL and creates the tables. The load, save, backup, optimize and info methods
 * then get a connection for the calling thread through getConnection. Loads fill maps supplied by
 * the caller row by row. Each save replaces a whole table inside one transaction, so the table
 * matches the map passed last.
 */
package dev.galritro.database;

import dev.galritro.LotusBBR;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SQLiteProvider implements DatabaseProvider {

    private final LotusBBR plugin;
    /**
     * Set by initialize; createBackup and getInfo rebuild the file path from it, so they need
     * initialize to have run first.
     */
    private String filename;
    // Guardamos la URL JDBC para crear conexiones por thread
    private String jdbcUrl;
    // Una conexión por thread
    private final ThreadLocal<Connection> threadConn = ThreadLocal.withInitial(() -> null);

    public SQLiteProvider(LotusBBR plugin) {
        this.plugin = plugin;
    }

    @Override
    public void initialize() throws Exception {
        // Falls back to lbbr_data.db when the Database.sqlite.filename key is absent.
        filename = plugin.getConfigManager().getConfig()
                .getString("Database.sqlite.filename", "lbbr_data.db");
        File dataFolder = plugin.getDataFolder();
        // The folder must exist before the driver can create the database file inside it on first
        // open.
        if (!dataFolder.exists())
            dataFolder.mkdirs();

        File dbFile = new File(dataFolder, filename);
        // The absolute path keeps the URL independent of the server's working directory.
        jdbcUrl = "jdbc:sqlite:" + dbFile.getAbsolutePath();

        // Crear conexión inicial y aplicar WAL (write-ahead logging)
        Connection init = openConnection();
        applyPragmas(init);
        // Every statement uses IF NOT EXISTS, so running this on each startup keeps existing data.
        createTables(init);

        if (plugin.isDebugMode()) {
            plugin.getLogger().info("SQLite Provider initialized: " + dbFile.getAbsolutePath());
        }
    }

    private Connection openConnection() throws SQLException {
        Connection con = DriverManager.getConnection(jdbcUrl);
        // Auto-commit is the normal state; save methods turn it off only for their transaction and
        // restore it in finally.
        con.setAutoCommit(true);
        applyPragmas(con);
        return con;
    }

    private void applyPragmas(Connection con) throws SQLException {
        try (Statement st = con.createStatement()) {
            st.execute("PRAGMA journal_mode=WAL");
            st.execute("PRAGMA synchronous=NORMAL");
            st.execute("PRAGMA foreign_keys=ON");
            // A connection blocked by another writer retries for up to 5000 ms before failing with
            // a busy error.
            st.execute("PRAGMA busy_timeout=5000");
        }
    }

    /** Obtiene (o crea) la conexión del thread actual */
    private Connection getConnection() throws SQLException {
        // The ThreadLocal starts as null, so the first call on each thread opens a connection; a
        // closed one is replaced the same way.
        Connection con = threadConn.get();
        if (con == null || con.isClosed()) {
            con = openConnection();
            threadConn.set(con);
            if (plugin.isDebugMode()) {
                plugin.getLogger().info("SQLite: nueva conexión creada para thread " + Thread.currentThread().getName());
            }
        }
        return con;
    }

    private void createTables(Connection con) throws SQLException {
        String[] ddl = {
                // Progreso individual por jugador (block_id + player_name es la PK)
                "CREATE TABLE IF NOT EXISTS player_progress (" +
                        "block_id    TEXT NOT NULL," +
                        "player_name TEXT NOT NULL," +
                        "progress    INTEGER NOT NULL DEFAULT 0," +
                        "PRIMARY KEY (block_id, player_name))",
                // Cooldowns de bloques
                "CREATE TABLE IF NOT EXISTS block_cooldowns (" +
                        "block_id     TEXT PRIMARY KEY," +
                        "cooldown_end INTEGER NOT NULL)",
                // Última actividad de jugador por bloque
                "CREATE TABLE IF NOT EXISTS player_last_activity (" +
                        "block_id      TEXT NOT NULL," +
                        "player_name   TEXT NOT NULL," +
                        "last_activity INTEGER NOT NULL," +
                        "PRIMARY KEY (block_id, player_name))",
                // Índices por block_id
                "CREATE INDEX IF NOT EXISTS idx_pp_block  ON player_progress(block_id)",
                "CREATE INDEX IF NOT EXISTS idx_pla_block ON player_last_activity(block_id)" };
        try (Statement st = con.createStatement()) {
            // Statements run in array order, so both tables exist before the indexes on them are
            // created.
            for (String sql : ddl)
                st.execute(sql);
        }
    }

    @Override
    public void close() throws Exception {
        // Only the calling thread's connection is reachable here; remove clears its slot so a
        // later getConnection on this thread opens a fresh one.
        Connection con = threadConn.get();
        if (con != null && !con.isClosed()) {
            con.close();
            threadConn.remove();
        }
    }

    // ── Carga ────────────────────────────────────────────────────────────────

    @Override
    public void loadPlayerProgress(Map<String, Map<String, Integer>> out) throws Exception {
        String sql = "SELECT block_id, player_name, progress FROM player_progress";
        try (PreparedStatement ps = getConnection().prepareStatement(sql);
                ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                // Rows are grouped by block: rows (b1,p1,3) and (b1,p2,5) give out =
                // {b1={p1=3,p2=5}}; entries already in out are kept unless a row has the same key.
                out.computeIfAbsent(rs.getString("block_id"), k -> new ConcurrentHashMap<>())
                        .put(rs.getString("player_name"), rs.getInt("progress"));
            }
        }
    }

    @Override
    public void loadBlockCooldowns(Map<String, Long> out) throws Exception {
        String sql = "SELECT block_id, cooldown_end FROM block_cooldowns";
        try (PreparedStatement ps = getConnection().prepareStatement(sql);
                ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                // A block id already present in out is overwritten by the stored value.
                out.put(rs.getString("block_id"), rs.getLong("cooldown_end"));
            }
        }
    }

    @Override
    public void loadPlayerLastActivity(Map<String, Map<String, Long>> out) throws Exception {
        String sql = "SELECT block_id, player_name, last_activity FROM player_last_activity";
        try (PreparedStatement ps = getConnection().prepareStatement(sql);
                ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                out.computeIfAbsent(rs.getString("block_id"), k -> new ConcurrentHashMap<>())
                        .put(rs.getString("player_name"), rs.getLong("last_activity"));
            }
        }
    }

    // ── Guardado — DELETE ALL + INSERT en transacción ──

    @Override
    public void savePlayerProgress(Map<String, Map<String, Integer>> data) throws Exception {
        Connection con = getConnection();
        // With auto-commit off, the delete and all inserts form one transaction, so a failure
        // part-way is rolled back and the previous rows stay.
        con.setAutoCommit(false);
        try {
            // Borrar todo primero
            try (Statement del = con.createStatement()) {
                // Deleting first drops rows for blocks or players missing from data, so the table
                // ends up equal to the map.
                del.executeUpdate("DELETE FROM player_progress");
            }
            // An empty map still commits the delete, which empties the table.
            if (!data.isEmpty()) {
                String sql = "INSERT OR REPLACE INTO player_progress(block_id,player_name,progress) VALUES(?,?,?)";
                try (PreparedStatement ins = con.prepareStatement(sql)) {
                    for (Map.Entry<String, Map<String, Integer>> be : data.entrySet()) {
                        for (Map.Entry<String, Integer> pe : be.getValue().entrySet()) {
                            ins.setString(1, be.getKey());
                            ins.setString(2, pe.getKey());
                            // A null progress value throws NullPointerException on unboxing; the
                            // catch then rolls back and rethrows it.
                            ins.setInt(3, pe.getValue());
                            // For {b1={p1=3,p2=5}} this queues two rows, (b1,p1,3) and (b1,p2,5),
                            // which executeBatch sends together.
                            ins.addBatch();
                        }
                    }
                    ins.executeBatch();
                }
            }
            con.commit();
        } catch (Exception e) {
            safeRollback(con);
            throw e;
        } finally {
            // Restoring auto-commit keeps the shared per-thread connection in its normal mode for
            // later load and utility calls, even after a failure.
            con.setAutoCommit(true);
        }
    }

    @Override
    public void saveBlockCooldowns(Map<String, Long> data) throws Exception {
        Connection con = getConnection();
        // Same delete-then-insert transaction as savePlayerProgress, with one row per block.
        con.setAutoCommit(false);
        try {
            try (Statement del = con.createStatement()) {
                del.executeUpdate("DELETE FROM block_cooldowns");
            }
            if (!data.isEmpty()) {
                String sql = "INSERT OR REPLACE INTO block_cooldowns(block_id,cooldown_end) VALUES(?,?)";
                try (PreparedStatement ins = con.prepareStatement(sql)) {
                    for (Map.Entry<String, Long> e : data.entrySet()) {
                        ins.setString(1, e.getKey());
                        // The long is stored as given: {b1=12345} becomes the row (b1,12345).
                        ins.setLong(2, e.getValue());
                        ins.addBatch();
                    }
                    ins.executeBatch();
                }
            }
            con.commit();
        } catch (Exception e) {
            safeRollback(con);
            throw e;
        } finally {
            con.setAutoCommit(true);
        }
    }

    @Override
    public void savePlayerLastActivity(Map<String, Map<String, Long>> data) throws Exception {
        Connection con = getConnection();
        // Same transaction as savePlayerProgress, storing a long per block and player.
        con.setAutoCommit(false);
        try {
            try (Statement del = con.createStatement()) {
                del.executeUpdate("DELETE FROM player_last_activity");
            }
            if (!data.isEmpty()) {
                String sql = "INSERT OR REPLACE INTO player_last_activity(block_id,player_name,last_activity) VALUES(?,?,?)";
                try (PreparedStatement ins = con.prepareStatement(sql)) {
                    for (Map.Entry<String, Map<String, Long>> be : data.entrySet()) {
                        for (Map.Entry<String, Long> pe : be.getValue().entrySet()) {
                            ins.setString(1, be.getKey());
                            ins.setString(2, pe.getKey());
                            ins.setLong(3, pe.getValue());
                            ins.addBatch();
                        }
                    }
                    ins.executeBatch();
                }
            }
            con.commit();
        } catch (Exception e) {
            safeRollback(con);
            throw e;
        } finally {
            con.setAutoCommit(true);
        }
    }

    // ── Utilidades ───────────────────────────────────────────────────────────

    @Override
    public boolean createBackup() throws Exception {
        File src = new File(plugin.getDataFolder(), filename);
        if (!src.exists())
            return false;
        // The copy is named backup_ followed by the current milliseconds, an underscore and the
        // file name, and sits beside the source; Files.copy without options throws if that name
        // already exists.
        File dst = new File(plugin.getDataFolder(), "backup_" + System.currentTimeMillis() + "_" + filename);
        // Pasar al archivo principal lo que aún está en el WAL antes de copiarlo
        try (Statement st = getConnection().createStatement()) {
            // A FULL checkpoint moves committed WAL pages into the main file, so copying only that
            // file captures the latest saved data.
            st.execute("PRAGMA wal_checkpoint(FULL)");
        }
        Files.copy(src.toPath(), dst.toPath());
        plugin.getLogger().info("SQLite backup created: " + dst.getName());
        return true;
    }

    @Override
    public void optimize() throws Exception {
        try (Statement st = getConnection().createStatement()) {
            // VACUUM rebuilds the file to give back space left by deleted rows, which the
            // delete-all saves produce; ANALYZE refreshes the statistics the query planner uses.
            st.execute("VACUUM");
            st.execute("ANALYZE");
        }
    }

    @Override
    public Map<String, Object> getInfo() {
        Map<String, Object> info = new ConcurrentHashMap<>();
        info.put("type", "SQLite");
        info.put("filename", filename);
        try {
            File f = new File(plugin.getDataFolder(), filename);
            // File.length returns 0 when the file does not exist.
            info.put("size_bytes", f.length());
            Connection con = getConnection();
            // getConnection reopens a closed connection, so this normally reports true.
            info.put("connected", !con.isClosed());
            try (Statement st = con.createStatement()) {
                // Each executeQuery on the same Statement closes the ResultSet it returned before.
                ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM player_progress");
                if (rs.next())
                    info.put("playerProgressRecords", rs.getInt(1));
                rs = st.executeQuery("SELECT COUNT(*) FROM block_cooldowns");
                if (rs.next())
                    info.put("cooldownRecords", rs.getInt(1));
                rs = st.executeQuery("SELECT COUNT(*) FROM player_last_activity");
                if (rs.next())
                    info.put("activityRecords", rs.getInt(1));
            }
        } catch (Exception e) {
            // Failures are reported as an error entry instead of thrown; entries added before the
            // failure stay in the map.
            info.put("error", e.getMessage());
        }
        return info;
    }

    @Override
    public String getType() {
        return "SQLite";
    }

    private static void safeRollback(Connection con) {
        try {
            // A failed rollback is ignored so that the caller rethrows the original save
            // exception.
            con.rollback();
        } catch (Exception ignored) {
        }
    }
}
