/*
 * Prepares Android classes and resources for a JVM build in one ordered pass. main splits the
 * key=value arguments into the static arg map and sets target and android, which every helper
 * reads, so no helper works before main has run. AARs named in aars-all.txt flow through unzip,
 * extractClasses and copyRes into the class folders and android/res, while their manifests go to
 * mergeManifests and buildAttrShim adds an include package. One aapt link uses all of these,
 * checkHandWrittenR compares its R.txt with R.java, and a fingerprint stamp written only after
 * every step lets an unchanged rerun skip the work.
 */
import java.io.*;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.MessageDigest;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.*;

/**
 * The Android steps of the Maven build (run by exec-maven-plugin in generate-sources as a Java source file):
 * unpack the AARs (classes onto the class paths, res rewritten for aapt v1), build a shim of framework attrs newer
 * than Debian's API 29 framework-res.apk, merge the manifests, link everything with Debian's aapt v1 once
 * (resources.ap_ for Robolectric, library R classes), and check the hand-written app R against aapt's ids.
 * Arguments are key=value: self (this file), target, package, aapt, manifest, res, r, androidAll.
 */
public class AndroidPrep {
    static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";
    static final String TOOLS_NS = "http://schemas.android.com/tools";
    static final String FRAMEWORK_RES = "/usr/share/android-framework-res/framework-res.apk";
    /**
     * Each key is the text before an argument's first '=' and the value is the rest, so "r=a=b"
     * gives key r and value "a=b"; the whole map also goes into the fingerprint, so changing any
     * argument forces a full run.
     */
    static Map<String, String> arg = new HashMap<>();
    /**
     * android is always target/android, and every intermediate file goes under it: unpacked AARs,
     * rewritten res, the attr shim, the merged manifest, R.txt, resources.ap_ and the stamp.
     */
    static Path target, android;

