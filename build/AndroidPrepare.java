/*
 * The project's own Android build step, run by exec-maven-plugin at generate-sources:
 *
 *   java build/AndroidPrepare.java <basedir> <buildDir>
 *
 * Needs only the JDK (single-file source program) and Debian's aapt (v1) + android-framework-res.
 * Steps (see ../shared/BUILD.md for the reasons):
 *   1. target/main-sources: symlinks to every .kt/.java under src/main/java, plus every file under
 *      stubs/. kotlinc and javac compile from there.
 *   2. AARs from target/aar-files/{compile,test}/*.aar (dependency:copy-dependencies) are exploded to
 *      target/aar/<scope>/<groupId.artifactId>/, their classes.jar + libs/*.jar unzipped into
 *      target/classes (compile) or target/test-classes (test). Skipped while the AARs are unchanged.
 *   3. Each compile AAR's res/ is copied to target/aar-res/<groupId.artifactId>/ with the rewrites
 *      aapt v1 needs (macros, <id>, android attr formats, @id -> @+id, fractions, v30+ dirs, unknown
 *      framework attrs, lStar).
 *   4. aapt package -> target/android/resources.apk + R.java (target/generated-sources/r) for the
 *      manifest package and every --extra-packages entry; the R sources are compiled into
 *      target/classes (only when resources changed).
 *   5. target/test-classes/com/android/tools/test_config.properties for Robolectric.
 *
 * System property: -Dextra.packages=a:b:c (added to the AAR manifest packages).
 */

import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.MessageDigest;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;
import javax.tools.*;
import javax.xml.parsers.*;
import javax.xml.transform.*;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.*;

/**
 * Runs the build steps as static methods that share the path fields set in main, so no step may
 * run before main has assigned them. Stamp and list files under target/android let a rerun skip
 * work that is still current and remove what an earlier run wrote.
 */
public class AndroidPrepare {

    /** Bump when the rewrites change, so that old target/aar-res copies are redone. */
    static final String REWRITE_VERSION = "3";
    /**
     * Used when -Dextra.packages is not set; prepareResources splits it on colons, commas or
     * whitespace, so this value becomes six package names.
     */
    static final String DEFAULT_EXTRA = "res:resources:core:app:uikit:flipboard.core";

    /**
     * Assigned once in main from the two arguments, always absolute and normalized, so relativize
     * and startsWith comparisons across the steps agree.
     */
    static Path base, target, classes, testClasses, androidDir;
    /**
     * Taken when the class loads, so log times count from then; for example, 1.5e9 ns elapsed
     * prints as "  1.5s".
     */
    static final long T0 = System.nanoTime();

    public static void main(String[] args) throws Exception {
        // With fewer than two arguments the program exits with code 2 before it creates any
        // directory.
        if (args.length < 2) {
            System.err.println("usage: java AndroidPrepare.java <basedir> <buildDir>");
            System.exit(2);
        }
        // Normalizing matters because later steps compare paths with startsWith and relativize; a
        // leftover ".." segment would make those checks disagree with the real locations.
        base = Paths.get(args[0]).toAbsolutePath().normalize();
        target = Paths.get(args[1]).toAbsolutePath().normalize();
        classes = target.resolve("classes");
        testClasses = target.resolve("test-classes");
        androidDir = target.resolve("android");
        // Created up front because later steps write stamps and class files into these directories
        // without checking that they exist.
        Files.createDirectories(classes);
        Files.createDirectories(testClasses);
        Files.createDirectories(androidDir);
        // The order is required: explodeAars writes aar.stamp and sets each AAR's package,
        // prepareResources reads both, and the test config points at the resources.apk that aapt
        // writes.
        try {
            syncSources();
            List<Aar> aars = explodeAars();
            prepareResources(aars);
            writeTestConfig();
            log("done");
        } catch (BuildError e) {
            System.err.println("[android-prepare] ERROR: " + e.getMessage());
            System.exit(1);
        }
    }

    static class BuildError extends Exception {
        BuildError(String m) { super(m); }
    }

    static void log(String m) {
        // %5.1f pads the seconds to five characters, so log lines stay aligned up to 999.9 s.
        System.out.printf("[android-prepare] %5.1fs %s%n", (System.nanoTime() - T0) / 1e9, m);
    }

    // ------------------------------------------------------------------ 1. filtered source tree

