/*
 * Prepares an Android library build for Robolectric tests by running aapt v1 over the app's and
 * the libraries' resources. main first turns android-all's resources.arsc into
 * target/aar/framework.apk, using writeFramework, chunk and typeChunk, and does this only once. It
 * then unpacks every pom.xml artifactItem and every Maven-resolved AAR into target/aar, adding
 * each AAR's res as an extra -S directory and recording the names in its R.txt. Next it runs aapt
 * and copies the generated R.java into the generated sources. Then it writes one R class per
 * library package, using the app's resource IDs. target/aar is a cache shared between runs, and
 * aapt must finish before R.txt or R.java is read.
 */
import java.io.*;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

/**
 * Build step for the AARs, run by exec-maven-plugin in generate-sources from the project's root.
 * Arguments: android-all's jar, then the AARs that Maven resolved (robolectric's androidx.test ones)
 * joined by the path separator. The libraries are pom.xml's artifactItems (dependents first), which
 * maven-dependency-plugin copied to target/dependency. Unpacks each jar, and each AAR's jars, into
 * target/classes, an AAR's res (rewritten where aapt v1 rejects the syntax) and assets under
 * target/aar, runs aapt for the app's R and target/resources.ap_, writes each library package's R,
 * and Robolectric's test_config.properties.
 */
public class AarBuild {
    /**
     * The package given to aapt's --custom-package, the source path of the R.java copied at the
     * end, and android_custom_package in the test config.
     */
    static final String R_PACKAGE = "co.pritavio.androidcore";
    /**
     * AAR holds unpack directories, assets, R.txt and the framework APK; GEN is the source root
     * that receives each R.java.
     */
    static final Path AAR = Path.of("target/aar"), GEN = Path.of("target/generated-sources/r");

