// Stand-in of the Paper server (stubs/): the console. One line a command, as README.md lists.
package stub.server;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Usage: java -jar stub-server.jar [--dir DIR] [--litebans] [--essentials] [--discord PORT] PLUGIN.jar...
 * Without jars, every jar in DIR/plugins is loaded. The server ticks 20 times a second while idle.
 */
public final class Main {
    private Main() {}

    /** Starts a server with the given options and jars, its plug-ins enabled. */
    public static StubServer boot(PrintStream out, String... args) throws Exception {
        Path dir = Path.of("server");
        List<File> jars = new ArrayList<>();
        List<String> standIns = new ArrayList<>();
        int discordPort = -1;
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--dir" -> dir = Path.of(args[++i]);
                case "--litebans", "--essentials" -> standIns.add(args[i]);
                case "--discord" -> discordPort = Integer.parseInt(args[++i]);
                default -> jars.add(new File(args[i]));
            }
        }
        if (jars.isEmpty()) {
            File[] found = dir.resolve("plugins").toFile().listFiles(f -> f.getName().endsWith(".jar"));
            if (found != null) jars.addAll(List.of(found));
        }

        StubServer server = new StubServer(dir, out);
        if (discordPort >= 0) server.closeOnStop(new DiscordReceiver(server, discordPort));
        if (standIns.contains("--litebans")) server.install(new LiteBansStandIn(), "LiteBans", null);
        if (standIns.contains("--essentials")) server.install(new EssentialsStandIn(), "Essentials", null);
        for (File jar : jars) server.load(jar);
        server.enableAll();
        return server;
    }

    public static void main(String[] args) throws Exception {
        StubServer server = boot(System.out, args);
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) lines.add(line);
            } catch (Exception ignored) {
                // End of input stops the server below.
            }
            lines.add("stop");
        }, "Console Reader");
        reader.setDaemon(true);
        reader.start();

        while (true) {
            String line = lines.poll(50, TimeUnit.MILLISECONDS);
            if (line == null) {
                server.getScheduler().tick(1);
            } else if (line.trim().equals("stop")) {
                break;
            } else {
                server.execute(line);
            }
        }
        server.stop();
        System.exit(0);
    }
}
