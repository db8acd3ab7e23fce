/*
 * Builds sets of lowercased filter terms for each category from bundled resources, data-folder
 * files and HTTP URLs. loadFile is the shared path: a blank path yields nothing, an http(s) path
 * goes to fetchUrl, and any other path is read first from candidate JARs through findEntry, then
 * from the classloader or plugin resource, and only when those give nothing from the data-folder
 * copy, which extractDefault seeds if it is absent. Every source applies the same line rules:
 * lines are stripped, blank and '#' lines are dropped, and the rest are lowercased. The category
 * methods merge sources and additions, remove exclusions, and return unmodifiable sets in
 * insertion order.
 */
package plg.gavelry.detection;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URL;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.CodeSource;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import plg.gavelry.gavelry.Gavelry;
import plg.gavelry.model.FilterCategory;

public class PatternListLoader {

    private final Gavelry plugin;
    private final Logger log;

    public PatternListLoader(Gavelry plugin) {
        this.plugin = plugin;
        this.log = plugin.getLogger();
    }

    /**
     * Loads only local-file patterns for a category (bundled + data folder), plus
     * additions and exclusions. URL-sourced entries are NOT loaded here — call
     * fetchUrlPatterns() for those.
     */
    public Set<String> loadLocalForCategory(FilterCategory category,
                                            List<String> localPaths,
                                            String additionsPath,
                                            String exclusionsPath) {
        // LinkedHashSet keeps first-seen order across files and drops duplicates, so a term listed
        // in two files is counted once.
        Set<String> patterns = new LinkedHashSet<>();

        // Local files only
        for (String path : localPaths) {
            // URL entries are skipped here, so this method does no network I/O for list sources;
            // fetchUrlPatterns covers those entries.
            if (!path.startsWith("http://") && !path.startsWith("https://")) {
                patterns.addAll(loadFile(path));
            }
        }

        patterns.addAll(loadFile(additionsPath));

        // Exclusions are removed after additions are merged, so a term in both the additions and
        // the exclusions file ends up excluded; lines are compared exactly, after both sides are
        // lowercased.
        Set<String> exclusions = new HashSet<>(loadFile(exclusionsPath));
        patterns.removeAll(exclusions);

        log.info("[Gavelry] Local patterns for " + category.name() + ": "
                + patterns.size() + " terms (after " + exclusions.size() + " exclusions)");
        return Collections.unmodifiableSet(patterns);
    }

    /**
     * Fetches all URL-sourced patterns. Blocking.
     * Returns lowercased raw entries; exclusions are not applied here.
     */
    public Set<String> fetchUrlPatterns(List<String> urls) {
        Set<String> all = new LinkedHashSet<>();
        // fetchUrl catches its own failures and returns an empty list, so one unreachable URL does
        // not stop the URLs after it.
        for (String url : urls) {
            all.addAll(fetchUrl(url));
        }
        return Collections.unmodifiableSet(all);
    }

    /**
     * Unlike loadLocalForCategory, this passes every path, URLs included, to loadFile, so it can
     * block on HTTP fetches.
     */
    public Set<String> loadForCategory(FilterCategory category,
                                       List<String> filePaths,
                                       String additionsPath,
                                       String exclusionsPath) {
        Set<String> patterns = new LinkedHashSet<>();

        for (String path : filePaths) {
            patterns.addAll(loadFile(path));
        }

        patterns.addAll(loadFile(additionsPath));

        Set<String> exclusions = new HashSet<>(loadFile(exclusionsPath));
        patterns.removeAll(exclusions);

        log.info("Loaded " + patterns.size() + " patterns for category " + category.name()
                + " (excluded " + exclusions.size() + ")");
        return Collections.unmodifiableSet(patterns);
    }

