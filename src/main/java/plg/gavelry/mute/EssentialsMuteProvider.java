/*
 * Drives EssentialsX mutes entirely through reflection, with no compile-time dependency on its
 * API. init finds the Essentials plugin and keeps it. Each operation then turns the OfflinePlayer
 * into an Essentials user object with getUser, locates methods with findMethod and invokes them.
 * Any reflective failure is logged and swallowed. Only the muted flag is read back, so getMuteInfo
 * returns placeholder details.
 */
package plg.gavelry.mute;

import java.lang.reflect.Method;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.Plugin;

import plg.gavelry.model.MuteInfo;

/**
 * Bridge to EssentialsX for mute management, accessed via reflection.
 *
 * Uses the user methods setMuted, setMutedReason, setMuteTimeout
 * (expiry in epoch ms; 0 for a permanent mute) and isMuted.
 */
public class EssentialsMuteProvider implements MuteProvider {

    private final Logger log;
    /**
     * Null until init succeeds; getUser calls its methods, so init must run before any mute call.
     */
    private Object essentials;

    public EssentialsMuteProvider(Logger log) {
        this.log = log;
    }

    @Override
    public void init() {
        Plugin plugin = Bukkit.getPluginManager().getPlugin("Essentials");
        // Thrown instead of logged so MuteProviderFactory can catch it and fall back to the
        // builtin provider.
        if (plugin == null || !plugin.isEnabled()) {
            throw new RuntimeException("EssentialsX is not installed or not enabled.");
        }
        essentials = plugin;
        log.info("EssentialsX API hooked successfully.");
    }

    @Override
    public void mute(OfflinePlayer player, long durationMs, String reason,
                     CommandSender issuer, Integer caseId) {
        try {
            Object user = getUser(player);
            if (user == null) return;
            Class<?> userClass = user.getClass();

            // Each setter is optional; a method this Essentials build lacks is skipped, and the
            // others are still applied.
            Method setMuted = findMethod(userClass, "setMuted", boolean.class);
            Method setMutedReason = findMethod(userClass, "setMutedReason", String.class);
            Method setMuteTimeout = findMethod(userClass, "setMuteTimeout", long.class);

            if (setMuted != null) setMuted.invoke(user, true);
            if (setMutedReason != null) {
                setMutedReason.invoke(user, reason != null ? reason : "Chat filter violation");
            }
            if (setMuteTimeout != null) {
                // A permanent mute (-1) is sent as 0. Otherwise the expiry is absolute: one hour
                // gives the current time plus 3,600,000 ms.
                long expiry = (durationMs == -1) ? 0L : System.currentTimeMillis() + durationMs;
                setMuteTimeout.invoke(user, expiry);
            }
        } catch (Exception e) {
            log.log(Level.WARNING, "EssentialsX mute failed for " + player.getName(), e);
        }
    }

    @Override
    public void unmute(OfflinePlayer player, CommandSender issuer) {
        try {
            Object user = getUser(player);
            if (user == null) return;
            Method setMuted = findMethod(user.getClass(), "setMuted", boolean.class);
            if (setMuted != null) setMuted.invoke(user, false);
        } catch (Exception e) {
            log.log(Level.WARNING, "EssentialsX unmute failed for " + player.getName(), e);
        }
    }

    @Override
    public boolean isMuted(OfflinePlayer player) {
        try {
            Object user = getUser(player);
            if (user == null) return false;
            Method isMuted = findMethod(user.getClass(), "isMuted");
            if (isMuted == null) return false;
            // If invoking fails or the result cannot be cast, the catch below logs it and reports
            // the player as not muted.
            return (Boolean) isMuted.invoke(user);
        } catch (Exception e) {
            log.log(Level.WARNING, "EssentialsX isMuted check failed", e);
            return false;
        }
    }

    @Override
    public Optional<MuteInfo> getMuteInfo(OfflinePlayer player) {
        if (!isMuted(player)) return Optional.empty();
        // Placeholder details: issue time 0 and expiry -1, whatever timeout Essentials actually
        // holds.
        return Optional.of(new MuteInfo(
                player.getUniqueId().toString(),
                player.getName() != null ? player.getName() : "Unknown",
                "Managed by EssentialsX", null, "EssentialsX", 0L, -1L, null));
    }

    // -------------------------------------------------------------------------

    private Object getUser(OfflinePlayer player) {
        try {
            // Tries getUser(OfflinePlayer) first, then getUser(UUID); null is returned if neither
            // exists or both fail.
            Method getUser = findMethod(essentials.getClass(), "getUser", OfflinePlayer.class);
            if (getUser != null) return getUser.invoke(essentials, player);
            getUser = findMethod(essentials.getClass(), "getUser", java.util.UUID.class);
            if (getUser != null) return getUser.invoke(essentials, player.getUniqueId());
        } catch (Exception e) {
            log.log(Level.WARNING, "Could not get EssentialsX user for " + player.getName(), e);
        }
        return null;
    }

    /**
     * getDeclaredMethod sees only one class's own methods, so the search walks up the superclass
     * chain. At each level it also checks that class's direct interfaces, but not the interfaces
     * those extend. It returns null when nothing matches.
     */
    private Method findMethod(Class<?> cls, String name, Class<?>... params) {
        Class<?> current = cls;
        while (current != null) {
            try { return current.getDeclaredMethod(name, params); }
            catch (NoSuchMethodException ignored) {}
            for (Class<?> iface : current.getInterfaces()) {
                try { return iface.getDeclaredMethod(name, params); }
                catch (NoSuchMethodException ignored) {}
            }
            current = current.getSuperclass();
        }
        return null;
    }

    @Override
    public String name() { return "essentialsx"; }
}