    static void syncSources() throws IOException {
        Path javaDir = base.resolve("src/main/java");
        Path stubs = base.resolve("stubs");
        Path out = target.resolve("main-sources");
        Files.createDirectories(out);

        // rel path -> real file
        Map<String, Path> wanted = new TreeMap<>();
        // Stubs go into the map first, so an app file with the same relative path replaces the
        // stub and src/main/java wins.
        if (Files.isDirectory(stubs)) {
            for (Path p : listFiles(stubs)) wanted.put(rel(stubs, p), p);
        }
        // Counts app files only; the stub count in the log is wanted.size() - included, so a stub
        // replaced by an app file is not counted.
        int included = 0;
        if (Files.isDirectory(javaDir)) {
            for (Path p : listFiles(javaDir)) {
                String r = rel(javaDir, p);
                // Only .kt and .java files are taken from src/main/java, while every file under
                // stubs/ is kept whatever its extension.
                if (!(r.endsWith(".kt") || r.endsWith(".java"))) continue;
                wanted.put(r, p);
                included++;
            }
        }
        // remove stale entries
        int removed = 0, created = 0;
        List<Path> existing = new ArrayList<>();
        // NOFOLLOW_LINKS makes each symlink count as an entry rather than as its target; a
        // directory is never taken, even one reached through a link.
        try (Stream<Path> s = Files.walk(out)) {
            s.filter(p -> !Files.isDirectory(p, LinkOption.NOFOLLOW_LINKS)).forEach(existing::add);
        }
        for (Path p : existing) {
            String r = rel(out, p);
            Path src = wanted.get(r);
            // An entry is kept only if it is a symlink pointing at exactly the wanted absolute
            // path; a regular file, a link to somewhere else or a path no longer wanted is deleted
            // and relinked below if still needed.
            boolean ok = src != null && Files.isSymbolicLink(p) && Files.readSymbolicLink(p).equals(src);
            if (!ok) { Files.delete(p); removed++; }
        }
        for (Map.Entry<String, Path> e : wanted.entrySet()) {
            Path dst = out.resolve(e.getKey());
            // Whatever still exists passed the check above and is already correct, so existing
            // links are left as they are.
            if (Files.exists(dst, LinkOption.NOFOLLOW_LINKS)) continue;
            Files.createDirectories(dst.getParent());
            // Link targets are absolute because listFiles returns absolute, normalized paths.
            Files.createSymbolicLink(dst, e.getValue());
            created++;
        }
        // Removes directories whose last file was just deleted, so a removed package leaves no
        // empty folders.
        deleteEmptyDirs(out);
        log("sources: " + included + " app files + " + (wanted.size() - included) + " stubs in target/main-sources "
                + "(" + created + " linked, " + removed + " stale removed)");
    }

    /**
     * Walks the tree following symlinks, skipping hidden directories below the root and hidden
     * files, and returns absolute paths of regular files, sorted so that stamps built from the
     * list are the same from run to run.
     */
    static List<Path> listFiles(Path dir) throws IOException {
        List<Path> r = new ArrayList<>();
        Files.walkFileTree(dir, EnumSet.of(FileVisitOption.FOLLOW_LINKS), Integer.MAX_VALUE, new SimpleFileVisitor<>() {
            @Override public FileVisitResult preVisitDirectory(Path d, BasicFileAttributes a) {
                // getFileName is null only for a filesystem root, which is treated as a name that
                // is not hidden.
                String n = d.getFileName() == null ? "" : d.getFileName().toString();
                return (!d.equals(dir) && n.startsWith(".")) ? FileVisitResult.SKIP_SUBTREE : FileVisitResult.CONTINUE;
            }
            @Override public FileVisitResult visitFile(Path f, BasicFileAttributes a) {
                // With FOLLOW_LINKS the attributes are those of the link target, so a link to a
                // regular file is listed.
                if (a.isRegularFile() && !f.getFileName().toString().startsWith(".")) r.add(f.toAbsolutePath().normalize());
                return FileVisitResult.CONTINUE;
            }
        });
        Collections.sort(r);
        return r;
    }

    static String rel(Path root, Path p) {
        // Backslashes become slashes so map keys match on every platform; for example, root /a and
        // path /a/b/C.kt give "b/C.kt".
        return root.relativize(p).toString().replace('\\', '/');
    }

    static void deleteEmptyDirs(Path root) throws IOException {
        List<Path> dirs;
        try (Stream<Path> s = Files.walk(root)) {
            // Reverse order puts a child such as out/x/y before its parent out/x, so deleting an
            // empty y lets x be found empty and deleted in the same pass.
            dirs = s.filter(p -> Files.isDirectory(p, LinkOption.NOFOLLOW_LINKS) && !p.equals(root))
                    .sorted(Comparator.reverseOrder()).collect(Collectors.toList());
        }
        for (Path d : dirs) {
            try (Stream<Path> s = Files.list(d)) {
                if (s.findAny().isEmpty()) Files.delete(d);
            }
        }
    }

    // ------------------------------------------------------------------ 2. AARs onto the class paths

    static class Aar {
        /**
         * name is the file name without ".aar" and also names the exploded directory and the
         * aar-res directory.
         */
        String scope, name;      // name = groupId.artifactId
        Path file, dir;          // exploded dir
        /**
         * Null when the AAR has no manifest or no package attribute; such an AAR adds nothing to
         * --extra-packages.
         */
        String pkg;              // manifest package
        Path res() { return dir.resolve("res"); }
        /**
         * True only for a res directory that exists and holds at least one entry.
         */
        boolean hasRes() throws IOException {
            if (!Files.isDirectory(res())) return false;
            try (Stream<Path> s = Files.list(res())) { return s.findAny().isPresent(); }
        }
    }