    public static void main(String[] args) throws Exception {
        // An argument with no '=' has indexOf -1, so substring(0, -1) throws
        // StringIndexOutOfBoundsException and the build stops before anything is written.
        for (String a : args) arg.put(a.substring(0, a.indexOf('=')), a.substring(a.indexOf('=') + 1));
        target = Paths.get(arg.get("target"));
        android = target.resolve("android");
        // Both list files must already exist under android; mainAars later picks each AAR's class
        // folder by Path equality, so an AAR listed only in aars-all.txt ends up in test-classes.
        List<Path> mainAars = aarList("aars-main.txt"), allAars = aarList("aars-all.txt");
        Path manifest = Paths.get(arg.get("manifest")), res = Paths.get(arg.get("res")), rJava = Paths.get(arg.get("r"));
        if (!Files.exists(manifest)) throw new IllegalStateException("missing app manifest " + manifest);

        // Skip everything when no input changed (the outputs are then still in place).
        String fingerprint = fingerprint(allAars, mainAars, manifest, res, rJava);
        Path stamp = android.resolve("fingerprint");
        // A matching stamp is not enough: resources.ap_ and target/classes must also still exist,
        // so deleting either forces a full run even when no input changed.
        if (Files.exists(stamp) && Files.readString(stamp).equals(fingerprint)
                && Files.exists(android.resolve("resources.ap_")) && Files.isDirectory(target.resolve("classes"))) {
            System.out.println("AndroidPrep: inputs unchanged, skipped");
            return;
        }
        // The stamp is removed before any work starts, so a run that fails partway, for example
        // through run's System.exit, leaves no stamp and the next run starts over.
        Files.deleteIfExists(stamp);
        long t0 = System.currentTimeMillis();

        // 1-3. Unpack AARs; classes into the output folders; res with aapt2-only syntax rewritten.
        List<Path> resDirs = new ArrayList<>();
        Set<String> extraPackages = new TreeSet<>();
        List<Path> libManifests = new ArrayList<>();
        for (Path aar : allAars) {
            String name = aar.getFileName().toString().replaceFirst("\\.aar$", "");
            Path dir = android.resolve("aar").resolve(name);
            // Clearing the folder first keeps files from an earlier unpacked version of the same
            // AAR from lingering.
            deleteTree(dir);
            unzip(aar, dir);
            Path classesOut = target.resolve(mainAars.contains(aar) ? "classes" : "test-classes");
            List<Path> jars = new ArrayList<>();
            if (Files.exists(dir.resolve("classes.jar"))) jars.add(dir.resolve("classes.jar"));
            if (Files.isDirectory(dir.resolve("libs")))
                try (Stream<Path> s = Files.list(dir.resolve("libs"))) { s.filter(p -> p.toString().endsWith(".jar")).sorted().forEach(jars::add); }
            for (Path jar : jars) extractClasses(jar, classesOut);
            Path libRes = dir.resolve("res");
            // A res folder that holds only empty directories adds no -S folder to the link.
            if (Files.isDirectory(libRes) && hasFiles(libRes)) {
                Path out = android.resolve("res").resolve(name);
                deleteTree(out);
                copyRes(libRes, out);
                resDirs.add(out);
            }
            Path m = dir.resolve("AndroidManifest.xml");
            if (Files.exists(m)) {
                libManifests.add(m);
                Path rTxt = dir.resolve("R.txt");
                // Only a library with a non-empty R.txt has its package, read from its own
                // manifest, passed to --extra-packages, so aapt writes an R class only for such
                // libraries.
                if (Files.exists(rTxt) && Files.size(rTxt) > 0) extraPackages.add(manifestPackage(m));
            }
        }
        // The app package is kept off the extra list because its R under r-all is deleted in step
        // 7, and the hand-written R is compiled in its place.
        extraPackages.remove(arg.get("package"));

        // 4. Framework attrs newer than API 29 (android:lStar, ...) with their real ids, as an include package.
        Path shim = buildAttrShim();

        // 5. Merge the manifests (the components must be in the manifest aapt links: Robolectric reads that one).
        Path merged = android.resolve("manifest/AndroidManifest.xml");
        mergeManifests(manifest, libManifests, merged);

        // 6. One aapt v1 link of the app and all library resources.
        Path rAll = android.resolve("r-all");
        deleteTree(rAll);
        Files.createDirectories(rAll);
        // -m writes R sources into package folders under -J, --non-constant-id makes their ids
        // non-final, --output-text-symbols puts R.txt in the android folder for step 7, and
        // --auto-add-overlay lets a later -S folder add resources the earlier ones lack. The
        // framework and the shim are both include packages, so newer android: attributes resolve
        // through the shim.
        List<String> cmd = new ArrayList<>(List.of(arg.getOrDefault("aapt", "aapt"), "package", "-f", "-m",
                "--auto-add-overlay", "--non-constant-id", "--no-crunch",
                "-M", merged.toString(), "-I", FRAMEWORK_RES, "-I", shim.toString(),
                "-J", rAll.toString(), "--output-text-symbols", android.toString(),
                "-F", android.resolve("resources.ap_").toString()));
        if (!extraPackages.isEmpty()) { cmd.add("--extra-packages"); cmd.add(String.join(":", extraPackages)); }
        // The app's res is added before every library folder, and aapt v1 gives precedence to the
        // first -S folder that holds a resource, so app values override library values with the
        // same name.
        if (Files.isDirectory(res)) { cmd.add("-S"); cmd.add(res.toString()); }
        for (Path d : resDirs) { cmd.add("-S"); cmd.add(d.toString()); }
        Path assets = manifest.getParent().resolve("assets");
        if (Files.isDirectory(assets)) { cmd.add("-A"); cmd.add(assets.toString()); }
        Files.writeString(android.resolve("aapt-command.txt"), String.join(" ", cmd) + "\n");
        // On a failed link, run ends the JVM with status 1, so no stamp is written and the next
        // build retries.
        run(cmd, true);

        // 7. The hand-written R must have exactly aapt's ids; then drop aapt's app R so the hand-written one is compiled.
        checkHandWrittenR(rJava, android.resolve("R.txt"));
        // For package com.soltetia.app this is r-all/com/soltetia/app/R.java, the folder layout
        // that -m produces.
        Path appR = rAll.resolve(arg.get("package").replace('.', '/')).resolve("R.java");
        Files.deleteIfExists(appR);
        Path gen = target.resolve("generated-sources/android-r");
        // gen is emptied before the copy so that R classes of libraries dropped since the last run
        // are no longer compiled.
        deleteTree(gen);
        copyTree(rAll, gen);

        Files.writeString(stamp, fingerprint);
        System.out.printf("AndroidPrep: %d AARs, %d library R classes, %.1f s%n", allAars.size(), extraPackages.size(),
                (System.currentTimeMillis() - t0) / 1000.0);
    }

