package plg.gavelry.mute;

import java.util.Optional;

import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;

import plg.gavelry.model.MuteInfo;

/**
 * Abstraction over the mute system.
 * Implementations bridge Gavelry to either its built-in store,
 * LiteBans, or EssentialsX.
 */
public interface MuteProvider {

    /**
     * Mute the given player.
     *
     * @param player   the player to mute (may be offline)
     * @param durationMs duration in milliseconds; -1 for permanent
     * @param reason     human-readable reason for the mute
     * @param issuer     who ordered the mute (may be console)
     * @param caseId     linked case ID; may be null
     */
    void mute(OfflinePlayer player, long durationMs, String reason,
              CommandSender issuer, Integer caseId);

    /**
     * Remove an active mute from the given player.
     */
    void unmute(OfflinePlayer player, CommandSender issuer);

    /**
     * Check whether a player is currently muted. Must work for offline players.
     */
    boolean isMuted(OfflinePlayer player);

    /**
     * Retrieve mute information for the player, if available.
     * Providers that manage their own bookkeeping may return placeholder details.
     */
    Optional<MuteInfo> getMuteInfo(OfflinePlayer player);

    /**
     * Returns the raw mute object for building a chat-blocked message.
     * Only meaningful for the builtin provider.
     * Default implementation wraps getMuteInfo().
     */
    default Optional<MuteInfo> rawMuteInfo(OfflinePlayer player) {
        // Non-builtin providers return their getMuteInfo result here, which for LiteBans and
        // EssentialsX is the placeholder with no issuer and a -1 expiry. Only the builtin provider
        // overrides this to return the stored row without purging expired entries.
        return getMuteInfo(player);
    }

    /** Called once after creation. Throws RuntimeException if the provider is unavailable. */
    default void init() {}

    /** Called when the provider is shut down. */
    default void close() {}

    /** Human-readable provider name. */
    String name();
}
