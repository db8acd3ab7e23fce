/*
 * Picks the mute backend from the configured name after lower-casing and trimming it: 'litebans',
 * 'essentialsx' or 'essentials', or 'builtin'. An external provider is returned only when its
 * plugin is present and its init succeeds. Every other path ends with a BuiltinMuteProvider, with
 * a warning logged unless the name was 'builtin'.
 */
package plg.gavelry.mute;

import java.util.logging.Logger;

import org.bukkit.Bukkit;

import plg.gavelry.storage.DatabaseManager;

/**
 * Creates the appropriate MuteProvider based on config.
 * Falls back to builtin if a non-builtin provider fails to initialize.
 */
public class MuteProviderFactory {

    public static MuteProvider create(String configuredProvider, DatabaseManager db, Logger log) {
        String provider = configuredProvider.toLowerCase().trim();

        if (provider.equals("litebans")) {
            if (Bukkit.getPluginManager().getPlugin("LiteBans") != null) {
                try {
                    LiteBansMuteProvider lp = new LiteBansMuteProvider(log);
                    // init throws when the API is unavailable, which the catch below turns into a
                    // fallback.
                    lp.init();
                    return lp;
                } catch (Exception e) {
                    log.warning("LiteBans integration failed (" + e.getMessage()
                            + "), falling back to builtin.");
                }
            } else {
                log.warning("mute-provider is set to 'litebans' but LiteBans is not installed."
                        + " Falling back to builtin.");
            }
        }

        // Both spellings select EssentialsX; the plugin is looked up under the name 'Essentials'.
        if (provider.equals("essentialsx") || provider.equals("essentials")) {
            if (Bukkit.getPluginManager().getPlugin("Essentials") != null) {
                try {
                    EssentialsMuteProvider ep = new EssentialsMuteProvider(log);
                    ep.init();
                    return ep;
                } catch (Exception e) {
                    log.warning("EssentialsX integration failed (" + e.getMessage()
                            + "), falling back to builtin.");
                }
            } else {
                log.warning("mute-provider is set to 'essentialsx' but EssentialsX is not installed."
                        + " Falling back to builtin.");
            }
        }

        // Any name other than 'builtin' reaches this warning, including a litebans or essentialsx
        // choice whose setup failed above.
        if (!provider.equals("builtin")) {
            log.warning("Unknown mute-provider '" + provider + "', using builtin.");
        }

        return new BuiltinMuteProvider(db);
    }
}
