// Stand-in of the Paper API (stubs/): only the members that Gavelry calls.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

/** Base of a plug-in loaded from a jar; the host calls init once, then setEnabled. */
public abstract class JavaPlugin implements Plugin {
    private Server server;
    private String name;
    private File file;
    private File dataFolder;
    private Logger logger;
    private Map<String, PluginCommand> commands = Map.of();
    private FileConfiguration config;
    private boolean enabled;

    public final void init(Server server, String name, File file, File dataFolder, Logger logger) {
        this.server = server;
        this.name = name;
        this.file = file;
        this.dataFolder = dataFolder;
        this.logger = logger;
    }

    /** The commands that plugin.yml declares, by name; set by the host. */
    public final void setCommands(Map<String, PluginCommand> commands) { this.commands = commands; }

    public final void setEnabled(boolean enabled) {
        if (this.enabled == enabled) return;
        this.enabled = enabled;
        if (enabled) onEnable(); else onDisable();
    }

    @Override public final boolean isEnabled() { return enabled; }
    @Override public final String getName() { return name; }
    public final Server getServer() { return server; }
    @Override public final Logger getLogger() { return logger; }
    public final File getDataFolder() { return dataFolder; }
    protected final File getFile() { return file; }

    public PluginCommand getCommand(String name) { return commands.get(name.toLowerCase()); }

    public InputStream getResource(String filename) {
        return getClass().getClassLoader().getResourceAsStream(filename);
    }

    public FileConfiguration getConfig() {
        if (config == null) reloadConfig();
        return config;
    }

    /**
     * Unlike Bukkit, which sets the jar's config.yml as the defaults of the loaded file, this stub
     * reads only the data folder's file, so a key missing there gives the caller's default.
     */
    public void reloadConfig() {
        config = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml"));
    }

    public void saveDefaultConfig() {
        File target = new File(dataFolder, "config.yml");
        if (target.exists()) return;
        try (InputStream in = getResource("config.yml")) {
            if (in == null) throw new IllegalArgumentException("config.yml is not in the jar of " + name);
            Files.createDirectories(dataFolder.toPath());
            Files.copy(in, target.toPath());
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Could not save config.yml", e);
        }
    }

    public void onEnable() {}
    public void onDisable() {}
}