    private List<String> loadFile(String path) {
        // A null or blank path contributes nothing, which lets callers pass an unset additions or
        // exclusions path.
        if (path == null || path.isBlank()) return List.of();

        if (path.startsWith("http://") || path.startsWith("https://")) {
            return fetchUrl(path);
        }

        // Read from the JAR directly
        Set<String> result = new LinkedHashSet<>();
        // This flag decides at the end whether the data-folder copy is read at all.
        boolean loadedFromJar = false;

        // Candidates are tried in order, and the loop stops at the first JAR whose entry has at
        // least one usable line; a missing entry, an entry with only comments, or a read error
        // moves on to the next candidate.
        for (File candidate : candidateJars()) {
            if (!candidate.isFile()) continue;
            try (ZipFile zip = new ZipFile(candidate)) {
                ZipEntry entry = findEntry(zip, path);
                if (entry == null) {
                    log.warning("[PatternLoader] No entry '" + path + "' in " + candidate.getName());
                    continue;
                }
                try (InputStream is = zip.getInputStream(entry);
                     BufferedReader br = new BufferedReader(
                             new InputStreamReader(is, StandardCharsets.UTF_8))) {
                    List<String> fromJar = readLines(br);
                    if (!fromJar.isEmpty()) {
                        result.addAll(fromJar);
                        loadedFromJar = true;
                        log.info("[PatternLoader] Read " + fromJar.size() + " lines from '" + path
                                + "' in " + candidate.getName());
                        break;
                    }
                    log.warning("[PatternLoader] Zero non-comment lines in '" + path
                            + "' (entry size=" + entry.getSize() + ") in " + candidate.getName());
                }
            } catch (Exception e) {
                log.log(Level.WARNING, "[PatternLoader] ZipFile read failed ("
                        + candidate.getName() + ") for '" + path + "': " + e.getMessage());
            }
        }

        // Fall back to classloader
        if (!loadedFromJar) {
            // The classloader is tried first and plugin.getResource second; either one runs only
            // when no JAR candidate produced lines.
            InputStream jarStream = plugin.getClass().getClassLoader()
                    .getResourceAsStream(path);
            if (jarStream == null) jarStream = plugin.getResource(path);
            if (jarStream != null) {
                try (BufferedReader br = new BufferedReader(
                        new InputStreamReader(jarStream, StandardCharsets.UTF_8))) {
                    result.addAll(readLines(br));
                    // The flag is set only when lines were read, so an empty bundled resource
                    // still leads to the data-folder read below.
                    loadedFromJar = !result.isEmpty();
                } catch (IOException e) {
                    log.log(Level.WARNING, "Could not read bundled resource: " + path, e);
                }
            }
        }

        // Data folder: seed it from the bundled default; only read it when nothing came from the JAR
        File file = new File(plugin.getDataFolder(), path);
        // Both branches seed the data folder when the file is absent, but only the else branch
        // reads it. For example, if the bundled file has 10 terms and the data-folder copy has
        // been edited to 12, the result is the bundled 10.
        if (loadedFromJar) {
            if (!file.exists()) extractDefault(path, file);
        } else {
            if (!file.exists()) extractDefault(path, file);
            if (file.exists()) result.addAll(readLines(file));
        }

        return new ArrayList<>(result);
    }

