/*
 * Prepares Android dependencies for a Maven build in fixed order. main reads the two AAR lists,
 * unpacks every AAR while collecting resource folders and package names, then hands them all to
 * one aapt run. The Robolectric config is written last, and only if aapt succeeded. The folders
 * and packages collected by unpack are the only link between the two steps, so all unpacking must
 * finish before aapt starts.
 */
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * Build step run by Maven (exec-maven-plugin) in generate-sources, since Maven puts no AAR on a
 * class path. For each AAR that dependency:build-classpath listed, it unpacks classes.jar and
 * libs/*.jar into target/classes (test-only AARs into target/test-classes) and extracts res/.
 * Then Debian's aapt makes R.java for the app and every library package, and the resource
 * package that Robolectric reads with the app's manifest.
 *
 * Arguments: project dir, folder of the AAR lists, R output dir, Robolectric config dir.
 */
public class PrepareAndroid {

    /**
     * aapt is given this fixed framework-res package with -I, so the platform's resources resolve
     * without an SDK.
     */
    private static final String FRAMEWORK_RES = "/usr/share/android-framework-res/framework-res.apk";
    /**
     * Takes the first package="..." attribute in the manifest text.
     */
    private static final Pattern PACKAGE = Pattern.compile("package=\"([^\"]+)\"");
    /**
     * Matches a self-closing <id name="x"/>, allowing whitespace before "/>".
     */
    private static final Pattern SHORT_ID = Pattern.compile("<id name=\"([^\"]+)\"\\s*/>");

    public static void main(String[] args) throws Exception {
        Path project = Path.of(args[0]);
        Path lists = Path.of(args[1]);
        Path gen = Path.of(args[2]);
        Path config = Path.of(args[3]);
        Path target = project.resolve("target");

        Set<String> mainAars = readList(lists.resolve("main.txt"));
        Set<String> testAars = readList(lists.resolve("test.txt"));
        // An AAR on both lists is handled once, as a main AAR, so its classes go to target/classes
        // and its res is used.
        testAars.removeAll(mainAars);

        List<String> resDirs = new ArrayList<>();
        Set<String> packages = new LinkedHashSet<>();
        for (String aar : mainAars) {
            unpack(new File(aar), target.resolve("classes"), target.resolve("aar-res"), resDirs, packages);
        }
        for (String aar : testAars) {
            // A null res root means test AARs add classes only; their resources never reach aapt
            // or R.
            unpack(new File(aar), target.resolve("test-classes"), null, resDirs, packages);
        }

        Files.createDirectories(gen);
        // -f overwrites, -m puts R.java under package folders in -J, and --auto-add-overlay lets
        // later -S folders add resources the app's res lacks. aapt takes the first match from left
        // to right, so the app's res comes first and wins.
        List<String> aapt = new ArrayList<>(Arrays.asList("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", project.resolve("src/main/AndroidManifest.xml").toString(),
                "-I", FRAMEWORK_RES, "-J", gen.toString(),
                "-F", target.resolve("resources.ap_").toString(),
                "-S", project.resolve("src/main/res").toString()));
        for (String dir : resDirs) {
            aapt.add("-S");
            aapt.add(dir);
        }
        aapt.add("--extra-packages");
        // Generates R classes for every library package, with the same ids as the app's R. Names
        // are joined with ':'.
        aapt.add(String.join(":", packages));
        // inheritIO sends aapt's output to the build log, and a non-zero exit stops the build.
        Process process = new ProcessBuilder(aapt).inheritIO().start();
        if (process.waitFor() != 0) {
            throw new IllegalStateException("aapt failed");
        }

        // Robolectric looks up com/android/tools/test_config.properties on the test class path to
        // find the manifest, resources and package.
        Path properties = config.resolve("com/android/tools/test_config.properties");
        Files.createDirectories(properties.getParent());
        Files.writeString(properties,
                "android_merged_manifest=" + project.resolve("src/main/AndroidManifest.xml") + "\n"
                        + "android_resource_apk=" + target.resolve("resources.ap_") + "\n"
                        + "android_custom_package=com.rennerex.chatlive\n");
    }

    private static Set<String> readList(Path file) throws IOException {
        Set<String> aars = new LinkedHashSet<>();
        // Each list is one line of paths split by the platform path separator. trim drops the
        // trailing newline, empty pieces are skipped, and the LinkedHashSet keeps order and drops
        // duplicates.
        for (String path : Files.readString(file).trim().split(File.pathSeparator)) {
            if (!path.isEmpty()) {
                aars.add(path);
            }
        }
        return aars;
    }

    private static void unpack(File aar, Path classes, Path resRoot, List<String> resDirs, Set<String> packages) throws IOException {
        // The file name without ".aar" names its resource folder, for example
        // target/aar-res/foo/res for foo.aar.
        String name = aar.getName().replaceAll("\\.aar$", "");
        Path res = resRoot == null ? null : resRoot.resolve(name).resolve("res");
        boolean hasRes = false;
        String manifest = "";
        try (ZipFile zip = new ZipFile(aar)) {
            for (ZipEntry entry : java.util.Collections.list(zip.entries())) {
                String entryName = entry.getName();
                if (entry.isDirectory()) {
                    continue;
                }
                // Only classes.jar and jars under libs/ are unpacked; other jars in the AAR are
                // ignored.
                if (entryName.equals("classes.jar") || (entryName.startsWith("libs/") && entryName.endsWith(".jar"))) {
                    try (InputStream in = zip.getInputStream(entry)) {
                        unpackJar(in.readAllBytes(), classes);
                    }
                } else if (entryName.equals("AndroidManifest.xml")) {
                    try (InputStream in = zip.getInputStream(entry)) {
                        manifest = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                    }
                } else if (res != null && entryName.startsWith("res/")) {
                    // substring(4) drops the leading "res/", so res/values/values.xml lands at
                    // <res>/values/values.xml.
                    Path out = res.resolve(entryName.substring(4));
                    Files.createDirectories(out.getParent());
                    try (InputStream in = zip.getInputStream(entry)) {
                        byte[] data = in.readAllBytes();
                        // "/values" also matches qualified folders such as values-v21. For
                        // example, <id name="foo"/> becomes <item type="id" name="foo"/>.
                        if (entryName.endsWith(".xml") && entryName.contains("/values")) {
                            // aapt 1 rejects the short id form that some AARs use
                            String text = new String(data, StandardCharsets.UTF_8);
                            data = SHORT_ID.matcher(text).replaceAll("<item type=\"id\" name=\"$1\"/>").getBytes(StandardCharsets.UTF_8);
                        }
                        Files.write(out, data);
                    }
                    hasRes = true;
                }
            }
        }
        Matcher matcher = PACKAGE.matcher(manifest);
        // An AAR joins aapt only if it had res entries and its manifest gave a package. hasRes is
        // set only when res is not null, so test AARs never join.
        if (hasRes && matcher.find()) {
            resDirs.add(res.toString());
            packages.add(matcher.group(1));
        }
    }

    /**
     * Entries are written by their path under the target folder. Files.write replaces an existing
     * file, so for a class found in two jars the one unpacked last is kept.
     */
    private static void unpackJar(byte[] jar, Path classes) throws IOException {
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(jar))) {
            for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                if (entry.isDirectory()) {
                    continue;
                }
                Path out = classes.resolve(entry.getName());
                Files.createDirectories(out.getParent());
                Files.write(out, in.readAllBytes());
            }
        }
    }
}
