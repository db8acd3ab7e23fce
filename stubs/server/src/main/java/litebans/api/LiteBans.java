// Stand-in of LiteBans' API (stubs/): the mutes that the LiteBans stand-in's console commands
// record, read through LiteBans.get().getMutes().isBanned(...) as LiteBansMuteProvider does.
package litebans.api;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class LiteBans {
    private static final LiteBans INSTANCE = new LiteBans();
    private final Mutes mutes = new Mutes();

    public static LiteBans get() { return INSTANCE; }

    public Mutes getMutes() { return mutes; }

    /** Expiry times by player; Long.MAX_VALUE for a permanent mute. */
    public static final class Mutes {
        private final Map<UUID, Long> until = new ConcurrentHashMap<>();

        public void add(UUID player, long expiresAt) { until.put(player, expiresAt); }
        public boolean remove(UUID player) { return until.remove(player) != null; }

        /** True while the player has an unexpired mute; the address is not looked at. */
        public boolean isBanned(UUID player, String ip, boolean checkServer) {
            Long end = until.get(player);
            return end != null && end > System.currentTimeMillis();
        }
    }
}