    public static void main(String[] args) throws Exception {
        Path framework = AAR.resolve("framework.apk");
        Files.createDirectories(AAR.resolve("assets"));
        // The converted framework is cached: it is rebuilt only when the APK is missing.
        if (!Files.exists(framework)) writeFramework(Path.of(args[0]), framework);
        // aapt writes R.java under -J (in package directories, because of -m) and R.txt under
        // --output-text-symbols. The app's src/main/res is the first -S directory; each AAR's res
        // is appended after it in library order.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "--no-version-vectors", "-M", "src/main/AndroidManifest.xml", "-I", framework.toString(),
                "-J", AAR.toString(), "-F", "target/resources.ap_", "-A", AAR.resolve("assets").toString(),
                "--custom-package", R_PACKAGE, "--output-text-symbols", AAR.toString(), "-S", "src/main/res"));
        // Sorted sets matter: a "type name" key sorts by type first, so writeR sees each type's
        // names together.
        Map<String, Set<String>> libraries = new TreeMap<>(); // package -> "type name" of its R.txt
        List<Path> libs = new ArrayList<>();
        // Each artifactItem must be written on one line with artifactId, version and an optional
        // aar type, and no whitespace between the tags. For example,
        // <artifactId>x</artifactId><version>1.0</version><type>aar</type></artifactItem> maps to
        // target/dependency/x-1.0.aar; without the type tag it maps to x-1.0.jar.
        Matcher item = Pattern.compile("<artifactId>([^<]+)</artifactId><version>([^<]+)</version>(<type>aar</type>)?</artifactItem>")
                .matcher(Files.readString(Path.of("pom.xml")));
        while (item.find()) libs.add(Path.of("target/dependency", item.group(1) + "-" + item.group(2) + (item.group(3) == null ? ".jar" : ".aar")));
        // Empty pieces, such as a blank argument or a doubled separator, are skipped; with no
        // second argument nothing is added.
        for (String aar : args.length > 1 ? args[1].split(File.pathSeparator) : new String[0]) if (!aar.isEmpty()) libs.add(Path.of(aar));
        for (int i = 0; i < libs.size(); i++) {
            // The index prefix keeps two libraries with the same file name apart, but it also
            // means a reordered list unpacks into new directories.
            Path dir = AAR.resolve(i + "-" + libs.get(i).getFileName());
            // unpack writes "done" last, so an interrupted unpack is redone on the next run.
            if (!Files.exists(dir.resolve("done"))) unpack(libs.get(i), dir);
            // Plain jars only contribute classes, so they are skipped here.
            if (libs.get(i).toString().endsWith(".jar")) continue;
            if (Files.exists(dir.resolve("res"))) cmd.addAll(List.of("-S", dir.resolve("res").toString()));
            String manifest = Files.readString(dir.resolve("AndroidManifest.xml"));
            Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(manifest);
            // Only an AAR with both a package attribute and an R.txt gets its own R class; AARs
            // sharing a package merge their names.
            if (m.find() && Files.exists(dir.resolve("R.txt"))) {
                Set<String> names = libraries.computeIfAbsent(m.group(1), k -> new TreeSet<>());
                for (String line : Files.readAllLines(dir.resolve("R.txt"))) names.add(key(line));
            }
        }
        // App assets are copied on every run and after library assets, so an app file overwrites a
        // library file with the same path.
        if (Files.isDirectory(Path.of("src/main/assets"))) copyTree(Path.of("src/main/assets"), AAR.resolve("assets"));
        int exit = new ProcessBuilder(cmd).inheritIO().start().waitFor();
        if (exit != 0) throw new IllegalStateException("aapt failed: " + exit);

        String rJava = R_PACKAGE.replace('.', '/') + "/R.java";
        update(GEN.resolve(rJava), Files.readString(AAR.resolve(rJava)));
        // Libraries take the app's IDs, because aapt numbers resources only across the merged set;
        // a library's own R.txt values are ignored and only its names are used.
        Map<String, String> values = new HashMap<>(); // "type name" -> the app's R.txt line
        for (String line : Files.readAllLines(AAR.resolve("R.txt"))) values.put(key(line), line);
        for (Map.Entry<String, Set<String>> library : libraries.entrySet()) {
            writeR(library.getKey(), library.getValue(), values);
        }
        Path config = Path.of("target/test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        // Absolute paths keep the properties valid whatever the test JVM's working directory is.
        Files.writeString(config, "android_merged_manifest=" + abs("src/main/AndroidManifest.xml")
                + "\nandroid_resource_apk=" + abs("target/resources.ap_")
                + "\nandroid_custom_package=" + R_PACKAGE + "\n");
    }

    static String abs(String path) {
        return Path.of(path).toAbsolutePath().toString();
    }

    /** "int attr foo 0x7f..." and "int[] styleable Foo { ... }" -> "attr foo", "styleable Foo". */
    static String key(String line) {
        // "int[] styleable Foo { ... }" gives "styleable Foo"; the leading Java type is dropped
        // from the key.
        String[] words = line.split(" ");
        return words[1] + " " + words[2];
    }

    /**
     * Builds a class R with one nested class per resource type, holding only the library's names
     * and taking the values from the app's R.txt lines.
     */
    static void writeR(String pkg, Set<String> names, Map<String, String> values) throws IOException {
        StringBuilder java = new StringBuilder("package " + pkg + ";\n\npublic final class R {\n");
        String type = null;
        for (String name : names) {
            String line = values.get(name);
            // A library name missing from the app's R.txt gets no field.
            if (line == null) continue;
            // The limit of 4 keeps the value intact even with spaces: "int[] styleable Foo { 0x1,
            // 0x2 }" becomes "public static final int[] Foo = { 0x1, 0x2 };".
            String[] words = line.split(" ", 4);
            // A type change closes the previous nested class; this relies on the names arriving
            // sorted by type.
            if (!words[1].equals(type)) {
                java.append(type == null ? "" : "  }\n").append("  public static final class ").append(words[1]).append(" {\n");
                type = words[1];
            }
            java.append("    public static final ").append(words[0]).append(' ').append(words[2])
                    .append(" = ").append(words[3]).append(";\n");
        }
        // The last nested class is closed only if one was opened, so a library with no matched
        // names gets an empty R.
        java.append(type == null ? "" : "  }\n").append("}\n");
        update(GEN.resolve(pkg.replace('.', '/') + "/R.java"), java.toString());
    }

    /** Writes the file only when its content changes, so that javac isn't run again for nothing. */
    static void update(Path file, String content) throws IOException {
        if (!Files.exists(file) || !Files.readString(file).equals(content)) write(file, content.getBytes(StandardCharsets.UTF_8));
    }

    /** Unpacks a jar into target/classes, or an AAR: its jars there, res (rewritten) and the rest under dir. */
    static void unpack(Path aar, Path dir) throws IOException {
        // Resources are kept in memory so that every values file's macros are known before any XML
        // is rewritten in the second pass.
        Map<String, byte[]> res = new TreeMap<>();
        if (aar.toString().endsWith(".jar")) unzip(Files.readAllBytes(aar), Path.of("target/classes"));
        else try (ZipFile zip = new ZipFile(aar.toFile())) {
            for (ZipEntry e : Collections.list(zip.entries())) {
                String name = e.getName();
                if (e.isDirectory()) continue;
                byte[] data = zip.getInputStream(e).readAllBytes();
                // Only classes.jar and jars directly under libs/ are unpacked; nested libs paths
                // fail [^/]+.
                if (name.equals("classes.jar") || name.matches("libs/[^/]+\\.jar")) {
                    unzip(data, Path.of("target/classes"));
                } else if (name.startsWith("res/")) {
                    res.put(name, data);
                } else if (name.startsWith("assets/")) {
                    // Assets go to the shared -A directory, so a later library overwrites an
                    // earlier one's file with the same name.
                    write(AAR.resolve(name), data);
                } else if (name.equals("R.txt") || name.equals("AndroidManifest.xml")) {
                    write(dir.resolve(name), data);
                }
            }
        }
        Map<String, String> macros = new HashMap<>();
        // The trailing \s* lets the removal in fixXml also drop the whitespace after each
        // definition.
        Pattern macro = Pattern.compile("<macro name=\"([^\"]+)\">([^<]*)</macro>\\s*");
        // Macros are collected from all res/values* files; with a duplicate name, the file sorting
        // last wins.
        for (Map.Entry<String, byte[]> e : res.entrySet()) {
            if (!e.getKey().startsWith("res/values")) continue;
            Matcher m = macro.matcher(new String(e.getValue(), StandardCharsets.UTF_8));
            while (m.find()) macros.put(m.group(1), m.group(2));
        }
        // Non-XML resources such as images are written unchanged.
        for (Map.Entry<String, byte[]> e : res.entrySet()) {
            byte[] data = e.getValue();
            if (e.getKey().endsWith(".xml")) {
                String xml = fixXml(e.getKey(), new String(data, StandardCharsets.UTF_8), macro, macros);
                data = xml.getBytes(StandardCharsets.UTF_8);
            }
            write(dir.resolve(e.getKey()), data);
        }
        write(dir.resolve("done"), new byte[0]);
    }

    /** Rewrites library resource syntax that aapt v1 rejects (see ../shared/BUILD.md). */
    static String fixXml(String name, String xml, Pattern macro, Map<String, String> macros) {
        if (name.startsWith("res/values")) {
            xml = macro.matcher(xml).replaceAll("");
            // <id name="x"/> becomes <item type="id" name="x"/>.
            xml = xml.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
            // <dimen name="w">50%</dimen> becomes <item type="dimen" format="fraction"
            // name="w">50%</item>.
            xml = xml.replaceAll("<dimen name=\"([^\"]+)\">([^<]*%)</dimen>",
                    "<item type=\"dimen\" format=\"fraction\" name=\"$1\">$2</item>");
            // The lookahead limits this to an attr whose own tag names an android: attribute:
            // <attr name="android:textColor" format="color"/> becomes <attr
            // name="android:textColor"/>.
            xml = xml.replaceAll("(<attr(?=[^>]*name=\"android:)[^>]*?) format=\"[^\"]*\"", "$1");
        }
        // Layout references to @id/ become @+id/, so the layout itself declares the id.
        if (name.startsWith("res/layout")) xml = xml.replace("\"@id/", "\"@+id/");
        if (xml.contains("@macro/")) {
            Matcher m = Pattern.compile("@macro/([\\w.]+)").matcher(xml);
            // quoteReplacement makes $ or \ in a macro body literal text.
            xml = m.replaceAll(r -> Matcher.quoteReplacement(macros.get(r.group(1))));
        }
        return xml;
    }

    static void unzip(byte[] jar, Path to) throws IOException {
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(jar))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                // The jar manifest is skipped so that libraries don't overwrite each other's in
                // target/classes; other duplicate entries keep the last jar's copy.
                if (!e.isDirectory() && !e.getName().equals("META-INF/MANIFEST.MF")) write(to.resolve(e.getName()), in.readAllBytes());
            }
        }
    }

    static void write(Path file, byte[] data) throws IOException {
        Files.createDirectories(file.getParent());
        Files.write(file, data);
    }

    static void copyTree(Path from, Path to) throws IOException {
        try (var files = Files.walk(from)) {
            // The stream is iterated with a loop instead of forEach, so the IOException from write
            // can propagate.
            for (Path f : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                write(to.resolve(from.relativize(f).toString()), Files.readAllBytes(f));
            }
        }
    }

    /**
     * aapt v1 can't read android-all's resources.arsc (sparse / 16-bit offsets, compact entries,
     * staged aliases): rewrite it into the old dense layout and zip it with android-all's manifest.
     */
    static void writeFramework(Path androidAll, Path apk) throws IOException {
        byte[] arsc, manifest;
        try (ZipFile zip = new ZipFile(androidAll.toFile())) {
            arsc = zip.getInputStream(zip.getEntry("resources.arsc")).readAllBytes();
            manifest = zip.getInputStream(zip.getEntry("AndroidManifest.xml")).readAllBytes();
        }
        // Resource tables are little-endian.
        ByteBuffer in = ByteBuffer.wrap(arsc).order(ByteOrder.LITTLE_ENDIAN);
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(apk))) {
            out.putNextEntry(new ZipEntry("AndroidManifest.xml"));
            out.write(manifest);
            out.putNextEntry(new ZipEntry("resources.arsc"));
            // One count slot for each possible one-byte type id, filled by type specs as the walk
            // meets them.
            out.write(chunk(in, 0, new int[256]));
        }
    }

    /** Returns the chunk at pos in the old layout; specCounts holds each type id's entry count. */
    static byte[] chunk(ByteBuffer in, int pos, int[] specCounts) {
        // Every chunk starts with a u16 type, a u16 header size and a u32 total size.
        int type = in.getShort(pos) & 0xffff, headerSize = in.getShort(pos + 2) & 0xffff, size = in.getInt(pos + 4);
        if (type == 0x0206) return new byte[0]; // staged alias: drop
        if (type == 0x0201) return typeChunk(in, pos, specCounts);
        // A type spec stores its entry count under its type id; in a resource table it comes
        // before that type's type chunks, which read the count.
        if (type == 0x0202) specCounts[in.get(pos + 8) & 0xff] = in.getInt(pos + 12);
        // Chunks other than the table and package are copied verbatim.
        if (type != 0x0002 && type != 0x0200) return arsc(in, pos, size);
        ByteArrayOutputStream out = new ByteArrayOutputStream(); // table or package: rewrite the children
        out.writeBytes(arsc(in, pos, headerSize));
        // Children are walked using each child's own size field from the input.
        for (int child = pos + headerSize; child < pos + size; child += in.getInt(child + 4)) {
            out.writeBytes(chunk(in, child, specCounts));
        }
        byte[] bytes = out.toByteArray();
        // The size is recomputed because children may have shrunk (dropped aliases) or grown
        // (dense offsets, expanded entries).
        ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).putInt(4, bytes.length);
        return bytes;
    }

    /** A type chunk with one dense 32-bit offset per entry of its type spec, and only full entries. */
    static byte[] typeChunk(ByteBuffer in, int pos, int[] specCounts) {
        // Type id is at byte 8, flags at 9, the offset count at 12 and the entries start at 16.
        int headerSize = in.getShort(pos + 2) & 0xffff, flags = in.get(pos + 9), count = in.getInt(pos + 12), start = in.getInt(pos + 16);
        // Sized to the spec's count so every entry id gets a slot; -1 marks an absent entry.
        int[] offsets = new int[specCounts[in.get(pos + 8) & 0xff]];
        Arrays.fill(offsets, -1);
        for (int i = 0; i < count; i++) {
            if ((flags & 1) != 0) { // sparse: (index, offset / 4) pairs
                // Here count is the number of present entries; the pair (5, 3) sets offsets[5] =
                // 12.
                offsets[in.getShort(pos + headerSize + 4 * i) & 0xffff] = (in.getShort(pos + headerSize + 4 * i + 2) & 0xffff) * 4;
            } else if ((flags & 2) != 0) { // 16-bit offset / 4, 0xffff when absent
                int offset = in.getShort(pos + headerSize + 2 * i) & 0xffff;
                // A stored 0x0010 becomes byte offset 64.
                if (offset != 0xffff) offsets[i] = offset * 4;
            } else {
                offsets[i] = in.getInt(pos + headerSize + 4 * i);
            }
        }
        ByteBuffer table = ByteBuffer.allocate(4 * offsets.length).order(ByteOrder.LITTLE_ENDIAN);
        ByteArrayOutputStream entries = new ByteArrayOutputStream();
        for (int offset : offsets) {
            // New offsets are relative to the rebuilt entry data, which keeps the original entry
            // order.
            table.putInt(offset < 0 ? -1 : entries.size());
            if (offset < 0) continue;
            int e = pos + start + offset, entryFlags = in.getShort(e + 2) & 0xffff;
            if ((entryFlags & 8) != 0) { // compact: key, flags with the data type in the high byte, data
                ByteBuffer full = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
                // The 8-byte compact entry becomes a 16-byte full entry: size 8, its low three
                // flags, a 32-bit key, then an 8-byte value with size 8, a zero byte, the data
                // type and the data.
                full.putShort((short) 8).putShort((short) (entryFlags & 7)).putInt(in.getShort(e) & 0xffff)
                        .putShort((short) 8).put((byte) 0).put((byte) (entryFlags >>> 8)).putInt(in.getInt(e + 4));
                entries.writeBytes(full.array());
            } else {
                // The length is the entry header size plus 12 bytes per map entry for a complex
                // entry (count at +12), or plus an 8-byte value otherwise. For example, a 16-byte
                // header with 3 map entries gives 52.
                int length = (in.getShort(e) & 0xffff) + ((entryFlags & 1) != 0 ? 12 * in.getInt(e + 12) : 8);
                entries.writeBytes(arsc(in, e, length));
            }
        }
        ByteBuffer header = ByteBuffer.wrap(arsc(in, pos, headerSize)).order(ByteOrder.LITTLE_ENDIAN);
        // Flags are cleared to mean dense 32-bit offsets, and the count, entries start and total
        // size are set to the rebuilt layout.
        header.put(9, (byte) 0).putInt(12, offsets.length).putInt(16, headerSize + table.capacity())
                .putInt(4, headerSize + table.capacity() + entries.size());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(header.array());
        out.writeBytes(table.array());
        out.writeBytes(entries.toByteArray());
        return out.toByteArray();
    }

    static byte[] arsc(ByteBuffer in, int pos, int length) {
        byte[] bytes = new byte[length];
        // The absolute get leaves the buffer's position alone, so chunks can be read at any offset
        // in any order.
        in.get(pos, bytes);
        return bytes;
    }
}
