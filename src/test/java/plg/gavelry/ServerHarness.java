package plg.gavelry;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;

import stub.server.Main;
import stub.server.StubServer;

/** Runs the built plug-in jar in the stand-in server, as the host loads it. */
abstract class ServerHarness {
    @TempDir
    Path dir;
    StubServer server;

    /** Starts the server with the plug-in jar; options such as "--litebans" go first. */
    void start(String... options) throws Exception {
        List<String> args = new ArrayList<>(List.of(options));
        args.addAll(List.of("--dir", dir.toString(), System.getProperty("gavelry.jar")));
        server = Main.boot(new PrintStream(OutputStream.nullOutputStream()), args.toArray(String[]::new));
    }

    /** Runs console lines and returns what they printed. */
    String run(String... lines) {
        StringBuilder out = new StringBuilder();
        for (String line : lines) out.append(server.execute(line));
        return out.toString();
    }

    Path data(String file) { return dir.resolve("plugins/Gavelry").resolve(file); }

    /** Replaces text in config.yml. */
    void edit(String from, String to) throws Exception {
        String yml = Files.readString(data("config.yml"));
        assertTrue(yml.contains(from), from);
        Files.writeString(data("config.yml"), yml.replace(from, to));
    }

    /** Replaces text in config.yml, then reloads. */
    void config(String from, String to) throws Exception {
        edit(from, to);
        run("gvl reload");
    }

    void restart(String... options) throws Exception {
        server.stop();
        start(options);
    }

    static void has(String out, String... expected) {
        for (String e : expected) assertTrue(out.contains(e), () -> "missing '" + e + "' in:\n" + out);
    }

    static void lacks(String out, String... unexpected) {
        for (String e : unexpected) assertTrue(!out.contains(e), () -> "unexpected '" + e + "' in:\n" + out);
    }

    @AfterEach
    void stop() {
        if (server != null) server.stop();
    }
}