    static List<Aar> explodeAars() throws IOException, BuildError {
        Path files = target.resolve("aar-files");
        Path aarRoot = target.resolve("aar");
        List<Aar> aars = new ArrayList<>();
        // The stamp starts with REWRITE_VERSION, so changing it makes the stamp differ and forces
        // a new explode, which also deletes target/aar-res.
        StringBuilder stamp = new StringBuilder("v" + REWRITE_VERSION + "\n");
        // runtime, provided and system AARs all go to compile scope, and only test AARs go to
        // test-classes; the fixed scope order and sorted file names keep the stamp stable.
        for (String scope : List.of("compile", "runtime", "provided", "system", "test")) {
            Path d = files.resolve(scope);
            if (!Files.isDirectory(d)) continue;
            try (Stream<Path> s = Files.list(d)) {
                for (Path f : s.filter(p -> p.toString().endsWith(".aar")).sorted().collect(Collectors.toList())) {
                    Aar a = new Aar();
                    a.scope = scope.equals("test") ? "test" : "compile";
                    a.file = f;
                    String fn = f.getFileName().toString();
                    // Drops the four-character ".aar" suffix; for example, "x.y.aar" gives "x.y".
                    a.name = fn.substring(0, fn.length() - 4);
                    a.dir = aarRoot.resolve(a.scope).resolve(a.name);
                    aars.add(a);
                    // One line per AAR with scope, file name, size and modification time, so an
                    // added, removed, resized or touched AAR changes the stamp.
                    stamp.append(a.scope).append(' ').append(fn).append(' ').append(Files.size(f)).append(' ')
                            .append(Files.getLastModifiedTime(f).toMillis()).append('\n');
                }
            }
        }
        if (aars.isEmpty()) {
            throw new BuildError("no AARs in " + files + " (dependency:copy-dependencies should run at initialize)");
        }
        Path stampFile = androidDir.resolve("aar.stamp");
        Path extractedList = androidDir.resolve("aar-extracted.txt");
        // Besides a matching stamp, the extracted list and target/classes/androidx must exist, so
        // a cleaned classes directory forces extraction even when the AARs are unchanged.
        boolean upToDate = Files.exists(stampFile) && Files.readString(stampFile).equals(stamp.toString())
                && Files.exists(extractedList) && Files.isDirectory(classes.resolve("androidx"));
        if (upToDate) {
            // Packages are still read from the exploded manifests, because prepareResources needs
            // them on a skipped run too.
            for (Aar a : aars) a.pkg = manifestPackage(a.dir.resolve("AndroidManifest.xml"));
            log("AARs unchanged (" + aars.size() + "), explode skipped");
            return aars;
        }
        // forget what the previous run extracted (removed/updated AARs must not leave classes behind)
        if (Files.exists(extractedList)) {
            // Lines hold paths relative to target, so they are resolved back; only files are
            // deleted, and their directories remain.
            for (String l : Files.readAllLines(extractedList)) {
                if (!l.isEmpty()) Files.deleteIfExists(target.resolve(l));
            }
        }
        // Deleting aar-res removes its .done marker, so prepareResources redoes the rewrites;
        // deleting res.stamp makes aapt run again.
        deleteTree(aarRoot);
        deleteTree(target.resolve("aar-res"));
        Files.deleteIfExists(androidDir.resolve("res.stamp"));
        List<String> extracted = new ArrayList<>();
        // One 64 KiB buffer is shared by every unzip call in this run.
        byte[] buf = new byte[1 << 16];
        for (Aar a : aars) {
            // With no record list the AAR's own entries are not listed and its manifest is kept;
            // they are removed through deleteTree(aarRoot) instead.
            unzip(a.file, a.dir, buf, null);
            a.pkg = manifestPackage(a.dir.resolve("AndroidManifest.xml"));
            Path dest = a.scope.equals("test") ? testClasses : classes;
            List<Path> jars = new ArrayList<>();
            if (Files.exists(a.dir.resolve("classes.jar"))) jars.add(a.dir.resolve("classes.jar"));
            Path libs = a.dir.resolve("libs");
            if (Files.isDirectory(libs)) {
                try (Stream<Path> s = Files.list(libs)) {
                    s.filter(p -> p.toString().endsWith(".jar")).sorted().forEach(jars::add);
                }
            }
            // Jars unzip in sorted order into a shared directory, so a later jar overwrites a
            // same-named file from an earlier one; every written file is recorded for cleanup.
            for (Path j : jars) unzip(j, dest, buf, extracted);
        }
        // Both files are written only after every AAR has been unzipped, with the stamp last.
        Files.write(extractedList, relativeToTarget(extracted));
        Files.writeString(stampFile, stamp.toString());
        log("exploded " + aars.size() + " AARs, " + extracted.size() + " class-path files extracted");
        return aars;
    }

    /** Unzips zip into dest; skips META-INF/MANIFEST.MF when collecting class-path files (record != null). */
    static void unzip(Path zip, Path dest, byte[] buf, List<String> record) throws IOException {
        try (ZipInputStream in = new ZipInputStream(new BufferedInputStream(Files.newInputStream(zip)))) {
            ZipEntry e;
            while ((e = in.getNextEntry()) != null) {
                String n = e.getName();
                // The manifest is skipped only when recording, that is for jars going into a class
                // directory, where every jar's manifest would land on the same path.
                if (record != null && n.equalsIgnoreCase("META-INF/MANIFEST.MF")) continue;
                Path out = dest.resolve(n).normalize();
                // Entries whose normalized path lands outside dest, for example "../x", are
                // skipped.
                if (!out.startsWith(dest)) continue;
                // Directory entries are created but not recorded, so cleanup from the list touches
                // files only.
                if (e.isDirectory()) { Files.createDirectories(out); continue; }
                Files.createDirectories(out.getParent());
                try (OutputStream os = Files.newOutputStream(out)) {
                    int r;
                    while ((r = in.read(buf)) > 0) os.write(buf, 0, r);
                }
                // The absolute path is recorded here and turned into a path relative to target by
                // relativeToTarget.
                if (record != null) record.add(out.toString());
            }
        }
    }

    /** The lists of written files hold paths relative to target/, so a copied target/ never touches the original. */
    static List<String> relativeToTarget(List<String> paths) {
        // For example, with target /w/target the path /w/target/classes/a/B.class is stored as
        // "classes/a/B.class".
        return paths.stream().map(x -> target.relativize(Paths.get(x).toAbsolutePath()).toString()).collect(Collectors.toList());
    }