    static List<Path> aarList(String file) throws IOException {
        // The file holds paths joined by File.pathSeparator (':' on Linux); a blank file gives an
        // empty list rather than a list with one empty path.
        String s = Files.readString(android.resolve(file)).trim();
        if (s.isEmpty()) return List.of();
        return Arrays.stream(s.split(File.pathSeparator)).map(Paths::get).collect(Collectors.toList());
    }

    static String fingerprint(List<Path> all, List<Path> main, Path manifest, Path res, Path rJava) throws Exception {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        // The two AAR path lists and the argument map are hashed first, as text, so reordering
        // either list or changing any argument changes the fingerprint.
        md.update((all + "|" + main + "|" + arg + "\n").getBytes(StandardCharsets.UTF_8));
        List<Path> files = new ArrayList<>(List.of(manifest, rJava, Paths.get(arg.get("self"))));
        // Files are sorted so the file system's walk order cannot change the digest; each file
        // adds its path and then its bytes, so renaming a file alone also changes the fingerprint.
        if (Files.isDirectory(res)) try (Stream<Path> s = Files.walk(res)) { s.filter(Files::isRegularFile).sorted().forEach(files::add); }
        if (Files.isDirectory(manifest.getParent().resolve("assets")))
            try (Stream<Path> s = Files.walk(manifest.getParent().resolve("assets"))) { s.filter(Files::isRegularFile).sorted().forEach(files::add); }
        for (Path f : files) {
            // An absent path, such as a missing R.java, is skipped instead of failing the hash.
            if (!Files.isRegularFile(f)) continue;
            md.update(f.toString().getBytes(StandardCharsets.UTF_8));
            md.update(Files.readAllBytes(f));
        }
        return HexFormat.of().formatHex(md.digest());
    }

    // ---- AARs ----

