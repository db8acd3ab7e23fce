// Stand-in of the LiteBans plug-in (stubs/): a plug-in named LiteBans whose console commands
// "mute <name> <duration> <reason...>" (600s, 10m, 1h, 1d or permanent) and "unmute <name>"
// record and lift mutes in litebans.api.LiteBans.
package stub.server;

import java.util.List;
import java.util.concurrent.TimeUnit;

import litebans.api.LiteBans;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.java.JavaPlugin;

final class LiteBansStandIn extends JavaPlugin {
    @Override
    public void onEnable() {
        StubServer server = (StubServer) getServer();
        PluginCommand mute = new PluginCommand("mute", List.of(), this);
        // Unlike LiteBans, which checks the sender's permission and stores each mute with its
        // reason in its database, this stub checks no permission, keeps only the expiry time in
        // memory and only logs the reason.
        mute.setExecutor((sender, command, label, args) -> {
            if (args.length < 2) {
                sender.sendMessage("Usage: /mute <name> <duration> <reason...>");
                return true;
            }
            OfflinePlayer target = Bukkit.getOfflinePlayer(args[0]);
            long until = args[1].equalsIgnoreCase("permanent") ? Long.MAX_VALUE
                    : System.currentTimeMillis() + millis(args[1]);
            LiteBans.get().getMutes().add(target.getUniqueId(), until);
            String reason = String.join(" ", List.of(args).subList(2, args.length));
            getLogger().info(target.getName() + " muted by " + sender.getName() + " for " + args[1] + ": " + reason);
            return true;
        });
        PluginCommand unmute = new PluginCommand("unmute", List.of(), this);
        unmute.setExecutor((sender, command, label, args) -> {
            if (args.length < 1) return false;
            OfflinePlayer target = Bukkit.getOfflinePlayer(args[0]);
            boolean had = LiteBans.get().getMutes().remove(target.getUniqueId());
            getLogger().info(had ? target.getName() + " unmuted by " + sender.getName() : target.getName() + " is not muted");
            return true;
        });
        server.register(mute);
        server.register(unmute);
    }

    private static long millis(String duration) {
        long n = Long.parseLong(duration.substring(0, duration.length() - 1));
        return switch (duration.charAt(duration.length() - 1)) {
            case 'd' -> TimeUnit.DAYS.toMillis(n);
            case 'h' -> TimeUnit.HOURS.toMillis(n);
            case 'm' -> TimeUnit.MINUTES.toMillis(n);
            default -> TimeUnit.SECONDS.toMillis(n);
        };
    }
}