    /**
     * A missing path is a no-op; reverse order deletes children before parents, so each directory
     * is empty when its turn comes, and Files.walk does not follow symlinks below p.
     */
    static void deleteTree(Path p) throws IOException {
        if (!Files.exists(p, LinkOption.NOFOLLOW_LINKS)) return;
        try (Stream<Path> s = Files.walk(p)) {
            for (Path x : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(x);
        }
    }

    /**
     * Matches the raw text without parsing XML and takes the first package="..." found; \b keeps a
     * longer word ending in "package" from matching.
     */
    static final Pattern PKG = Pattern.compile("\\bpackage\\s*=\\s*\"([^\"]+)\"");

    /**
     * Returns null when the file is missing or no package attribute is found.
     */
    static String manifestPackage(Path manifest) throws IOException {
        if (!Files.exists(manifest)) return null;
        Matcher m = PKG.matcher(Files.readString(manifest, StandardCharsets.UTF_8));
        return m.find() ? m.group(1) : null;
    }

    // ------------------------------------------------------------------ 3. resources

    static Set<String> frameworkAttrs;          // names of android:attr/*
    /**
     * Macro name to trimmed text, shared across all AARs, so a name defined twice keeps the value
     * from the AAR read last.
     */
    static Map<String, String> macros = new HashMap<>();
    static Map<String, String> extraAttrs = new TreeMap<>();  // local stand-in attrs (android_X -> format)
    /**
     * Matches a whole qualifier such as "v30" and captures its number.
     */
    static final Pattern VERSION_Q = Pattern.compile("^v(\\d+)$");

    static String aapt() { return "aapt"; }

    static Path frameworkRes() {
        return Paths.get("/usr/share/android-framework-res/framework-res.apk");
    }

    /**
     * Fills frameworkAttrs from a cache whose first line is a key of apk path, size and
     * modification time; if the apk changes, the key differs and aapt dump runs again.
     */
    static void loadFrameworkAttrs() throws IOException, BuildError {
        Path apk = frameworkRes();
        if (!Files.exists(apk)) throw new BuildError(apk + " is missing (apt-get install -y android-framework-res)");
        Path cache = androidDir.resolve("framework-attrs.txt");
        String key = apk + " " + Files.size(apk) + " " + Files.getLastModifiedTime(apk).toMillis();
        if (Files.exists(cache)) {
            List<String> l = Files.readAllLines(cache);
            // Every line after the key is one attribute name.
            if (!l.isEmpty() && l.get(0).equals(key)) {
                frameworkAttrs = new HashSet<>(l.subList(1, l.size()));
                return;
            }
        }
        ProcResult r = run(List.of(aapt(), "dump", "resources", apk.toString()), null);
        if (r.code != 0) throw new BuildError("aapt dump resources " + apk + " failed:\n" + r.out);
        Set<String> s = new TreeSet<>();
        // Captures the name between "android:attr/" and the following colon in each spec line of
        // the dump.
        Matcher m = Pattern.compile("spec resource 0x[0-9a-f]+ android:attr/([A-Za-z0-9_.]+):").matcher(r.out);
        while (m.find()) s.add(m.group(1));
        // A count under 1000 counts as a failed dump, so a truncated output cannot make nearly
        // every android: attribute look unknown and get stripped.
        if (s.size() < 1000) throw new BuildError("could not read framework attrs from aapt dump (" + s.size() + ")");
        List<String> out = new ArrayList<>();
        out.add(key);
        out.addAll(s);
        Files.write(cache, out);
        frameworkAttrs = s;
    }

    static boolean skipDir(String dirName) {
        // Qualifiers are checked from the second segment on; for example, "values-night-v31"
        // splits into values, night, v31, and 31 >= 30 skips it, while "values-v29" is kept.
        String[] q = dirName.split("-");
        for (int i = 1; i < q.length; i++) {
            Matcher m = VERSION_Q.matcher(q[i]);
            if (m.matches() && Integer.parseInt(m.group(1)) >= 30) return true;
        }
        return false;
    }

    static void prepareResources(List<Aar> aars) throws Exception {
        Path manifest = base.resolve("src/main/AndroidManifest.xml");
        if (!Files.exists(manifest)) throw new BuildError("src/main/AndroidManifest.xml is missing");
        String appPkg = manifestPackage(manifest);
        if (appPkg == null) throw new BuildError("no package=\"...\" in src/main/AndroidManifest.xml");
        Path appRes = base.resolve("src/main/res");
        Path aarRes = target.resolve("aar-res");

        List<Aar> resAars = new ArrayList<>();
        // Only compile-scope AARs with a non-empty res directory contribute resources.
        for (Aar a : aars) if (a.scope.equals("compile") && a.hasRes()) resAars.add(a);
        // Sorts by priority, then by name; this order sets both the macro collection order and the
        // -S order on the aapt command line.
        resAars.sort(Comparator.comparingInt((Aar a) -> priority(a.name)).thenComparing(a -> a.name));

        // copy + rewrite AAR res (only after a new explode, i.e. when aar-res is missing)
        Path compatDir = aarRes.resolve("_compat");
        // .done is written only after every copy, and explodeAars deletes aar-res on each new
        // explode, so the rewrites rerun exactly after an explode or an interrupted copy.
        if (!Files.exists(aarRes.resolve(".done"))) {
            // Framework attrs are needed only by the rewrites, so they are loaded only when the
            // copy runs.
            loadFrameworkAttrs();
            deleteTree(aarRes);
            // All macros are gathered before any copy, because a file in one AAR may refer to a
            // macro defined in another.
            collectMacros(resAars);
            int changed = 0;
            for (Aar a : resAars) changed += copyRes(a.res(), aarRes.resolve(a.name));
            if (!extraAttrs.isEmpty()) {
                StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
                for (Map.Entry<String, String> e : extraAttrs.entrySet()) {
                    sb.append("    <attr name=\"").append(e.getKey()).append('"');
                    // A null format writes a bare <attr name="..."/>.
                    if (e.getValue() != null) sb.append(" format=\"").append(e.getValue()).append('"');
                    sb.append("/>\n");
                }
                sb.append("</resources>\n");
                Files.createDirectories(compatDir.resolve("values"));
                Files.writeString(compatDir.resolve("values/android_compat_attrs.xml"), sb.toString());
            }
            Files.writeString(aarRes.resolve(".done"), "");
            log("copied res of " + resAars.size() + " AARs to target/aar-res (" + changed + " files rewritten"
                    + (extraAttrs.isEmpty() ? "" : ", local stand-ins for " + extraAttrs.keySet()) + ")");
        }

        // extra packages: every AAR manifest package + the configured ones, without the app package
        LinkedHashSet<String> extra = new LinkedHashSet<>();
        // Packages of all compile-scope AARs go in, including AARs without res; the LinkedHashSet
        // drops duplicates and keeps first-seen order.
        for (Aar a : aars) if (a.scope.equals("compile") && a.pkg != null) extra.add(a.pkg);
        // For example, "a:b, c" splits into a, b and c; a leading separator yields an empty first
        // element, which is skipped.
        for (String p : System.getProperty("extra.packages", DEFAULT_EXTRA).split("[:,\\s]+")) {
            if (!p.isEmpty()) extra.add(p);
        }
        // The app package is removed because the manifest package already gets its own R.
        extra.remove(appPkg);

        Path apk = androidDir.resolve("resources.apk");
        Path rDir = target.resolve("generated-sources/r");
        List<String> cmd = new ArrayList<>(List.of(aapt(), "package", "-f", "-m", "--auto-add-overlay",
                "-M", manifest.toString(), "-I", frameworkRes().toString(),
                "-J", rDir.toString(), "-F", apk.toString()));
        // (no --output-text-symbols: aapt v1 rewrites R.txt once per extra package, doubling its time)
        if (Files.isDirectory(appRes)) { cmd.add("-S"); cmd.add(appRes.toString()); }
        // AAR res directories follow the app's res in the priority order set above.
        for (Aar a : resAars) {
            Path d = aarRes.resolve(a.name);
            if (Files.isDirectory(d)) { cmd.add("-S"); cmd.add(d.toString()); }
        }
        if (Files.isDirectory(compatDir)) { cmd.add("-S"); cmd.add(compatDir.toString()); }
        cmd.add("--extra-packages");
        // For example, packages x.a and res become "x.a:res".
        cmd.add(String.join(":", extra));

        // up-to-date check: command + app res/manifest + AAR stamp
        StringBuilder st = new StringBuilder(String.join(" ", cmd)).append('\n');
        // aar.stamp is always present here, because explodeAars wrote it in this run or an earlier
        // one.
        st.append(Files.readString(androidDir.resolve("aar.stamp")));
        // Files count by path, size and modification time, not by content, so a touched file alone
        // makes aapt run again.
        for (Path p : new Path[] {manifest, appRes}) {
            if (!Files.exists(p)) continue;
            for (Path f : Files.isDirectory(p) ? listFiles(p) : List.of(p)) {
                st.append(f).append(' ').append(Files.size(f)).append(' ')
                        .append(Files.getLastModifiedTime(f).toMillis()).append('\n');
            }
        }
        // The stamp text is hashed so res.stamp holds one short line.
        String stamp = sha(st.toString());
        Path resStamp = androidDir.resolve("res.stamp");
        Path rClassList = androidDir.resolve("r-classes.txt");
        // Every class listed by the last compileR must still exist under target, so a cleaned
        // target/classes forces a rerun; the list file itself must exist.
        boolean rPresent = Files.exists(rClassList) && Files.readAllLines(rClassList).stream()
                .filter(l -> !l.isEmpty()).allMatch(l -> Files.exists(target.resolve(l)));
        // aapt is skipped only when the stamp matches, the apk exists and the R classes are
        // present.
        if (Files.exists(resStamp) && Files.readString(resStamp).equals(stamp) && Files.exists(apk) && rPresent) {
            log("resources unchanged, aapt skipped");
            return;
        }

        StringBuilder shown = new StringBuilder(cmd.get(0) + " " + cmd.get(1));
        // Each option starts a new line after a backslash, while a value stays on its option's
        // line, so the saved command can be pasted into a shell.
        for (String c : cmd.subList(2, cmd.size())) shown.append(c.startsWith("-") ? " \\\n  " : " ").append(c);
        Files.writeString(androidDir.resolve("aapt-command.txt"), shown + "\n");
        // rDir is cleared so R.java for a dropped package does not linger, and the apk is deleted
        // so its presence afterwards shows that this run wrote it.
        deleteTree(rDir);
        Files.createDirectories(rDir);
        Files.deleteIfExists(apk);
        ProcResult r = run(cmd, base);
        // An exit code of 0 is not enough on its own; the apk must also exist.
        if (r.code != 0 || !Files.exists(apk)) {
            System.err.println("[android-prepare] aapt failed (exit " + r.code + "); command in target/android/aapt-command.txt");
            System.err.println(r.out.strip());
            throw new BuildError("aapt package failed");
        }
        // aapt's output is stderr merged into stdout, and any of it is saved and counted by lines.
        if (!r.out.isBlank()) {
            long warnings = r.out.lines().count();
            Files.writeString(androidDir.resolve("aapt-output.txt"), r.out);
            log("aapt printed " + warnings + " lines (target/android/aapt-output.txt)");
        }
        log("aapt: target/android/resources.apk, R for " + appPkg + " + " + extra.size() + " extra packages");

        // res.stamp is deleted and rewritten only after compileR succeeds, so a failed compile
        // makes the next run call aapt again.
        compileR(rDir, rClassList);
        Files.deleteIfExists(resStamp);
        Files.writeString(resStamp, stamp);
    }

    static int priority(String name) {
        // Lower values sort first: material 1, compose 2, anything else 3, appcompat 4, core 5.
        if (name.startsWith("com.google.android.material.")) return 1;
        if (name.startsWith("androidx.compose.")) return 2;
        if (name.startsWith("androidx.appcompat.")) return 4;
        if (name.startsWith("androidx.core.")) return 5;
        return 3;
    }

    static final Pattern MACRO_REF = Pattern.compile("@macro/([A-Za-z0-9_.]+)");

    /**
     * Reads only values* directories and parses only XML files whose text contains "<macro", so
     * most files are scanned as text without a DOM parse.
     */
    static void collectMacros(List<Aar> aars) throws Exception {
        macros.clear();
        for (Aar a : aars) {
            try (Stream<Path> s = Files.list(a.res())) {
                for (Path d : s.filter(p -> p.getFileName().toString().startsWith("values")).collect(Collectors.toList())) {
                    for (Path f : listFiles(d)) {
                        if (!f.toString().endsWith(".xml")) continue;
                        String txt = Files.readString(f, StandardCharsets.UTF_8);
                        if (!txt.contains("<macro")) continue;
                        Document doc = parse(f);
                        NodeList nl = doc.getElementsByTagName("macro");
                        for (int i = 0; i < nl.getLength(); i++) {
                            Element e = (Element) nl.item(i);
                            macros.put(e.getAttribute("name"), e.getTextContent().trim());
                        }
                    }
                }
            }
        }
    }

    static String expandMacros(String s) {
        // Up to ten passes resolve macros that refer to other macros; for example, with a =
        // "@macro/b" and b = "x", pass one gives "@macro/b" and pass two gives "x", while an
        // unknown name stays as written.
        for (int depth = 0; depth < 10 && s.contains("@macro/"); depth++) {
            Matcher m = MACRO_REF.matcher(s);
            StringBuilder sb = new StringBuilder();
            while (m.find()) {
                String v = macros.get(m.group(1));
                // The value is escaped because it goes into raw XML text, and quoteReplacement
                // keeps $ and \ from being read as group references.
                m.appendReplacement(sb, Matcher.quoteReplacement(v != null ? escapeXml(v) : m.group()));
            }
            m.appendTail(sb);
            s = sb.toString();
        }
        return s;
    }

    static String escapeXml(String s) {
        // & is replaced first so the entities added after it are not escaped twice; for example,
        // "a&<" becomes "a&amp;&lt;", while > and apostrophes stay as they are.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }

    /**
     * Only double-quoted references are rewritten.
     */
    static final Pattern ID_REF = Pattern.compile("\"@id/");
    /**
     * Group 1 is the attribute name; the leading whitespace is part of the match, so removing an
     * attribute leaves no double space.
     */
    static final Pattern ANDROID_ATTR = Pattern.compile("\\s+android:([A-Za-z0-9_]+)\\s*=\\s*(\"[^\"]*\"|'[^']*')");

    /** Copies one res dir with the rewrites; returns the number of files changed. */
    static int copyRes(Path src, Path dst) throws Exception {
        int changed = 0;
        try (Stream<Path> s = Files.list(src)) {
            // Only subdirectories of res are handled, and files lying directly in res are not
            // copied.
            for (Path d : s.filter(Files::isDirectory).sorted().collect(Collectors.toList())) {
                String dn = d.getFileName().toString();
                // A skipped directory is not created in dst at all.
                if (skipDir(dn)) continue;
                boolean values = dn.equals("values") || dn.startsWith("values-");
                boolean raw = dn.equals("raw") || dn.startsWith("raw-");
                Path out = dst.resolve(dn);
                Files.createDirectories(out);
                for (Path f : listFiles(d)) {
                    Path o = out.resolve(rel(d, f));
                    Files.createDirectories(o.getParent());
                    // raw directories and non-XML files are copied byte for byte, with no macro
                    // expansion.
                    if (raw || !f.toString().endsWith(".xml")) {
                        Files.copy(f, o, StandardCopyOption.REPLACE_EXISTING);
                        continue;
                    }
                    String txt = Files.readString(f, StandardCharsets.UTF_8);
                    String orig = txt;
                    // Macros are expanded in every XML file, values or not.
                    txt = expandMacros(txt);
                    if (values) {
                        txt = rewriteValues(txt, f);
                    } else {
                        // @id/ becomes @+id/, so an id that is referenced but never declared is
                        // created.
                        txt = ID_REF.matcher(txt).replaceAll("\"@+id/");
                        Matcher m = ANDROID_ATTR.matcher(txt);
                        StringBuilder sb = new StringBuilder();
                        while (m.find()) {
                            // Unknown framework attributes are removed from non-values XML, and
                            // known ones are kept exactly as written.
                            m.appendReplacement(sb, frameworkAttrs.contains(m.group(1)) ? Matcher.quoteReplacement(m.group()) : "");
                        }
                        m.appendTail(sb);
                        txt = sb.toString();
                    }
                    // Counts files whose text changed, the number the log reports.
                    if (!txt.equals(orig)) changed++;
                    // Every XML file is written as text, changed or not, replacing any earlier
                    // copy.
                    Files.writeString(o, txt, StandardCharsets.UTF_8);
                }
            }
        }
        return changed;
    }

    static String rewriteValues(String txt, Path f) throws Exception {
        // Parses the macro-expanded text; f is used only for the base URI and error messages, and
        // the original text is returned unless the DOM changed, so untouched files keep their
        // formatting.
        Document doc = parse(new ByteArrayInputStream(txt.getBytes(StandardCharsets.UTF_8)), f);
        Element root = doc.getDocumentElement();
        boolean mod = false;
        // children returns a snapshot list, so removeChild and replaceChild inside the loop do not
        // disturb the iteration.
        for (Element e : children(root)) {
            String tag = e.getTagName();
            switch (tag) {
                case "macro":
                    root.removeChild(e);
                    mod = true;
                    break;
                case "id": {
                    // <id name="x"/> becomes <item type="id" name="x"/>, and any other attributes
                    // or text of the id are dropped.
                    Element item = doc.createElement("item");
                    item.setAttribute("type", "id");
                    item.setAttribute("name", e.getAttribute("name"));
                    root.replaceChild(item, e);
                    mod = true;
                    break;
                }
                case "dimen": {
                    String v = e.getTextContent().trim();
                    // For example, <dimen name="w">50%</dimen> becomes <item name="w"
                    // type="dimen">50%</item>; ordinary dimens are left alone.
                    if (v.endsWith("%") || v.endsWith("%p")) {
                        Element item = doc.createElement("item");
                        item.setAttribute("name", e.getAttribute("name"));
                        item.setAttribute("type", "dimen");
                        item.setTextContent(v);
                        root.replaceChild(item, e);
                        mod = true;
                    }
                    break;
                }
                case "declare-styleable": {
                    Set<String> seen = new HashSet<>();
                    for (Element a : children(e)) {
                        if (!a.getTagName().equals("attr")) continue;
                        String n = a.getAttribute("name");
                        if (n.startsWith("android:")) {
                            String an = n.substring(8);
                            if (!frameworkAttrs.contains(an)) {
                                // keep R.styleable.X_android_Y alive through a local stand-in attr
                                String local = "android_" + an;
                                String fmt = a.hasAttribute("format") ? a.getAttribute("format") : defaultFormat(an);
                                extraAttrs.putIfAbsent(local, fmt);
                                n = local;
                                a.setAttribute("name", local);
                                a.removeAttribute("format");
                                mod = true;
                            } else if (a.hasAttribute("format")) {
                                a.removeAttribute("format");
                                mod = true;
                            }
                        }
                        // The second and later attrs with the same name in one styleable are
                        // removed.
                        if (!seen.add(n)) {
                            e.removeChild(a);
                            mod = true;
                        }
                    }
                    break;
                }
                case "style": {
                    for (Element it : children(e)) {
                        String n = it.getAttribute("name");
                        // Style items naming an unknown framework attribute are removed, while
                        // items without the android: prefix are kept.
                        if (n.startsWith("android:") && !frameworkAttrs.contains(n.substring(8))) {
                            e.removeChild(it);
                            mod = true;
                        }
                    }
                    break;
                }
                default:
                    break;
            }
        }
        return mod ? serialize(doc) : txt;
    }

    static String defaultFormat(String androidAttr) {
        switch (androidAttr) {
            case "lStar": return "float";
            default: return null;
        }
    }

    static List<Element> children(Element e) {
        List<Element> r = new ArrayList<>();
        // Only direct element children are returned, so text and comment nodes are skipped.
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) r.add((Element) n);
        }
        return r;
    }

