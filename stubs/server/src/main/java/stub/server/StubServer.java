// Stand-in of the Paper server (stubs/): the host's part that loads plug-in jars and drives them
// from console lines. It is not Paper: only what Gavelry relies on is kept.
package stub.server;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.jar.JarFile;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import io.papermc.paper.event.player.AsyncChatEvent;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

/**
 * One server: its folder holds plugins/&lt;name&gt;/ data and the names of players who joined.
 * Every line it runs returns what was printed meanwhile; what players see is printed as
 * "@Name: text".
 */
public final class StubServer implements Server, PluginManager {
    private static final World WORLD = () -> "world";

    private final Path dir;
    private final PrintStream out;
    private final StringBuffer transcript = new StringBuffer();
    private final StubScheduler scheduler = new StubScheduler(this);
    private final Console console = new Console();
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final List<AutoCloseable> closeOnStop = new ArrayList<>();
    private final Map<String, Command> commands = new HashMap<>();
    private final Map<String, String> permissionDefaults = new HashMap<>();
    private final List<Registered> handlers = new CopyOnWriteArrayList<>();
    private final Map<String, StubPlayer> online = new ConcurrentHashMap<>();
    private final Set<String> known = ConcurrentHashMap.newKeySet();
    private final Set<String> ops = ConcurrentHashMap.newKeySet();
    private final Map<String, Map<String, Boolean>> permissions = new ConcurrentHashMap<>();

    private record Registered(Plugin plugin, Listener listener, Method method, EventHandler spec) {}

    public StubServer(Path dir, PrintStream out) throws IOException {
        this.dir = dir;
        this.out = out;
        Files.createDirectories(dir.resolve("plugins"));
        Path players = dir.resolve("known-players.txt");
        if (Files.exists(players)) known.addAll(Files.readAllLines(players));
        Bukkit.setServer(this);
    }

    // ── Output ──────────────────────────────────────────────────────────────────

    /** Prints a line to the console and keeps it in the transcript. */
    public void print(String line) {
        synchronized (out) {
            out.println(line);
            transcript.append(line).append('\n');
        }
    }

    /** Everything printed since the server started. */
    public String transcript() { return transcript.toString(); }

    void tell(String who, String text) {
        for (String line : text.split("\n", -1)) print("@" + who + ": " + line);
    }

    static String plain(Component c) {
        return c == null ? "" : PlainTextComponentSerializer.plainText().serialize(c);
    }

    Logger logger(String name) {
        Logger log = Logger.getAnonymousLogger();
        log.setUseParentHandlers(false);
        log.addHandler(new java.util.logging.Handler() {
            @Override public void publish(LogRecord r) {
                if (!isLoggable(r)) return;
                print("[" + r.getLevel() + "] [" + name + "] " + r.getMessage());
                if (r.getThrown() != null) print("  " + r.getThrown());
            }
            @Override public void flush() {}
            @Override public void close() {}
        });
        return log;
    }

    // ── Plug-ins ───────────────────────────────────────────────────────────────

    /** Loads a plug-in jar as the host does: plugin.yml names its main class, commands and permissions. */
    public void load(File jar) throws Exception {
        // Jars are loaded in the order given, and depend or softdepend in plugin.yml has no
        // effect; Bukkit orders loading and enabling by those entries.
        Map<String, Object> desc;
        try (JarFile jf = new JarFile(jar); InputStream in = jf.getInputStream(jf.getEntry("plugin.yml"))) {
            desc = new Yaml().load(in);
        }
        URLClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, getClass().getClassLoader());
        closeOnStop.add(loader);
        JavaPlugin plugin = (JavaPlugin) loader.loadClass((String) desc.get("main")).getConstructor().newInstance();
        String name = (String) desc.get("name");
        install(plugin, name, jar);

