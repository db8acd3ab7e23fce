package plg.gavelry.storage;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import plg.gavelry.gavelry.Gavelry;
import plg.gavelry.model.Case;
import plg.gavelry.model.CaseStatus;
import plg.gavelry.model.ChatMessage;
import plg.gavelry.model.FilterCategory;
import plg.gavelry.model.MuteInfo;

/**
 * The plugin's own SQLite store (gavelry.db in the data folder): cases with their chat context,
 * offense history for escalation, per-pattern statistics and builtin mutes.
 *
 * Calls arrive from the chat thread, the main thread and timer threads, so a single connection
 * is shared and every public method is synchronized. No method throws: failures are logged and
 * the documented failure value is returned.
 */
public class DatabaseManager {

    private static final String FILE_NAME = "gavelry.db";

    private static final String[] SCHEMA = {
        "CREATE TABLE IF NOT EXISTS cases ("
            + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "player_uuid TEXT NOT NULL, "
            + "player_name TEXT, "
            + "flagged_message TEXT, "
            + "category TEXT NOT NULL, "
            + "pattern_matched TEXT, "
            + "created_at INTEGER NOT NULL, "
            + "status TEXT NOT NULL DEFAULT 'OPEN', "
            + "handler_uuid TEXT, "
            + "handler_name TEXT, "
            + "action_taken TEXT, "
            + "action_parameter TEXT, "
            + "resolved_at INTEGER)",
        "CREATE INDEX IF NOT EXISTS idx_cases_player ON cases(player_uuid)",
        "CREATE INDEX IF NOT EXISTS idx_cases_status ON cases(status)",
        "CREATE INDEX IF NOT EXISTS idx_cases_created ON cases(created_at)",
        "CREATE TABLE IF NOT EXISTS context_messages ("
            + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "case_id INTEGER NOT NULL, "
            + "sender_name TEXT, "
            + "sender_uuid TEXT, "
            + "message TEXT, "
            + "timestamp INTEGER NOT NULL, "
            + "flagged INTEGER NOT NULL DEFAULT 0)",
        "CREATE INDEX IF NOT EXISTS idx_context_case ON context_messages(case_id)",
        "CREATE TABLE IF NOT EXISTS offenses ("
            + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "player_uuid TEXT NOT NULL, "
            + "category TEXT NOT NULL, "
            + "created_at INTEGER NOT NULL)",
        "CREATE INDEX IF NOT EXISTS idx_offenses_lookup ON offenses(player_uuid, category, created_at)",
        "CREATE TABLE IF NOT EXISTS pattern_stats ("
            + "pattern TEXT NOT NULL, "
            + "category TEXT NOT NULL, "
            + "triggers INTEGER NOT NULL DEFAULT 0, "
            + "dismissals INTEGER NOT NULL DEFAULT 0, "
            + "PRIMARY KEY (pattern, category))",
        "CREATE TABLE IF NOT EXISTS mutes ("
            + "player_uuid TEXT PRIMARY KEY, "
            + "player_name TEXT, "
            + "reason TEXT, "
            + "issuer_uuid TEXT, "
            + "issuer_name TEXT, "
            + "created_at INTEGER NOT NULL, "
            + "expires_at INTEGER NOT NULL, "
            + "case_id INTEGER)"
    };

    private static final String CASE_COLUMNS =
        "id, player_uuid, player_name, flagged_message, category, pattern_matched, created_at, "
        + "status, handler_uuid, handler_name, action_taken, action_parameter, resolved_at";

    /** Per-pattern counters shown in the stats report. */
    public record PatternStat(String pattern, FilterCategory category, int triggers, int dismissals) {}

    private final Gavelry plugin;
    private final Logger log;
    private Connection connection;

    public DatabaseManager(Gavelry plugin) {
        this.plugin = plugin;
        this.log = plugin.getLogger();
    }

    // ── Connection ────────────────────────────────────────────────────────────