    /**
     * Created on first use and reused for every parse.
     */
    static DocumentBuilder builder;

    static Document parse(Path f) throws Exception {
        try (InputStream in = Files.newInputStream(f)) { return parse(in, f); }
    }

    static Document parse(InputStream in, Path f) throws Exception {
        if (builder == null) {
            DocumentBuilderFactory fac = DocumentBuilderFactory.newInstance();
            // Namespace-unaware parsing keeps "android:" as part of attribute names, which the
            // startsWith("android:") checks in rewriteValues rely on.
            fac.setNamespaceAware(false);
            fac.setExpandEntityReferences(false);
            builder = fac.newDocumentBuilder();
            builder.setErrorHandler(null);
        }
        try {
            return builder.parse(in, f.toUri().toString());
        } catch (org.xml.sax.SAXException e) {
            // A parse error becomes a BuildError that names the file.
            throw new BuildError("cannot parse " + f + ": " + e.getMessage());
        }
    }

    /**
     * Created on first use as an identity transformer and reused for every serialize.
     */
    static Transformer transformer;

    static String serialize(Document doc) throws Exception {
        if (transformer == null) {
            transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        }
        StringWriter w = new StringWriter();
        transformer.transform(new DOMSource(doc), new StreamResult(w));
        return w.toString();
    }