    /** Returns candidate JAR file paths, best-guess first. */
    private List<File> candidateJars() {
        // Candidates are gathered in the order plugin file, code source, directory scan; the same
        // JAR can appear more than once, and callers then simply try it again.
        List<File> candidates = new ArrayList<>();

        // 1. Plugin's own file reference
        try {
            File f = plugin.getPluginFile();
            if (f != null) {
                log.info("[PatternLoader] JAR[1] getPluginFile: " + f.getAbsolutePath()
                        + " (exists=" + f.isFile() + ")");
                candidates.add(f);
            }
        } catch (Exception e) {
            log.info("[PatternLoader] JAR[1] getPluginFile: exception \u2014 " + e);
        }

        // 2. ProtectionDomain code source
        try {
            CodeSource cs = plugin.getClass().getProtectionDomain().getCodeSource();
            if (cs != null) {
                URL loc = cs.getLocation();
                File f = null;
                if ("file".equalsIgnoreCase(loc.getProtocol())) {
                    // Going through toURI decodes percent-escaped characters such as spaces in the
                    // path before the File is built.
                    f = new File(loc.toURI());
                } else if ("jar".equalsIgnoreCase(loc.getProtocol())) {
                    // "jar:file:/path/…jar!/" — extract file part before !/
                    String spec = loc.getPath();
                    // A jar-protocol location path looks like "file:/dir/name.jar!/"; the part
                    // before "!/" is turned into a file URI.
                    int sep = spec.indexOf("!/");
                    if (spec.startsWith("file:")) {
                        String filePart = sep >= 0 ? spec.substring(0, sep) : spec;
                        f = new File(new URI(filePart));
                    }
                }
                if (f != null) {
                    log.info("[PatternLoader] JAR[2] codeSource: " + f.getAbsolutePath()
                            + " (exists=" + f.isFile() + ")");
                    candidates.add(f);
                }
            }
        } catch (Exception ignored) {}

        // 3. Scan the plugins directory and its extra-plugins directory for any JAR whose name
        //    contains the plugin name. Newest file first.
        try {
            // The plugin name and each file name are both lowercased, so the containment test
            // ignores case.
            String nameHint = plugin.getName().toLowerCase();
            File pluginsDir = plugin.getDataFolder().getParentFile();
            File[] searchDirs = {
                pluginsDir,
                new File(pluginsDir, ".paper-remapped/extra-plugins")
            };
            for (File dir : searchDirs) {
                if (!dir.isDirectory()) continue;
                File[] jars = dir.listFiles(f ->
                        f.isFile() && f.getName().endsWith(".jar") &&
                        f.getName().toLowerCase().contains(nameHint));
                if (jars == null || jars.length == 0) continue;
                // Sorts by lastModified descending, so within one directory the newest matching
                // JAR is tried first.
                Arrays.sort(jars, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
                for (File jar : jars) {
                    log.info("[PatternLoader] JAR[3] scan(" + dir.getName() + "): " + jar.getName());
                    candidates.add(jar);
                }
            }
        } catch (Exception ignored) {}

        return candidates;
    }

    private List<String> readLines(File file) {
        try (BufferedReader br = new BufferedReader(
                new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
            return readLines(br);
        } catch (IOException e) {
            log.log(Level.WARNING, "Failed to read pattern file: " + file.getPath(), e);
            return List.of();
        }
    }

    private List<String> readLines(BufferedReader br) throws IOException {
        List<String> lines = new ArrayList<>();
        String line;
        while ((line = br.readLine()) != null) {
            // strip removes leading and trailing whitespace, including Unicode spaces; only lines
            // that start with '#' are comments. For example, "  Foo # bar " becomes "foo # bar".
            line = line.strip();
            if (line.isEmpty() || line.startsWith("#")) continue;
            lines.add(line.toLowerCase());
        }
        return lines;
    }

    private List<String> fetchUrl(String url) {
        try {
            // A new client is built for every call; the connection must open within 10 seconds and
            // the whole request must finish within 30.
            HttpClient client = HttpClient.newBuilder()
                    .connectTimeout(Duration.ofSeconds(10))
                    .build();

            HttpRequest request = HttpRequest.newBuilder()
                    .uri(URI.create(url))
                    .timeout(Duration.ofSeconds(30))
                    .GET()
                    .build();

            HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());

            // Only status 200 is accepted. A client built this way keeps the default policy of not
            // following redirects, so a 3xx response also yields an empty list.
            if (response.statusCode() != 200) {
                log.warning("Pattern URL returned HTTP " + response.statusCode() + ": " + url);
                return List.of();
            }

            List<String> lines = new ArrayList<>();
            // Splitting on "\n" leaves a trailing "\r" on CRLF bodies, which strip then removes.
            for (String line : response.body().split("\n")) {
                line = line.strip();
                if (line.isEmpty() || line.startsWith("#")) continue;
                lines.add(line.toLowerCase());
            }

            log.info("Fetched " + lines.size() + " patterns from URL: " + url);
            return lines;

        } catch (Exception e) {
            // Any failure, including a malformed URI from URI.create, is logged and becomes an
            // empty list.
            log.log(Level.WARNING, "Failed to fetch pattern list from URL: " + url, e);
            return List.of();
        }
    }

    /**
     * Copies the bundled pattern file to the data folder using the same JAR-scanning
     * strategy as loadFile().
     */
    private void extractDefault(String resourcePath, File destination) {
        // The first candidate JAR that contains the entry is copied, and the method returns; a
        // failure on one candidate is logged only at FINE before the next is tried.
        for (File candidate : candidateJars()) {
            if (!candidate.isFile()) continue;
            try (ZipFile zip = new ZipFile(candidate)) {
                ZipEntry entry = findEntry(zip, resourcePath);
                if (entry == null) continue;
                // Parent directories are created so that nested resource paths can be written
                // under the data folder.
                destination.getParentFile().mkdirs();
                try (InputStream is = zip.getInputStream(entry);
                     FileOutputStream out = new FileOutputStream(destination)) {
                    is.transferTo(out);
                }
                return; // success
            } catch (Exception e) {
                log.log(Level.FINE,
                        "ZipFile extract failed (" + candidate + ") for '" + resourcePath + "'", e);
            }
        }
        // Last resort: the plugin's bundled resource
        try (InputStream in = plugin.getResource(resourcePath)) {
            // When no resource exists, nothing is written, so the data-folder file stays absent
            // and loadFile's exists check skips reading it.
            if (in == null) return;
            destination.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(destination)) {
                in.transferTo(out);
            }
        } catch (IOException e) {
            log.log(Level.WARNING, "Could not extract default pattern file: " + resourcePath, e);
        }
    }

    /**
     * Finds a ZIP entry by exact name, or else the first entry of the same length that matches
     * case-insensitively at every position where both characters are printable ASCII.
     * Positions holding any other character on either side are not compared.
     */
    private ZipEntry findEntry(ZipFile zip, String path) {
        ZipEntry exact = zip.getEntry(path);
        if (exact != null) return exact;

        int pathLen = path.length();
        Enumeration<? extends ZipEntry> entries = zip.entries();
        while (entries.hasMoreElements()) {
            ZipEntry e = entries.nextElement();
            // Only entries of the same length are compared, so the position-by-position comparison
            // below never leaves either string.
            if (e.getName().length() != pathLen) continue;
            boolean match = true;
            for (int k = 0; k < pathLen; k++) {
                char ec = e.getName().charAt(k);
                char pc = path.charAt(k);
                boolean ecAscii = ec >= ' ' && ec <= '~';
                boolean pcAscii = pc >= ' ' && pc <= '~';
                if (ecAscii && pcAscii && Character.toLowerCase(ec) != Character.toLowerCase(pc)) {
                    match = false;
                    break;
                }
            }
            // The first qualifying entry in the ZIP's own order is returned, even if a closer
            // match comes later.
            if (match) {
                log.info("[PatternLoader] Fuzzy-matched entry '" + e.getName() + "' for '" + path + "'");
                return e;
            }
        }
        return null;
    }
}