    /**
     * Opens gavelry.db in the data folder (creating the folder when needed) and creates any
     * missing tables. Returns false, logged at SEVERE, when the database cannot be opened.
     */
    public synchronized boolean connect() {
        // A second connect replaces the earlier connection instead of leaking it.
        if (connection != null) disconnect();

        File folder = plugin.getDataFolder();
        if (!folder.isDirectory() && !folder.mkdirs()) {
            log.severe("Could not create data folder " + folder.getAbsolutePath());
            return false;
        }
        File file = new File(folder, FILE_NAME);

        try {
            // Registers the driver with DriverManager even when the plugin class loader hides it
            // from the service lookup.
            Class.forName("org.sqlite.JDBC");
        } catch (ClassNotFoundException e) {
            log.log(Level.SEVERE, "SQLite JDBC driver (org.sqlite.JDBC) is not available.", e);
            return false;
        }

        Connection conn = null;
        try {
            conn = DriverManager.getConnection("jdbc:sqlite:" + file.getAbsolutePath());
            try (Statement st = conn.createStatement()) {
                for (String sql : SCHEMA) {
                    st.executeUpdate(sql);
                }
            }
            connection = conn;
            log.info("Connected to SQLite database " + file.getName() + ".");
            return true;
        } catch (SQLException e) {
            log.log(Level.SEVERE, "Could not open database " + file.getAbsolutePath(), e);
            closeQuietly(conn);
            return false;
        }
    }

    /** Closes the connection; later calls fail (logged) until connect() is called again. */
    public synchronized void disconnect() {
        if (connection == null) return;
        try {
            connection.close();
        } catch (SQLException e) {
            log.log(Level.WARNING, "Error while closing the database.", e);
        } finally {
            connection = null;
        }
    }

    // ── Cases ─────────────────────────────────────────────────────────────────

    /**
     * Stores a new OPEN case.
     *
     * @return the new case id, or -1 on failure
     */
    public synchronized int insertCase(String uuid, String name, String message,
                                       FilterCategory category, String pattern, long createdAt) {
        String sql = "INSERT INTO cases (player_uuid, player_name, flagged_message, category, "
                   + "pattern_matched, created_at, status) VALUES (?, ?, ?, ?, ?, ?, ?)";
        try {
            Connection conn = conn();
            try (PreparedStatement ps = conn.prepareStatement(sql)) {
                ps.setString(1, uuid);
                ps.setString(2, name);
                ps.setString(3, message);
                ps.setString(4, nameOf(category));
                ps.setString(5, pattern);
                ps.setLong(6, createdAt);
                ps.setString(7, CaseStatus.OPEN.name());
                ps.executeUpdate();
            }
            // Safe on the shared connection because every method holds the monitor.
            try (Statement st = conn.createStatement();
                 ResultSet rs = st.executeQuery("SELECT last_insert_rowid()")) {
                return rs.next() ? rs.getInt(1) : -1;
            }
        } catch (SQLException e) {
            log.log(Level.WARNING, "Could not insert case for " + name, e);
            return -1;
        }
    }

    /**
     * Appends context messages to a case, in one transaction. May be called again later for
     * post-context; reads return all rows of a case ordered by timestamp, then insertion order.
     */
    public synchronized void insertContextMessages(int caseId, List<ChatMessage> messages) {
        if (messages == null || messages.isEmpty()) return;
        String sql = "INSERT INTO context_messages (case_id, sender_name, sender_uuid, message, "
                   + "timestamp, flagged) VALUES (?, ?, ?, ?, ?, ?)";
        try {
            Connection conn = conn();
            conn.setAutoCommit(false);
            try (PreparedStatement ps = conn.prepareStatement(sql)) {
                for (ChatMessage m : messages) {
                    ps.setInt(1, caseId);
                    ps.setString(2, m.senderName());
                    ps.setString(3, m.senderUuid());
                    ps.setString(4, m.message());
                    ps.setLong(5, m.timestamp());
                    ps.setInt(6, m.flagged() ? 1 : 0);
                    ps.addBatch();
                }
                ps.executeBatch();
                conn.commit();
            } catch (SQLException e) {
                conn.rollback();
                throw e;
            } finally {
                conn.setAutoCommit(true);
            }
        } catch (SQLException e) {
            log.log(Level.WARNING, "Could not store context messages for case #" + caseId, e);
        }
    }

    /** Returns the case with its context, or empty when it does not exist or the read fails. */
    public synchronized Optional<Case> getCase(int id) {
        List<Case> found = queryCases("SELECT " + CASE_COLUMNS + " FROM cases WHERE id = ?", id);
        return found.isEmpty() ? Optional.empty() : Optional.of(found.get(0));
    }

