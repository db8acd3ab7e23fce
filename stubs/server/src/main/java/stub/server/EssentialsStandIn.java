// Stand-in of the EssentialsX plug-in (stubs/): a plug-in named Essentials with getUser, whose
// users keep the mute that EssentialsMuteProvider sets.
package stub.server;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.java.JavaPlugin;

public final class EssentialsStandIn extends JavaPlugin {
    private final Map<UUID, User> users = new ConcurrentHashMap<>();

    public User getUser(OfflinePlayer player) {
        return users.computeIfAbsent(player.getUniqueId(), id -> new User());
    }

    /** A player's mute: the timeout is an epoch time in ms, 0 for a permanent mute. */
    public static final class User {
        private volatile boolean muted;
        private volatile String reason;
        private volatile long timeout;

        public void setMuted(boolean muted) { this.muted = muted; }
        public void setMutedReason(String reason) { this.reason = reason; }
        public void setMuteTimeout(long timeout) { this.timeout = timeout; }

        public boolean isMuted() {
            return muted && (timeout == 0 || timeout > System.currentTimeMillis());
        }
    }
}
