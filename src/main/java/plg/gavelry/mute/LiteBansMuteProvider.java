/*
 * Hands mutes to LiteBans by dispatching its mute and unmute commands as the console, so LiteBans
 * records and enforces them. It asks the LiteBans API through reflection whether a player is
 * muted. init only checks that the API class loads and returns an instance, and throws otherwise.
 * getMuteInfo returns placeholder details whenever isMuted is true.
 */
package plg.gavelry.mute;

import java.lang.reflect.Method;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;

import plg.gavelry.model.MuteInfo;

/**
 * Bridge to LiteBans for mute management.
 *
 * This provider sends the /mute and /unmute commands as console so
 * LiteBans records them in its own database and enforces them its own way.
 *
 * isMuted() performs a reflection-based check against LiteBans' API.
 */
public class LiteBansMuteProvider implements MuteProvider {

    private final Logger log;
    private Object api; // litebans.api.LiteBans instance

    public LiteBansMuteProvider(Logger log) {
        this.log = log;
    }

    @Override
    public void init() {
        try {
            Class<?> apiClass = Class.forName("litebans.api.LiteBans");
            Method getAPI = apiClass.getMethod("get");
            api = getAPI.invoke(null);
            log.info("LiteBans API hooked successfully.");
        } catch (Exception e) {
            // Wrapped as a RuntimeException so MuteProviderFactory catches it and falls back to
            // builtin.
            throw new RuntimeException("LiteBans API unavailable", e);
        }
    }

    @Override
    public void mute(OfflinePlayer player, long durationMs, String reason,
                     CommandSender issuer, Integer caseId) {
        // Convert duration to LiteBans format
        String duration;
        // Durations are sent as whole seconds, truncated: 600000 ms becomes '600s', 1500 ms
        // becomes '1s', and -1 becomes 'permanent'.
        long seconds = (durationMs == -1) ? -1 : durationMs / 1000;
        if (seconds == -1) {
            duration = "permanent";
        } else {
            duration = seconds + "s";
        }

        // The player is named in the command, so LiteBans resolves the target by name. The reason
        // follows as the remaining arguments, for example 'mute Bob 600s Chat filter violation'.
        String command = "mute " + player.getName() + " " + duration + " " +
                (reason != null ? reason : "Chat filter violation");
        runLiteBansCommand(command);
    }

    @Override
    public void unmute(OfflinePlayer player, CommandSender issuer) {
        runLiteBansCommand("unmute " + player.getName());
    }

    @Override
    public boolean isMuted(OfflinePlayer player) {
        try {
            // LiteBans Mutes API: api.getMutes().isBanned(uuid, ip, ...)
            Class<?> apiClass = Class.forName("litebans.api.LiteBans");
            Object instance = apiClass.getMethod("get").invoke(null);
            Method getMutes = instance.getClass().getMethod("getMutes");
            Object muteList  = getMutes.invoke(instance);
            // Looks up isBanned(UUID, String, boolean) on the mute list object and calls it with
            // the player's UUID, a null string and false.
            Method isBanned  = muteList.getClass().getMethod("isBanned", java.util.UUID.class,
                                                              String.class, boolean.class);
            return (Boolean) isBanned.invoke(muteList, player.getUniqueId(), null, false);
        } catch (Exception e) {
            log.log(Level.WARNING, "LiteBans isMuted check failed", e);
            return false;
        }
    }

    @Override
    public Optional<MuteInfo> getMuteInfo(OfflinePlayer player) {
        if (!isMuted(player)) return Optional.empty();
        // Return a placeholder — callers should not rely on details from LiteBans
        return Optional.of(new MuteInfo(
                player.getUniqueId().toString(),
                player.getName() != null ? player.getName() : "Unknown",
                "Managed by LiteBans",
                null, "LiteBans", 0L, -1L, null));
    }

    // -------------------------------------------------------------------------

    private void runLiteBansCommand(String args) {
        // The command runs immediately through the server's command dispatcher as the console. Its
        // boolean result is not checked.
        Bukkit.dispatchCommand(Bukkit.getConsoleSender(), args);
    }

    @Override
    public String name() { return "litebans"; }
}