    /** All OPEN cases, newest first. */
    public synchronized List<Case> getOpenCases() {
        return queryCases("SELECT " + CASE_COLUMNS + " FROM cases WHERE status = ? "
                        + "ORDER BY created_at DESC, id DESC", CaseStatus.OPEN.name());
    }

    /** The most recent cases of any status, newest first, at most limit of them. */
    public synchronized List<Case> getAllRecentCases(int limit) {
        return queryCases("SELECT " + CASE_COLUMNS + " FROM cases "
                        + "ORDER BY created_at DESC, id DESC LIMIT ?", limit);
    }

    /** Every case of a player, newest first. */
    public synchronized List<Case> getCasesForPlayer(String uuid) {
        return queryCases("SELECT " + CASE_COLUMNS + " FROM cases WHERE player_uuid = ? "
                        + "ORDER BY created_at DESC, id DESC", uuid);
    }

    /** Number of OPEN cases, or 0 on failure. */
    public synchronized int getOpenCaseCount() {
        return queryInt("SELECT COUNT(*) FROM cases WHERE status = ?", CaseStatus.OPEN.name());
    }

    /** Number of cases of any status, or 0 on failure. */
    public synchronized int getCaseCount() {
        return queryInt("SELECT COUNT(*) FROM cases");
    }

