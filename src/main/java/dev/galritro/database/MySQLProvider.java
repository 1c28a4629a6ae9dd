/*
 * Stores player progress, block cooldowns and player last-activity times in three InnoDB tables,
 * using a HikariCP connection pool. initialize builds the JDBC URL and pool settings from
 * Database.mysql in config.yml, starts the pool and creates the tables; every other method except
 * getType needs that pool. Loads add rows into the caller's maps without clearing them first. Each
 * save runs in one transaction. Progress is upserted, then rows for blocks no longer in the map
 * are deleted. Cooldowns and activity are wiped and rewritten. On failure the transaction is
 * rolled back and the error is rethrown.
 */
package dev.galritro.database;

import dev.galritro.LotusBBR;
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Proveedor de base de datos MySQL para LotusBBR usando HikariCP.
 *
 *  - Pool de conexiones reutilizable
 *  - Transacciones explícitas con rollback ante error
 *  - Inserciones batch con ON DUPLICATE KEY UPDATE
 *  - Limpieza de bloques ausentes al guardar progreso
 */
public class MySQLProvider implements DatabaseProvider {

    private final LotusBBR plugin;
    /**
     * Null until initialize succeeds; close and getInfo check for that.
     */
    private HikariDataSource dataSource;

    public MySQLProvider(LotusBBR plugin) {
        this.plugin = plugin;
    }

    // ─── Bootstrap ────────────────────────────────────────────────────────────

    @Override
    public void initialize() throws Exception {
        HikariConfig cfg = new HikariConfig();

        // Each value falls back to the shown default when its key is missing from config.yml.
        String host     = plugin.getConfigManager().getConfig().getString("Database.mysql.host", "localhost");
        int    port     = plugin.getConfigManager().getConfig().getInt   ("Database.mysql.port", 3306);
        String database = plugin.getConfigManager().getConfig().getString("Database.mysql.database", "minecraft");
        String user     = plugin.getConfigManager().getConfig().getString("Database.mysql.username", "root");
        String pass     = plugin.getConfigManager().getConfig().getString("Database.mysql.password", "password");
        boolean ssl     = plugin.getConfigManager().getConfig().getBoolean("Database.mysql.useSSL",       false);
        boolean autoReconnect = plugin.getConfigManager().getConfig().getBoolean("Database.mysql.autoReconnect", true);

        String url = String.format(
            "jdbc:mysql://%s:%d/%s?useSSL=%s&autoReconnect=%s&characterEncoding=utf8&useUnicode=true",
            host, port, database, ssl, autoReconnect
        );

        cfg.setJdbcUrl(url);
        cfg.setUsername(user);
        cfg.setPassword(pass);
        // Probar drivers modernos primero con fallback a legacy
        if (isClassAvailable("com.mysql.cj.jdbc.Driver")) {
            cfg.setDriverClassName("com.mysql.cj.jdbc.Driver");
        } else {
            cfg.setDriverClassName("com.mysql.jdbc.Driver");
        }

        // HikariCP takes times in milliseconds, so the defaults are a 30 s connection timeout, 10
        // min idle timeout and 30 min maximum lifetime.
        cfg.setMaximumPoolSize(plugin.getConfigManager().getConfig().getInt("Database.mysql.maximumPoolSize",   10));
        cfg.setMinimumIdle(plugin.getConfigManager().getConfig().getInt("Database.mysql.minimumIdle",        2));
        cfg.setConnectionTimeout(plugin.getConfigManager().getConfig().getLong("Database.mysql.connectionTimeout", 30000L));
        cfg.setIdleTimeout(plugin.getConfigManager().getConfig().getLong("Database.mysql.idleTimeout",       600000L));
        cfg.setMaxLifetime(plugin.getConfigManager().getConfig().getLong("Database.mysql.maxLifetime",     1800000L));
        cfg.setConnectionTestQuery("SELECT 1");
        cfg.setPoolName("LotusBBR-MySQL");

        // Building the data source starts the pool, so an unreachable server or bad credentials
        // surface as an exception thrown out of initialize.
        dataSource = new HikariDataSource(cfg);
        // Runs after the pool exists because it borrows a connection from it.
        createTables();

        if (plugin.isDebugMode()) {
            plugin.getLogger().info("MySQL Provider initialized via HikariCP — " + host + ":" + port + "/" + database);
        }
    }