        Map<String, PluginCommand> declared = new LinkedHashMap<>();
        if (desc.get("commands") instanceof Map<?, ?> cmds) {
            for (Map.Entry<?, ?> e : cmds.entrySet()) {
                Object a = e.getValue() instanceof Map<?, ?> m ? m.get("aliases") : null;
                List<String> aliases = a instanceof List<?> l ? l.stream().map(String::valueOf).toList()
                        : a == null ? List.of() : List.of(a.toString());
                PluginCommand cmd = new PluginCommand(e.getKey().toString().toLowerCase(), aliases, plugin);
                declared.put(cmd.getName(), cmd);
                register(cmd);
            }
        }
        plugin.setCommands(declared);
        if (desc.get("permissions") instanceof Map<?, ?> perms) {
            // Only each node's default is kept; children are ignored, so granting a parent node
            // grants none of its children here, unlike Bukkit.
            perms.forEach((node, spec) -> permissionDefaults.put(node.toString(),
                    spec instanceof Map<?, ?> m && m.get("default") != null ? m.get("default").toString() : "op"));
        }
    }

    /** Adds a plug-in made by the host itself (the stand-ins of other programs). */
    public void install(JavaPlugin plugin, String name, File file) {
        plugin.init(this, name, file, dir.resolve("plugins").resolve(name).toFile(), logger(name));
        plugins.add(plugin);
    }

    /** Something the host closes when it stops, after the plug-ins are disabled. */
    public void closeOnStop(AutoCloseable resource) { closeOnStop.add(resource); }

    public void register(Command command) {
        // No "plugin:command" label is registered, so a command taken by an earlier name or alias
        // cannot be reached another way; Bukkit also registers the prefixed form.
        commands.put(command.getName(), command);
        for (String alias : command.getAliases()) commands.putIfAbsent(alias.toLowerCase(), command);
    }

    /** Enables every plug-in in load order. */
    public void enableAll() {
        for (JavaPlugin p : plugins) {
            print("[INFO] Enabling " + p.getName());
            try {
                p.setEnabled(true);
            } catch (Throwable t) {
                logger(p.getName()).log(Level.SEVERE, "Error while enabling " + p.getName(), t);
                disablePlugin(p);
            }
        }
        scheduler.settle();
    }

    /** Disables the plug-ins in reverse order and ends the host's threads. */
    public void stop() {
        for (StubPlayer p : List.copyOf(online.values())) p.closeView(InventoryCloseEvent.Reason.DISCONNECT);
        for (int i = plugins.size() - 1; i >= 0; i--) disablePlugin(plugins.get(i));
        scheduler.shutdown();
        for (AutoCloseable c : closeOnStop) {
            try { c.close(); } catch (Exception ignored) {}
        }
        print("Server stopped.");
    }

    @Override public Plugin getPlugin(String name) {
        return plugins.stream().filter(p -> p.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    @Override public void registerEvents(Listener listener, Plugin plugin) {
        // Only public methods, inherited ones included, are scanned, and a disabled plug-in may
        // still register; Bukkit also registers non-public handlers declared in the listener's
        // class and throws for a plug-in that is not enabled.
        for (Method m : listener.getClass().getMethods()) {
            EventHandler spec = m.getAnnotation(EventHandler.class);
            if (spec != null && m.getParameterCount() == 1 && Event.class.isAssignableFrom(m.getParameterTypes()[0])) {
                handlers.add(new Registered(plugin, listener, m, spec));
            }
        }
    }

    @Override public void disablePlugin(Plugin plugin) {
        if (!plugin.isEnabled()) return;
        print("[INFO] Disabling " + plugin.getName());
        try {
            ((JavaPlugin) plugin).setEnabled(false);
        } catch (Throwable t) {
            logger(plugin.getName()).log(Level.SEVERE, "Error while disabling " + plugin.getName(), t);
        }
        handlers.removeIf(h -> h.plugin() == plugin);
        scheduler.cancelTasks(plugin);
    }

    /** Runs the handlers of every enabled plug-in by priority, honouring ignoreCancelled. */
    public <T extends Event> T callEvent(T event) {
        // No thread check is made, so a synchronous event can fire off the main thread and an
        // asynchronous one on it; Bukkit throws IllegalStateException in both cases.
        List<Registered> matching = new ArrayList<>();
        for (Registered h : handlers) {
            if (h.method().getParameterTypes()[0].isInstance(event)) matching.add(h);
        }
        matching.sort(Comparator.comparing(h -> h.spec().priority()));
        for (Registered h : matching) {
            if (!h.plugin().isEnabled()) continue;
            if (h.spec().ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) continue;
            try {
                h.method().invoke(h.listener(), event);
            } catch (InvocationTargetException | IllegalAccessException e) {
                Throwable cause = e instanceof InvocationTargetException ite ? ite.getCause() : e;
                h.plugin().getLogger().log(Level.SEVERE, "Could not pass event "
                        + event.getClass().getSimpleName() + " to " + h.plugin().getName(), cause);
            }
        }
        return event;
    }

    // ── Console lines ───────────────────────────────────────────────────────────

    /** Runs one console line, waits until the work it started is done, and returns what was printed. */
    public String execute(String line) {
        int mark = transcript.length();
        String[] w = line.stripLeading().split(" ", 3);
        try {
            switch (w[0]) {
                case "" -> { }
                case "join" -> join(w[1]);
                case "quit" -> player(w[1]).leave("left the game");
                case "chat" -> chat(player(w[1]), w.length > 2 ? w[2] : "");
                case "cmd" -> dispatchCommand(player(w[1]), w[2]);
                case "perm" -> {
                    String[] a = w[2].split(" ");
                    permissions.computeIfAbsent(w[1].toLowerCase(), k -> new ConcurrentHashMap<>())
                            .put(a[0], Boolean.parseBoolean(a[1]));
                }
                case "op" -> ops.add(w[1].toLowerCase());
                case "click" -> player(w[1]).click(Integer.parseInt(w[2]));
                case "drag" -> player(w[1]).drag(Integer.parseInt(w[2]));
                case "tab" -> tab(w[1].equals("console") ? console : player(w[1]), w.length > 2 ? w[2] : "");
                case "tick" -> scheduler.tick(Long.parseLong(w[1]));
                default -> dispatchCommand(console, line.trim());
            }
        } catch (RuntimeException e) {
            print("Cannot run '" + line + "': " + e);
        }
        scheduler.settle();
        return transcript.substring(mark);
    }

    private StubPlayer player(String name) {
        StubPlayer p = online.get(name.toLowerCase());
        if (p == null) throw new IllegalArgumentException(name + " is not online");
        return p;
    }

    private void join(String name) {
        if (online.containsKey(name.toLowerCase())) throw new IllegalArgumentException(name + " is online already");
        boolean playedBefore = known.contains(name);
        StubPlayer p = new StubPlayer(this, name, offlineId(name), playedBefore);
        online.put(name.toLowerCase(), p);
        if (!playedBefore) {
            known.add(name);
            try {
                Files.writeString(dir.resolve("known-players.txt"), name + "\n", StandardCharsets.UTF_8,
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            } catch (IOException e) {
                print("Cannot save known-players.txt: " + e);
            }
        }
        // The join line is printed before the event fires and takes nothing from it; on Paper the
        // join message is broadcast after the handlers run and can be changed or removed by them.
        print(name + " joined the game");
        callEvent(new PlayerJoinEvent(p));
    }

    /** Fires the quit event and takes the player off the server. */
    void remove(StubPlayer p, String how) {
        p.closeView(InventoryCloseEvent.Reason.DISCONNECT);
        callEvent(new PlayerQuitEvent(p));
        online.remove(p.getName().toLowerCase());
        print(p.getName() + " " + how);
    }

    /** Chat runs off the main thread, as on Paper; the line waits for it. */
    private void chat(StubPlayer p, String text) {
        Thread t = new Thread(() -> {
            AsyncChatEvent event = callEvent(new AsyncChatEvent(p, Component.text(text)));
            if (event.isCancelled()) return;
            String shown = "<" + p.getName() + "> " + plain(event.message());
            // The event's viewers and renderer are not used: every online player gets the same
            // line, and the console gets none, whereas Paper renders the message for each viewer
            // and logs chat to the console.
            for (StubPlayer to : online.values()) to.sendMessage(shown);
        }, "Async Chat Thread");
        t.start();
        try {
            t.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void tab(CommandSender sender, String partial) {
        String[] parts = partial.split(" ", -1);
        Command cmd = commands.get(parts[0].toLowerCase());
        if (cmd == null || parts.length < 2) {
            print("completions: (none)");
            return;
        }
        String[] args = java.util.Arrays.copyOfRange(parts, 1, parts.length);
        List<String> found = cmd.tabComplete(sender, parts[0], args);
        print("completions: " + (found.isEmpty() ? "(none)" : String.join(", ", found)));
    }

    static UUID offlineId(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    boolean hasPermission(String name, String node) {
        // Nodes are matched as written, so a node granted or declared in another letter case is
        // not found; Bukkit compares permission names in lower case.
        Boolean set = permissions.getOrDefault(name.toLowerCase(), Map.of()).get(node);
        if (set != null) return set;
        boolean op = ops.contains(name.toLowerCase());
        return switch (permissionDefaults.getOrDefault(node, "op").toLowerCase()) {
            case "true" -> true;
            case "false" -> false;
            case "not op", "!op" -> !op;
            default -> op;
        };
    }

    boolean isPermissionSet(String name, String node) {
        return permissions.getOrDefault(name.toLowerCase(), Map.of()).containsKey(node);
    }

    World world() { return WORLD; }

    // ── Server ─────────────────────────────────────────────────────────────────

    @Override public StubScheduler getScheduler() { return scheduler; }
    @Override public PluginManager getPluginManager() { return this; }
    @Override public Collection<? extends Player> getOnlinePlayers() { return List.copyOf(online.values()); }
    @Override public Player getPlayerExact(String name) { return online.get(name.toLowerCase()); }
    @Override public ConsoleCommandSender getConsoleSender() { return console; }

    @Override public Player getPlayer(UUID id) {
        return online.values().stream().filter(p -> p.getUniqueId().equals(id)).findFirst().orElse(null);
    }

    @Override public OfflinePlayer getOfflinePlayer(String name) {
        Player p = getPlayerExact(name);
        if (p != null) return p;
        String stored = known.stream().filter(name::equalsIgnoreCase).findFirst().orElse(null);
        return new Offline(offlineId(stored != null ? stored : name), stored != null ? stored : name, stored != null);
    }

    @Override public OfflinePlayer getOfflinePlayer(UUID id) {
        Player p = getPlayer(id);
        if (p != null) return p;
        String stored = known.stream().filter(n -> offlineId(n).equals(id)).findFirst().orElse(null);
        return new Offline(id, stored, stored != null);
    }

    @Override public int broadcast(Component message) {
        console.sendMessage(message);
        for (StubPlayer p : online.values()) p.sendMessage(message);
        return online.size();
    }

    @Override public Inventory createInventory(InventoryHolder owner, int size, Component title) {
        // The owner argument is dropped, while on Bukkit the created inventory keeps it as its
        // holder.
        return new StubInventory(size, title);
    }

    @Override public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] parts = commandLine.replaceFirst("^/", "").split(" ");
        Command cmd = commands.get(parts[0].toLowerCase());
        if (cmd == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        try {
            return cmd.execute(sender, parts[0], java.util.Arrays.copyOfRange(parts, 1, parts.length));
        } catch (RuntimeException e) {
            Plugin owner = cmd instanceof PluginCommand pc ? pc.getPlugin() : null;
            (owner != null ? owner.getLogger() : Logger.getGlobal()).log(Level.SEVERE,
                    "Unhandled exception executing command '" + parts[0] + "'", e);
            sender.sendMessage("An internal error occurred while attempting to perform this command");
            return false;
        }
    }

    /** A player seen by name or id only. */
    private record Offline(UUID getUniqueId, String getName, boolean hasPlayedBefore) implements OfflinePlayer {}

    /** The console: every permission, and its messages printed as they are. */
    private final class Console implements ConsoleCommandSender {
        @Override public void sendMessage(String message) { for (String l : message.split("\n", -1)) print(l); }
        @Override public void sendMessage(Component message) { sendMessage(plain(message)); }
        @Override public String getName() { return "CONSOLE"; }
        /**
         * The console passes every check here, even for a node declared with default false, which
         * Bukkit denies to the console because it is treated as an operator.
         */
        @Override public boolean hasPermission(String name) { return true; }
        @Override public boolean isPermissionSet(String name) { return true; }
    }
}
