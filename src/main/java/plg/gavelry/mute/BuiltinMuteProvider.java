/*
 * Keeps mutes in the plugin's own database through DatabaseManager, keyed by the player's UUID
 * string. mute builds a MuteInfo with issuer, start and expiry. getMuteInfo deletes a record it
 * finds expired and reports no mute, and isMuted builds on it. rawMuteInfo returns the stored
 * record without that cleanup.
 */
package plg.gavelry.mute;

import java.util.Optional;

import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

import plg.gavelry.model.MuteInfo;
import plg.gavelry.storage.DatabaseManager;

/**
 * Mute provider that stores mutes in the Gavelry database.
 * This is the fallback when no external mute plugin is used.
 */
public class BuiltinMuteProvider implements MuteProvider {

    private final DatabaseManager db;

    public BuiltinMuteProvider(DatabaseManager db) {
        this.db = db;
    }

    @Override
    public void mute(OfflinePlayer player, long durationMs, String reason,
                     CommandSender issuer, Integer caseId) {
        // Non-player issuers such as the console get the UUID 'CONSOLE'; a null issuer also gets
        // the name 'CONSOLE'.
        String issuerUuid = issuer instanceof Player p ? p.getUniqueId().toString() : "CONSOLE";
        String issuerName = issuer != null ? issuer.getName() : "CONSOLE";
        long now = System.currentTimeMillis();
        // A permanent mute (-1) keeps -1 as its expiry. A 10-minute mute issued at time now
        // expires at now + 600000.
        long expiresAt = (durationMs == -1) ? -1L : now + durationMs;

        MuteInfo mute = new MuteInfo(
                player.getUniqueId().toString(),
                player.getName() != null ? player.getName() : "Unknown",
                reason, issuerUuid, issuerName, now, expiresAt, caseId);
        db.insertMute(mute);
    }

    @Override
    public void unmute(OfflinePlayer player, CommandSender issuer) {
        db.deleteMute(player.getUniqueId().toString());
    }

    @Override
    public boolean isMuted(OfflinePlayer player) {
        return getMuteInfo(player).map(m -> !m.isExpired()).orElse(false);
    }

    @Override
    public Optional<MuteInfo> getMuteInfo(OfflinePlayer player) {
        Optional<MuteInfo> info = db.getMute(player.getUniqueId().toString());
        // Expired records are removed lazily, the first time they are read here.
        if (info.isPresent() && info.get().isExpired()) {
            db.deleteMute(player.getUniqueId().toString());
            return Optional.empty();
        }
        return info;
    }

    @Override
    public Optional<MuteInfo> rawMuteInfo(OfflinePlayer player) {
        return db.getMute(player.getUniqueId().toString());
    }

    @Override
    public String name() { return "builtin"; }
}