    private void createTables() throws SQLException {
        // IF NOT EXISTS makes repeated startups harmless. The primary keys, (block_id,
        // player_name) for progress and activity and block_id for cooldowns, are what the ON
        // DUPLICATE KEY UPDATE upserts match on. Ids must fit in 64 characters and player names in
        // 32.
        String[] ddl = {
            // Progreso: PK compuesta (bloque, jugador)
            "CREATE TABLE IF NOT EXISTS lbbr_player_progress (" +
            "block_id     VARCHAR(64)  NOT NULL," +
            "player_name  VARCHAR(32)  NOT NULL," +
            "progress     INT          NOT NULL DEFAULT 0," +
            "PRIMARY KEY (block_id, player_name)," +
            "INDEX idx_block_id (block_id)" +
            ") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4",

            "CREATE TABLE IF NOT EXISTS lbbr_block_cooldowns (" +
            "block_id      VARCHAR(64) PRIMARY KEY," +
            "cooldown_end  BIGINT      NOT NULL," +
            "INDEX idx_cooldown_end (cooldown_end)" +
            ") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4",

            "CREATE TABLE IF NOT EXISTS lbbr_player_last_activity (" +
            "block_id      VARCHAR(64) NOT NULL," +
            "player_name   VARCHAR(32) NOT NULL," +
            "last_activity BIGINT      NOT NULL," +
            "PRIMARY KEY (block_id, player_name)," +
            "INDEX idx_block_id (block_id)," +
            "INDEX idx_last_activity (last_activity)" +
            ") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4"
        };

        try (Connection con = dataSource.getConnection();
             Statement  st  = con.createStatement()) {
            // The statements run in order, and the first one that fails stops the rest and throws.
            for (String sql : ddl) st.execute(sql);
        }
    }

    @Override
    public void close() throws Exception {
        // Checking for null covers a pool that was never created, and isClosed makes a second
        // close do nothing.
        if (dataSource != null && !dataSource.isClosed()) {
            dataSource.close();
        }
    }

    // ─── Lectura ──────────────────────────────────────────────────────────────