    // ------------------------------------------------------------------ 4. R classes

    static void compileR(Path rDir, Path rClassList) throws Exception {
        // forget the previous R classes (a package may have gone)
        if (Files.exists(rClassList)) {
            // Class files listed by the previous compile are deleted, so R classes of a package
            // that is no longer generated do not stay in target/classes.
            for (String l : Files.readAllLines(rClassList)) if (!l.isEmpty()) Files.deleteIfExists(target.resolve(l));
        }
        List<Path> generated = listFiles(rDir).stream().filter(p -> p.toString().endsWith(".java")).collect(Collectors.toList());
        // An empty result means aapt produced no R sources, which counts as a failure.
        if (generated.isEmpty()) throw new BuildError("aapt generated no R.java in " + rDir);
        // aapt's R.java are ~90% javadoc (2.7 MB each); javac takes half the time on copies without comments
        Path rSrc = androidDir.resolve("r-src");
        // The copies go to a fresh r-src, keeping the relative paths so package directories stay
        // intact.
        deleteTree(rSrc);
        List<Path> sources = new ArrayList<>();
        for (Path g : generated) {
            Path s = rSrc.resolve(rel(rDir, g));
            Files.createDirectories(s.getParent());
            Files.writeString(s, stripComments(Files.readString(g, StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
            sources.add(s);
        }
        // javac runs in-process, so this needs a JDK rather than a JRE.
        JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
        if (javac == null) throw new BuildError("no system Java compiler (a JDK is needed, not a JRE)");
        Path rOut = androidDir.resolve("r-classes");
        deleteTree(rOut);
        Files.createDirectories(rOut);
        DiagnosticCollector<JavaFileObject> diags = new DiagnosticCollector<>();
        try (StandardJavaFileManager fm = javac.getStandardFileManager(diags, null, StandardCharsets.UTF_8)) {
            // -implicit:none and -proc:none keep javac to the listed sources, with no class files
            // for implicitly found sources and no annotation processing.
            List<String> opts = List.of("--release", "17", "-nowarn", "-proc:none", "-implicit:none",
                    "-encoding", "UTF-8", "-d", rOut.toString());
            boolean ok = javac.getTask(null, fm, diags, opts, null, fm.getJavaFileObjectsFromPaths(sources)).call();
            // On failure every collected diagnostic goes into the error message.
            if (!ok) {
                StringBuilder sb = new StringBuilder("compiling the generated R classes failed:");
                for (Diagnostic<?> d : diags.getDiagnostics()) sb.append('\n').append(d);
                throw new BuildError(sb.toString());
            }
        }
        // move the class files into target/classes and remember them
        List<String> written = new ArrayList<>();
        // Classes are compiled into a scratch directory first, so the exact set written can be
        // recorded for cleanup on the next run.
        for (Path c : listFiles(rOut)) {
            Path dst = classes.resolve(rel(rOut, c));
            Files.createDirectories(dst.getParent());
            Files.copy(c, dst, StandardCopyOption.REPLACE_EXISTING);
            written.add(dst.toString());
        }
        // The new list replaces the old one, which was used for cleanup above.
        Files.write(rClassList, relativeToTarget(written));
        deleteTree(rOut);
        deleteTree(rSrc);
        log("compiled " + sources.size() + " R.java into target/classes (" + written.size() + " classes)");
    }

    /** Removes block comments; R.java has no string or char literals. */
    static String stripComments(String s) {
        StringBuilder sb = new StringBuilder(s.length() / 4);
        int i = 0, n = s.length();
        while (i < n) {
            int c = s.indexOf("/*", i);
            if (c < 0) { sb.append(s, i, n); break; }
            sb.append(s, i, c);
            int e = s.indexOf("*/", c + 2);
            if (e < 0) break;
            i = e + 2;
        }
        return sb.toString();
    }

    // ------------------------------------------------------------------ 5. Robolectric config

    static void writeTestConfig() throws IOException {
        // Writes absolute paths to the manifest and resources.apk, and the package from the
        // manifest.
        Path manifest = base.resolve("src/main/AndroidManifest.xml");
        Path dir = testClasses.resolve("com/android/tools");
        Files.createDirectories(dir);
        String text = "android_merged_manifest=" + manifest + "\n"
                + "android_resource_apk=" + androidDir.resolve("resources.apk") + "\n"
                + "android_custom_package=" + manifestPackage(manifest) + "\n";
        Path f = dir.resolve("test_config.properties");
        // The file is rewritten only when its text differs, so an unchanged config keeps its
        // modification time.
        if (!Files.exists(f) || !Files.readString(f).equals(text)) Files.writeString(f, text);
    }

    // ------------------------------------------------------------------ helpers

    static class ProcResult {
        /**
         * Exit code of the process.
         */
        int code;
        /**
         * stdout and stderr merged, decoded as UTF-8.
         */
        String out;
    }

    static ProcResult run(List<String> cmd, Path dir) throws IOException, BuildError {
        // stderr is merged into stdout and read in full before waitFor, so the process cannot
        // block on an unread pipe.
        ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true);
        if (dir != null) pb.directory(dir.toFile());
        Process p;
        try {
            p = pb.start();
        } catch (IOException e) {
            // A start failure becomes a BuildError that names the program.
            throw new BuildError("cannot run " + cmd.get(0) + " (" + e.getMessage() + "); apt-get install -y aapt");
        }
        ProcResult r = new ProcResult();
        r.out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        try {
            r.code = p.waitFor();
        } catch (InterruptedException e) {
            throw new BuildError("interrupted");
        }
        return r;
    }

    static String sha(String s) throws Exception {
        byte[] d = MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8));
        StringBuilder sb = new StringBuilder();
        // Each byte is written as two lowercase hex digits, with negative bytes taken as unsigned,
        // so a SHA-256 always gives 64 characters.
        for (byte x : d) sb.append(String.format("%02x", x));
        return sb.toString();
    }
}