    /** Case counts per category; every category is present, with 0 when it has none. */
    public synchronized Map<FilterCategory, Integer> getCaseCountsByCategory() {
        Map<FilterCategory, Integer> counts = new EnumMap<>(FilterCategory.class);
        for (FilterCategory cat : FilterCategory.values()) counts.put(cat, 0);
        String sql = "SELECT category, COUNT(*) FROM cases GROUP BY category";
        try (PreparedStatement ps = conn().prepareStatement(sql);
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                counts.put(category(rs.getString(1)), rs.getInt(2));
            }
        } catch (SQLException e) {
            log.log(Level.WARNING, "Could not count cases by category", e);
        }
        return counts;
    }

    /**
     * Closes a case with the given status and staff action, stamping resolved_at with now.
     *
     * @return true when a row changed
     */
    public synchronized boolean resolveCase(int id, CaseStatus status, String handlerUuid,
                                            String handlerName, String actionTaken,
                                            String actionParameter) {
        return update("resolve case #" + id,
                "UPDATE cases SET status = ?, handler_uuid = ?, handler_name = ?, action_taken = ?, "
                + "action_parameter = ?, resolved_at = ? WHERE id = ?",
                nameOf(status), handlerUuid, handlerName, actionTaken, actionParameter,
                System.currentTimeMillis(), id);
    }

    /**
     * Sets a case back to OPEN and clears its handler, action and resolution time.
     *
     * @return true when a row changed
     */
    public synchronized boolean reopenCase(int id) {
        return update("reopen case #" + id,
                "UPDATE cases SET status = ?, handler_uuid = NULL, handler_name = NULL, "
                + "action_taken = NULL, action_parameter = NULL, resolved_at = NULL WHERE id = ?",
                CaseStatus.OPEN.name(), id);
    }

    /**
     * Deletes the cases created more than retentionDays ago, with their context messages, in one
     * transaction. A negative retention deletes nothing.
     *
     * @return the number of cases deleted, or 0 on failure
     */
    public synchronized int cleanupOldCases(int retentionDays) {
        if (retentionDays < 0) return 0;
        long cutoff = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(retentionDays);
        try {
            Connection conn = conn();
            conn.setAutoCommit(false);
            int deleted;
            try (PreparedStatement ctx = conn.prepareStatement(
                     "DELETE FROM context_messages WHERE case_id IN "
                     + "(SELECT id FROM cases WHERE created_at < ?)");
                 PreparedStatement cases = conn.prepareStatement(
                     "DELETE FROM cases WHERE created_at < ?")) {
                ctx.setLong(1, cutoff);
                ctx.executeUpdate();
                cases.setLong(1, cutoff);
                deleted = cases.executeUpdate();
                conn.commit();
            } catch (SQLException e) {
                conn.rollback();
                throw e;
            } finally {
                conn.setAutoCommit(true);
            }
            log.info("Cleaned up " + deleted + " case(s) older than " + retentionDays + " day(s).");
            return deleted;
        } catch (SQLException e) {
            log.log(Level.WARNING, "Could not clean up old cases", e);
            return 0;
        }
    }

    // ── Offenses (escalation) ─────────────────────────────────────────────────

    /** Records one offense of a player in a category, stamped now. */
    public synchronized void recordOffense(String uuid, FilterCategory category) {
        update("record offense for " + uuid,
                "INSERT INTO offenses (player_uuid, category, created_at) VALUES (?, ?, ?)",
                uuid, nameOf(category), System.currentTimeMillis());
    }

    /** Number of offenses of a player in a category at or after since (epoch ms); 0 on failure. */
    public synchronized int getOffenseCount(String uuid, FilterCategory category, long since) {
        return queryInt("SELECT COUNT(*) FROM offenses WHERE player_uuid = ? AND category = ? "
                      + "AND created_at >= ?", uuid, nameOf(category), since);
    }

    // ── Pattern statistics ────────────────────────────────────────────────────

    /** Counts one trigger of a pattern in a category. Null patterns are not counted. */
    public synchronized void incrementPatternTrigger(String pattern, FilterCategory category) {
        upsertPatternCounter(pattern, category, 1, 0,
            "ON CONFLICT(pattern, category) DO UPDATE SET triggers = triggers + 1");
    }

    /** Counts one dismissal (a likely false positive) of a pattern in a category. */
    public synchronized void incrementPatternDismissal(String pattern, FilterCategory category) {
        upsertPatternCounter(pattern, category, 0, 1,
            "ON CONFLICT(pattern, category) DO UPDATE SET dismissals = dismissals + 1");
    }

    /** The patterns that triggered most (ties by dismissals, then pattern), at most limit. */
    public synchronized List<PatternStat> getTopPatterns(int limit) {
        String sql = "SELECT pattern, category, triggers, dismissals FROM pattern_stats "
                   + "ORDER BY triggers DESC, dismissals DESC, pattern ASC LIMIT ?";
        List<PatternStat> stats = new ArrayList<>();
        try (PreparedStatement ps = conn().prepareStatement(sql)) {
            ps.setInt(1, limit);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    stats.add(new PatternStat(rs.getString(1), category(rs.getString(2)),
                                              rs.getInt(3), rs.getInt(4)));
                }
            }
        } catch (SQLException e) {
            log.log(Level.WARNING, "Could not read pattern statistics", e);
            return Collections.emptyList();
        }
        return stats;
    }

    // ── Mutes (builtin provider) ──────────────────────────────────────────────

    /** Stores a mute; an existing mute of the same player is replaced. */
    public synchronized void insertMute(MuteInfo mute) {
        update("store mute for " + mute.playerName(),
                "INSERT OR REPLACE INTO mutes (player_uuid, player_name, reason, issuer_uuid, "
                + "issuer_name, created_at, expires_at, case_id) VALUES (?, ?, ?, ?, ?, ?, ?, ?)",
                mute.playerUuid(), mute.playerName(), mute.reason(), mute.issuerUuid(),
                mute.issuerName(), mute.createdAt(), mute.expiresAt(), mute.caseId());
    }

    /** The stored mute of a player, expired or not; empty when none or on failure. */
    public synchronized Optional<MuteInfo> getMute(String uuid) {
        String sql = "SELECT player_uuid, player_name, reason, issuer_uuid, issuer_name, "
                   + "created_at, expires_at, case_id FROM mutes WHERE player_uuid = ?";
        try (PreparedStatement ps = conn().prepareStatement(sql)) {
            ps.setString(1, uuid);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) return Optional.empty();
                int caseId = rs.getInt(8);
                Integer linkedCase = rs.wasNull() ? null : caseId;
                return Optional.of(new MuteInfo(
                    rs.getString(1), rs.getString(2), rs.getString(3), rs.getString(4),
                    rs.getString(5), rs.getLong(6), rs.getLong(7), linkedCase));
            }
        } catch (SQLException e) {
            log.log(Level.WARNING, "Could not read mute for " + uuid, e);
            return Optional.empty();
        }
    }

    /** Removes the mute of a player, if any. */
    public synchronized void deleteMute(String uuid) {
        update("delete mute for " + uuid, "DELETE FROM mutes WHERE player_uuid = ?", uuid);
    }

    // ── Helpers (callers hold the monitor) ────────────────────────────────────

    private Connection conn() throws SQLException {
        if (connection == null) throw new SQLException("Database is not connected");
        return connection;
    }

    /** Runs a case query and loads each case's context; an empty list on failure. */
    private List<Case> queryCases(String sql, Object... params) {
        List<Case> cases = new ArrayList<>();
        String ctxSql = "SELECT sender_name, sender_uuid, message, timestamp, flagged "
                      + "FROM context_messages WHERE case_id = ? ORDER BY timestamp ASC, id ASC";
        try (PreparedStatement ps = conn().prepareStatement(sql);
             PreparedStatement ctx = conn().prepareStatement(ctxSql)) {
            bind(ps, params);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    int id = rs.getInt("id");
                    cases.add(new Case(
                        id,
                        rs.getString("player_uuid"),
                        rs.getString("player_name"),
                        rs.getString("flagged_message"),
                        category(rs.getString("category")),
                        rs.getString("pattern_matched"),
                        rs.getLong("created_at"),
                        status(rs.getString("status")),
                        rs.getString("handler_uuid"),
                        rs.getString("handler_name"),
                        rs.getString("action_taken"),
                        rs.getString("action_parameter"),
                        rs.getLong("resolved_at"), // NULL reads as 0
                        loadContext(ctx, id)));
                }
            }
        } catch (SQLException e) {
            log.log(Level.WARNING, "Could not read cases", e);
            return Collections.emptyList();
        }
        return cases;
    }

    private List<ChatMessage> loadContext(PreparedStatement ctx, int caseId) throws SQLException {
        List<ChatMessage> messages = new ArrayList<>();
        ctx.setInt(1, caseId);
        try (ResultSet rs = ctx.executeQuery()) {
            while (rs.next()) {
                messages.add(new ChatMessage(
                    rs.getString(1), rs.getString(2), rs.getString(3),
                    rs.getLong(4), rs.getInt(5) != 0));
            }
        }
        return messages;
    }

    /** Runs a single-value count query; 0 on failure. */
    private int queryInt(String sql, Object... params) {
        try (PreparedStatement ps = conn().prepareStatement(sql)) {
            bind(ps, params);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getInt(1) : 0;
            }
        } catch (SQLException e) {
            log.log(Level.WARNING, "Database query failed", e);
            return 0;
        }
    }

    private void upsertPatternCounter(String pattern, FilterCategory category,
                                      int triggers, int dismissals, String onConflict) {
        // A null key would never conflict, so each call would add a new row.
        if (pattern == null || category == null) return;
        update("update statistics for pattern '" + pattern + "'",
                "INSERT INTO pattern_stats (pattern, category, triggers, dismissals) VALUES (?, ?, ?, ?) "
                + onConflict, pattern, category.name(), triggers, dismissals);
    }

    /** Runs one statement; true when a row changed, false (logged) on failure. */
    private boolean update(String what, String sql, Object... params) {
        try (PreparedStatement ps = conn().prepareStatement(sql)) {
            bind(ps, params);
            return ps.executeUpdate() > 0;
        } catch (SQLException e) {
            log.log(Level.WARNING, "Could not " + what, e);
            return false;
        }
    }

    private static void bind(PreparedStatement ps, Object... params) throws SQLException {
        for (int i = 0; i < params.length; i++) {
            ps.setObject(i + 1, params[i]);
        }
    }

    private static String nameOf(Enum<?> value) {
        return value != null ? value.name() : null;
    }

    /** Reads a stored category name; an unknown name fails the read like an SQL error. */
    private static FilterCategory category(String name) throws SQLException {
        try {
            return FilterCategory.valueOf(name);
        } catch (IllegalArgumentException | NullPointerException e) {
            throw new SQLException("Unknown filter category in database: " + name, e);
        }
    }

    private static CaseStatus status(String name) throws SQLException {
        try {
            return CaseStatus.valueOf(name);
        } catch (IllegalArgumentException | NullPointerException e) {
            throw new SQLException("Unknown case status in database: " + name, e);
        }
    }

    private static void closeQuietly(Connection conn) {
        if (conn == null) return;
        try {
            conn.close();
        } catch (SQLException ignored) {
            // already failing; the original error is logged by the caller
        }
    }
}