    @Override
    public void loadPlayerProgress(Map<String, Map<String, Integer>> out) throws Exception {
        try (Connection con = dataSource.getConnection();
             PreparedStatement ps = con.prepareStatement(
                 "SELECT block_id, player_name, progress FROM lbbr_player_progress");
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                // computeIfAbsent creates one inner map per block. For example, rows (b1, p1, 3)
                // and (b1, p2, 5) give {b1: {p1: 3, p2: 5}}. Existing entries in out that have no
                // row are kept.
                out.computeIfAbsent(rs.getString("block_id"), k -> new ConcurrentHashMap<>())
                   .put(rs.getString("player_name"), rs.getInt("progress"));
            }
        }
    }

    @Override
    public void loadBlockCooldowns(Map<String, Long> out) throws Exception {
        try (Connection con = dataSource.getConnection();
             PreparedStatement ps = con.prepareStatement(
                 "SELECT block_id, cooldown_end FROM lbbr_block_cooldowns");
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) out.put(rs.getString("block_id"), rs.getLong("cooldown_end"));
        }
    }

    @Override
    public void loadPlayerLastActivity(Map<String, Map<String, Long>> out) throws Exception {
        try (Connection con = dataSource.getConnection();
             PreparedStatement ps = con.prepareStatement(
                 "SELECT block_id, player_name, last_activity FROM lbbr_player_last_activity");
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                out.computeIfAbsent(rs.getString("block_id"), k -> new ConcurrentHashMap<>())
                   .put(rs.getString("player_name"), rs.getLong("last_activity"));
            }
        }
    }

    // ─── Escritura ────────────────────────────────────────────────────────────

    @Override
    public void savePlayerProgress(Map<String, Map<String, Integer>> data) throws Exception {
        // Transacción: upsert de presentes + borrar bloques que ya no están en RAM
        final String upsert = "INSERT INTO lbbr_player_progress (block_id, player_name, progress) " +
                               "VALUES (?,?,?) ON DUPLICATE KEY UPDATE progress=VALUES(progress)";
        // %s is filled with one ? per block id when the statement is prepared.
        final String deleteStale = "DELETE FROM lbbr_player_progress WHERE block_id NOT IN (%s)";

        try (Connection con = dataSource.getConnection()) {
            // Autocommit is turned off so the upsert batch and the stale-row delete commit
            // together or not at all.
            con.setAutoCommit(false);
            try {
                // An empty map clears the table directly, because NOT IN () with an empty list is
                // not valid MySQL syntax.
                if (data.isEmpty()) {
                    try (Statement st = con.createStatement()) {
                        st.execute("DELETE FROM lbbr_player_progress");
                    }
                } else {
                    // Upsert batch
                    try (PreparedStatement ps = con.prepareStatement(upsert)) {
                        for (Map.Entry<String, Map<String, Integer>> be : data.entrySet()) {
                            // One batched row is added per (block, player) pair. A block with an
                            // empty inner map adds no rows, but its id still protects its existing
                            // rows from the delete below. Only whole blocks are removed, so a
                            // player who is missing from a block's inner map keeps their row.
                            for (Map.Entry<String, Integer> pe : be.getValue().entrySet()) {
                                ps.setString(1, be.getKey());
                                ps.setString(2, pe.getKey());
                                ps.setInt   (3, pe.getValue());
                                ps.addBatch();
                            }
                        }
                        ps.executeBatch();
                    }
                    // Limpiar bloques eliminados del mapa en RAM
                    String placeholders = buildPlaceholders(data.size());
                    try (PreparedStatement ps = con.prepareStatement(
                            String.format(deleteStale, placeholders))) {
                        int i = 1;
                        for (String id : data.keySet()) ps.setString(i++, id);
                        ps.executeUpdate();
                    }
                }
                con.commit();
            } catch (Exception e) {
                // The rollback's own errors are swallowed, so callers see the original exception.
                safeRollback(con);
                throw e;
            } finally {
                // Autocommit is restored before the connection goes back to the pool, so later
                // users of that connection get the default mode.
                con.setAutoCommit(true);
            }
        }
    }

    @Override
    public void saveBlockCooldowns(Map<String, Long> data) throws Exception {
        // Delete all + batch insert dentro de transacción
        final String upsert = "INSERT INTO lbbr_block_cooldowns (block_id, cooldown_end) " +
                               "VALUES (?,?) ON DUPLICATE KEY UPDATE cooldown_end=VALUES(cooldown_end)";
        try (Connection con = dataSource.getConnection()) {
            con.setAutoCommit(false);
            try {
                try (Statement st = con.createStatement()) {
                    // The delete and the inserts are in one transaction, so after commit the table
                    // holds exactly the map's entries, and other connections see the old rows
                    // until then.
                    st.execute("DELETE FROM lbbr_block_cooldowns");
                }
                // An empty map leaves the table empty once the commit runs.
                if (!data.isEmpty()) {
                    try (PreparedStatement ps = con.prepareStatement(upsert)) {
                        for (Map.Entry<String, Long> e : data.entrySet()) {
                            ps.setString(1, e.getKey());
                            ps.setLong  (2, e.getValue());
                            ps.addBatch();
                        }
                        ps.executeBatch();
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
    }

    @Override
    public void savePlayerLastActivity(Map<String, Map<String, Long>> data) throws Exception {
        final String upsert = "INSERT INTO lbbr_player_last_activity " +
                               "(block_id, player_name, last_activity) VALUES (?,?,?) " +
                               "ON DUPLICATE KEY UPDATE last_activity=VALUES(last_activity)";
        try (Connection con = dataSource.getConnection()) {
            con.setAutoCommit(false);
            try {
                try (Statement st = con.createStatement()) {
                    // Replaces the whole activity table with the map's contents in the same way as
                    // the cooldowns, one row per (block, player).
                    st.execute("DELETE FROM lbbr_player_last_activity");
                }
                if (!data.isEmpty()) {
                    try (PreparedStatement ps = con.prepareStatement(upsert)) {
                        for (Map.Entry<String, Map<String, Long>> be : data.entrySet()) {
                            for (Map.Entry<String, Long> pe : be.getValue().entrySet()) {
                                ps.setString(1, be.getKey());
                                ps.setString(2, pe.getKey());
                                ps.setLong  (3, pe.getValue());
                                ps.addBatch();
                            }
                        }
                        ps.executeBatch();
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
    }

    // ─── Mantenimiento ────────────────────────────────────────────────────────

    @Override
    public boolean createBackup() {
        // El backup de MySQL requiere herramientas externas; solo se registra un aviso
        plugin.getLogger().info("MySQL backup requires an external tool (mysqldump). Skipping.");
        // Logs a notice and returns true without contacting the database.
        return true;
    }

    @Override
    public void optimize() throws Exception {
        // All three tables are handled on one connection in sequence. A failure skips the tables
        // that remain and propagates.
        try (Connection con = dataSource.getConnection();
             Statement  st  = con.createStatement()) {
            st.execute("OPTIMIZE TABLE lbbr_player_progress");
            st.execute("OPTIMIZE TABLE lbbr_block_cooldowns");
            st.execute("OPTIMIZE TABLE lbbr_player_last_activity");
        }
    }

    @Override
    public Map<String, Object> getInfo() {
        Map<String, Object> info = new ConcurrentHashMap<>();
        info.put("type", "MySQL");
        // Pool figures come from HikariCP's MXBean and are added only when the pool exists.
        info.put("connected", dataSource != null && !dataSource.isClosed());
        if (dataSource != null) {
            info.put("activeConnections", dataSource.getHikariPoolMXBean().getActiveConnections());
            info.put("idleConnections",   dataSource.getHikariPoolMXBean().getIdleConnections());
        }
        try (Connection con = dataSource.getConnection(); Statement st = con.createStatement()) {
            // Each executeQuery on the same Statement closes the previous ResultSet, so reusing rs
            // does not leave open cursors.
            ResultSet rs;
            rs = st.executeQuery("SELECT COUNT(*) FROM lbbr_player_progress");
            if (rs.next()) info.put("playerProgressRecords", rs.getInt(1));
            rs = st.executeQuery("SELECT COUNT(*) FROM lbbr_block_cooldowns");
            if (rs.next()) info.put("cooldownRecords", rs.getInt(1));
            rs = st.executeQuery("SELECT COUNT(*) FROM lbbr_player_last_activity");
            if (rs.next()) info.put("activityRecords", rs.getInt(1));
        } catch (Exception e) {
            // A failed count query is caught here, and the entries already gathered are returned
            // together with an error entry holding the exception's message.
            info.put("error", e.getMessage());
        }
        return info;
    }

    @Override
    public String getType() { return "MySQL"; }

    // ─── Helpers ──────────────────────────────────────────────────────────────

    private static boolean isClassAvailable(String className) {
        // Class.forName also initializes the class, which lets a JDBC driver register itself when
        // it is found.
        try { Class.forName(className); return true; }
        catch (ClassNotFoundException e) { return false; }
    }

    /**
     * Produces count question marks separated by commas, for example 3 gives ?,?,?. A count of 0
     * gives an empty string, which the progress save never passes in.
     */
    private static String buildPlaceholders(int count) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++) {
            if (i > 0) sb.append(',');
            sb.append('?');
        }
        return sb.toString();
    }

    private static void safeRollback(Connection con) {
        try { con.rollback(); } catch (Exception ignored) {}
    }
}