    static void unzip(Path zip, Path dir) throws IOException {
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                Path out = dir.resolve(e.getName()).normalize();
                // An entry such as ../x normalizes to a path outside dir and is skipped rather
                // than written.
                if (!out.startsWith(dir)) continue;
                if (e.isDirectory()) { Files.createDirectories(out); continue; }
                Files.createDirectories(out.getParent());
                Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    static void extractClasses(Path jar, Path outDir) throws IOException {
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(jar))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                String n = e.getName();
                // All jars share one output folder, so each jar's MANIFEST.MF and
                // module-info.class would overwrite the previous one; those two are left out,
                // while other resources, such as META-INF/services files, are copied.
                if (e.isDirectory() || n.equals("META-INF/MANIFEST.MF") || n.endsWith("module-info.class")) continue;
                Path out = outDir.resolve(n).normalize();
                if (!out.startsWith(outDir)) continue;
                Files.createDirectories(out.getParent());
                Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /**
     * Matches <id name="x"/>, <id name="x" /> and <id name="x"></id>; an <id> with another
     * attribute before name, or with content, is left as written.
     */
    static final Pattern ID_TAG = Pattern.compile("<id\\s+name=\"([^\"]+)\"\\s*(/>|>\\s*</id>)");

    /** Copies an AAR's res; aapt2's {@code <id name="x"/>} becomes aapt v1's {@code <item type="id" name="x"/>}. */
    static void copyRes(Path from, Path to) throws IOException {
        try (Stream<Path> s = Files.walk(from)) {
            for (Path p : s.filter(Files::isRegularFile).collect(Collectors.toList())) {
                Path out = to.resolve(from.relativize(p).toString());
                Files.createDirectories(out.getParent());
                // Only .xml files whose parent folder name starts with values (values,
                // values-night, values-v21) are rewritten; layouts, drawables and values files
                // nested one level deeper are copied byte for byte.
                if (p.getParent().getFileName().toString().startsWith("values") && p.toString().endsWith(".xml")) {
                    String x = Files.readString(p);
                    Files.writeString(out, ID_TAG.matcher(x).replaceAll("<item type=\"id\" name=\"$1\"/>"));
                } else {
                    Files.copy(p, out, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    // ---- framework attr shim ----

    static Path buildAttrShim() throws Exception {
        Path apk = android.resolve("android-attr-shim.apk");
        Set<String> known = new HashSet<>();
        // Each framework attribute appears in aapt's dump as "spec resource 0x…
        // android:attr/NAME:"; the captured NAMEs form known, the set of attributes the framework
        // already has.
        Matcher m = Pattern.compile("spec resource 0x[0-9a-f]+ android:attr/([^:\\s]+):")
                .matcher(run(List.of(arg.getOrDefault("aapt", "aapt"), "dump", "resources", FRAMEWORK_RES), false));
        while (m.find()) known.add(m.group(1));
        StringBuilder attrs = new StringBuilder(), pub = new StringBuilder();
        // A null parent keeps the running JVM's class path out of the lookup, so android.R$attr
        // comes only from the androidAll jar.
        try (URLClassLoader cl = new URLClassLoader(new URL[]{Paths.get(arg.get("androidAll")).toUri().toURL()}, null)) {
            Class<?> c = Class.forName("android.R$attr", false, cl);
            for (Field f : c.getFields()) {
                if (!Modifier.isStatic(f.getModifiers()) || f.getType() != int.class || known.contains(f.getName())) continue;
                int id = f.getInt(null);
                if ((id & 0xffff0000) != 0x01010000) continue; // staged ids (0x01b7....) clash in aapt v1
                // Every format is allowed because a field in R$attr carries only an id, not a
                // format, so any library value for the attribute links.
                attrs.append("  <attr name=\"").append(f.getName())
                        .append("\" format=\"reference|string|integer|boolean|color|float|dimension|fraction\"/>\n");
                // The public entry pins each attribute to its androidAll id, written by %08x as
                // eight lowercase hex digits, so references link to those ids rather than to ids
                // that aapt would pick.
                pub.append("  <public type=\"attr\" name=\"").append(f.getName())
                        .append("\" id=\"0x").append(String.format("%08x", id)).append("\"/>\n");
            }
        }
        Path dir = android.resolve("attr-shim");
        deleteTree(dir);
        Files.createDirectories(dir.resolve("res/values"));
        // Declaring the package as android puts these attributes in the android namespace, so
        // library XML that refers to android:NAME resolves through this include.
        Files.writeString(dir.resolve("AndroidManifest.xml"),
                "<manifest xmlns:android=\"" + ANDROID_NS + "\" package=\"android\"/>\n");
        Files.writeString(dir.resolve("res/values/attrs.xml"), "<resources>\n" + attrs + "</resources>\n");
        Files.writeString(dir.resolve("res/values/public.xml"), "<resources>\n" + pub + "</resources>\n");
        // -x makes the shim an extending package with id 0x01, which the pinned 0x0101xxxx ids
        // require.
        run(List.of(arg.getOrDefault("aapt", "aapt"), "package", "-f", "-x", "-M", dir.resolve("AndroidManifest.xml").toString(),
                "-S", dir.resolve("res").toString(), "-F", apk.toString()), true);
        return apk;
    }

    // ---- manifest merge ----

    static Document parse(Path p) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        // Namespace awareness is what makes getLocalName and getAttributeNS work below; without
        // it, getLocalName returns null.
        f.setNamespaceAware(true);
        return f.newDocumentBuilder().parse(p.toFile());
    }

    static String manifestPackage(Path m) throws Exception {
        return parse(m).getDocumentElement().getAttribute("package");
    }

    /**
     * Component kinds are matched inside <application> by absolute name, while TOP_UNION kinds are
     * matched at the root by kind plus name, so a uses-permission and a permission with the same
     * name are kept apart.
     */
    static final Set<String> COMPONENTS = Set.of("activity", "activity-alias", "service", "receiver", "provider", "uses-library");
    static final Set<String> TOP_UNION = Set.of("uses-permission", "uses-permission-sdk-23", "permission", "uses-feature");

    /** App manifest plus every library manifest: components (absolute names), permissions and queries unioned. */
    static void mergeManifests(Path appManifest, List<Path> libs, Path out) throws Exception {
        Document doc = parse(appManifest);
        Element root = doc.getDocumentElement();
        String appPackage = arg.get("package");
        Element app = child(root, "application");
        // A manifest without <application> gets an empty one, because library components are
        // appended to it and root entries are inserted before it.
        if (app == null) { app = doc.createElement("application"); root.appendChild(app); }
        Set<String> removed = new HashSet<>();
        // elements returns a snapshot list, so removing children inside these loops does not
        // disturb the iteration.
        for (Element e : elements(root)) {
            // Root entries marked tools:node="remove" are recorded by their plain android:name, so
            // the same permission coming from any library is skipped.
            if ("remove".equals(e.getAttributeNS(TOOLS_NS, "node"))) { removed.add(e.getAttributeNS(ANDROID_NS, "name")); root.removeChild(e); }
        }
        for (Element e : elements(app)) {
            // Removed components are recorded by absolute name: with package p, an app entry .Foo
            // is recorded as p.Foo, which matches a library's fully qualified p.Foo.
            if ("remove".equals(e.getAttributeNS(TOOLS_NS, "node"))) { removed.add(absolute(appPackage, e.getAttributeNS(ANDROID_NS, "name"))); app.removeChild(e); }
        }
        Map<String, Element> top = new HashMap<>(), comps = new HashMap<>();
        // Keys look like uses-permission|android.permission.INTERNET; the app's own entries are
        // seeded first, so a library duplicate never replaces them.
        for (Element e : elements(root)) if (TOP_UNION.contains(e.getLocalName())) top.put(e.getLocalName() + "|" + e.getAttributeNS(ANDROID_NS, "name"), e);
        for (Element e : elements(app)) if (COMPONENTS.contains(e.getLocalName())) comps.put(absolute(appPackage, e.getAttributeNS(ANDROID_NS, "name")), e);
        Element queries = child(root, "queries");
        for (Path lib : libs) {
            Element lroot = parse(lib).getDocumentElement();
            String pkg = lroot.getAttribute("package");
            for (Element e : elements(lroot)) {
                String name = e.getLocalName();
                if (TOP_UNION.contains(name)) {
                    String key = name + "|" + e.getAttributeNS(ANDROID_NS, "name");
                    // A library entry is added only if no entry of the same kind and name exists
                    // yet and the app has not removed that name; it is placed before
                    // <application>.
                    if (!top.containsKey(key) && !removed.contains(e.getAttributeNS(ANDROID_NS, "name"))) {
                        Element c = (Element) doc.importNode(e, true);
                        root.insertBefore(c, app);
                        top.put(key, c);
                    }
                } else if (name.equals("queries")) {
                    if (queries == null) { queries = doc.createElement("queries"); root.insertBefore(queries, app); }
                    for (Element q : elements(e)) queries.appendChild(doc.importNode(q, true));
                } else if (name.equals("application")) {
                    for (Element c : elements(e)) {
                        if (!COMPONENTS.contains(c.getLocalName()) || "remove".equals(c.getAttributeNS(TOOLS_NS, "node"))) continue;
                        // Library names resolve against the library's own package: in
                        // androidx.startup, .InitializationProvider becomes
                        // androidx.startup.InitializationProvider, while a name that already
                        // contains a dot stays as it is.
                        String cname = absolute(pkg, c.getAttributeNS(ANDROID_NS, "name"));
                        if (removed.contains(cname)) continue;
                        Element have = comps.get(cname);
                        if (have == null) {
                            Element imp = (Element) doc.importNode(c, true);
                            // The name is rewritten to its absolute form because in the merged
                            // file a relative name would resolve against the app package instead
                            // of the library's.
                            imp.setAttributeNS(ANDROID_NS, "android:name", cname);
                            app.appendChild(imp);
                            comps.put(cname, imp);
                        } else {
                            // e.g. androidx.startup's InitializationProvider: the union of its <meta-data>
                            Set<String> metas = elements(have).stream().filter(x -> x.getLocalName().equals("meta-data"))
                                    .map(x -> x.getAttributeNS(ANDROID_NS, "name")).collect(Collectors.toSet());
                            for (Element md : elements(c))
                                if (md.getLocalName().equals("meta-data") && metas.add(md.getAttributeNS(ANDROID_NS, "name")))
                                    have.appendChild(doc.importNode(md, true));
                        }
                    }
                }
            }
        }
        // cleanup runs over the whole merged tree, so tools markers and ${applicationId} inside
        // imported library nodes are handled too.
        cleanup(root, appPackage);
        Files.createDirectories(out.getParent());
        var t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(OutputKeys.INDENT, "yes");
        t.transform(new DOMSource(doc), new StreamResult(out.toFile()));
    }

    /** Drops tools:* attributes and elements marked tools:node="remove"; replaces ${applicationId}. */
    static void cleanup(Element e, String appPackage) {
        NamedNodeMap attrs = e.getAttributes();
        // The attribute map is live, so removing an attribute shifts the later indexes; walking
        // backwards still visits each remaining attribute once.
        for (int i = attrs.getLength() - 1; i >= 0; i--) {
            Attr a = (Attr) attrs.item(i);
            if (TOOLS_NS.equals(a.getNamespaceURI()) || (a.getName().equals("xmlns:tools"))) e.removeAttributeNode(a);
            else a.setValue(a.getValue().replace("${applicationId}", appPackage));
        }
        for (Element c : elements(e)) {
            // Both remove and removeAll drop the element together with its subtree; other children
            // are cleaned recursively.
            if ("remove".equals(c.getAttributeNS(TOOLS_NS, "node")) || "removeAll".equals(c.getAttributeNS(TOOLS_NS, "node"))) e.removeChild(c);
            else cleanup(c, appPackage);
        }
    }

    static String absolute(String pkg, String name) {
        // For pkg a.b: ".C" gives a.b.C, "C" gives a.b.C, and "x.C" stays x.C.
        if (name.startsWith(".")) return pkg + name;
        return name.contains(".") ? name : pkg + "." + name;
    }

    static List<Element> elements(Node n) {
        List<Element> l = new ArrayList<>();
        for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling()) if (c instanceof Element) l.add((Element) c);
        return l;
    }

    static Element child(Element e, String name) {
        return elements(e).stream().filter(c -> c.getLocalName().equals(name)).findFirst().orElse(null);
    }

    // ---- hand-written R check ----

    static void checkHandWrittenR(Path rJava, Path rTxt) throws IOException {
        Map<String, String> linked = new HashMap<>();
        for (String line : Files.readAllLines(rTxt)) {
            // An R.txt line such as "int string app_name 0x7f0e001b" becomes key string/app_name
            // with value 0x7f0e001b; int[] styleable lines start with another token and are
            // skipped.
            String[] p = line.trim().split("\\s+");
            if (p.length == 4 && p[0].equals("int")) linked.put(p[1] + "/" + p[2], p[3].toLowerCase());
        }
        List<String> bad = new ArrayList<>();
        String type = null;
        // The pattern matches either a class header, which sets the current resource type, or an
        // int field with a hex initializer; decimal ints such as styleable indexes do not match
        // and so are not checked.
        Matcher m = Pattern.compile("class\\s+(\\w+)|\\bint\\s+(\\w+)\\s*=\\s*(0x[0-9a-fA-F]+)").matcher(Files.readString(rJava));
        int checked = 0;
        while (m.find()) {
            if (m.group(1) != null) { type = m.group(1); continue; }
            // Values are compared as lowercase text, not as numbers, so 0x7F0E001B matches
            // 0x7f0e001b, but a value written with fewer digits does not.
            String key = type + "/" + m.group(2), want = m.group(3).toLowerCase(), got = linked.get(key);
            checked++;
            if (got == null) bad.add(key + ": R.java has " + want + ", no such resource in the linked resources");
            else if (!got.equals(want)) bad.add(key + ": R.java has " + want + ", aapt assigned " + got);
        }
        if (!bad.isEmpty()) {
            System.err.println("Hand-written R.java does not match the linked resources (pin the ids in res/values/public.xml):");
            bad.forEach(b -> System.err.println("  " + b));
            // Exiting here leaves no stamp and skips the copy into generated-sources, so the build
            // keeps failing until R.java or public.xml agrees with aapt.
            System.exit(1);
        }
        System.out.println("AndroidPrep: " + checked + " ids of R.java match aapt's");
    }

    // ---- helpers ----

    static String run(List<String> cmd, boolean echoOnFailure) throws Exception {
        // Standard error is merged into standard output and read to the end before waitFor, so a
        // process that writes a lot cannot stall on a full pipe.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // A non-zero exit prints the output and the command, then ends the whole JVM with status
        // 1.
        if (p.waitFor() != 0) {
            System.err.println(out);
            System.err.println("failed: " + String.join(" ", cmd));
            System.exit(1);
        }
        return out;
    }

    static boolean hasFiles(Path dir) throws IOException {
        try (Stream<Path> s = Files.walk(dir)) { return s.anyMatch(Files::isRegularFile); }
    }

    static void copyTree(Path from, Path to) throws IOException {
        try (Stream<Path> s = Files.walk(from)) {
            for (Path p : s.filter(Files::isRegularFile).collect(Collectors.toList())) {
                // Relative paths are resolved through toString, so from and to may lie on
                // different file systems; existing files are overwritten and any other files under
                // to are left in place.
                Path out = to.resolve(from.relativize(p).toString());
                Files.createDirectories(out.getParent());
                Files.copy(p, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> s = Files.walk(dir)) {
            // Reverse order deletes a/b/c before a/b and a/b before a, so each directory is
            // already empty when it is deleted; a missing dir is a no-op.
            for (Path p : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(p);
        }
    }
}
