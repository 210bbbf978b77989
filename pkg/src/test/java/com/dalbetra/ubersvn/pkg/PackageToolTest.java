package com.dalbetra.ubersvn.pkg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorOutputStream;
import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the package tool as its users do: a separate process started in an
 * install root that holds versions.db and files.db, reading what it printed
 * from data/logs/PackageTool_out.log.
 */
public class PackageToolTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File root;

    @Before
    public void makeInstallRoot() throws IOException {
        root = tmp.newFolder("ubersvn");
        write("versions.db", "svnserver,Apache Subversion,server,1.6.17,2,all,all\n");
        write("files.db", "svnserver,bin/svn,conf/svn.conf,,,,\n");
        FileUtils.forceMkdir(new File(root, "data/logs"));
        // the control scripts record what they were asked to do
        for (String script : new String[] {"httpdserverctl", "ubersvncontrol"}) {
            write("bin/" + script, "#!/bin/sh\necho \"" + script + " $1\" >> services.log\n");
            new File(root, "bin/" + script).setExecutable(true);
        }
    }

    @Test
    public void printsPackageFormatVersion() throws Exception {
        assertTrue(run("-v").contains("Package Format Version: 2"));
    }

    @Test
    public void installsNewerPackageBetweenServiceStopAndStart() throws Exception {
        write("conf/svn.conf", "old settings");
        write("conf/user.conf", "user settings");
        File pkg = makePackage("svnserver", "1.7.2", "1", "all", "all", "2");

        run("-u", pkg.getAbsolutePath());

        assertEquals("svn 1.7.2", read("bin/svn"));
        assertEquals("new settings", read("conf/svn.conf"));
        assertEquals("old settings", read(only("conf", "svn.conf.save-")));
        assertFalse("names Windows can hold", only("conf", "svn.conf.save-").contains(":"));
        assertEquals("user settings", read("conf/user.conf"));
        assertEquals("new user settings", read(only("conf", "user.conf.new-")));
        assertEquals("fresh", read("conf/fresh.conf"));
        assertEquals("pre\npost", read("scriptlets.log"));
        assertEquals("httpdserverctl stop\nubersvncontrol stop\nhttpdserverctl start\nubersvncontrol start",
                read("services.log"));
        assertEquals("svnserver=Success", read("updated.db"));
        assertFalse("archive is cleaned up", pkg.exists());
        assertFalse(new File(pkg.getPath().replace(".bz2", "")).exists());
    }

    @Test
    public void rejectsPackagesOfWrongFormatSystemOrVersion() throws Exception {
        String[] args = {
            "-u",
            makePackage("badformat", "1.0", "1", "all", "all", "1").getAbsolutePath(),
            makePackage("bados", "1.0", "1", "zz", "all", "2").getAbsolutePath(),
            makePackage("badarch", "1.0", "1", "all", "zz", "2").getAbsolutePath(),
            makePackage("svnserver", "1.6.17", "2", "all", "all", "2").getAbsolutePath(),
            makePackage("svnserver", "1.6.9", "5", "all", "all", "2").getAbsolutePath(),
        };

        String out = run(args);

        assertTrue(out.contains("Failed: Invalid package format version"));
        assertTrue(out.contains("Failed: Package operating system does not match"));
        assertTrue(out.contains("Failed: Package architecture does not match"));
        assertEquals(2, out.split("Failed: Package is already up to date or newer").length - 1);
        assertFalse(new File(root, "bin/svn").exists());
        assertFalse("services untouched", new File(root, "services.log").exists());
        assertFalse(new File(root, "updated.db").exists());
    }

    @Test
    public void refusesPackageWithEntryOutsideItsFolder() throws Exception {
        File pkg = makePackage("svnserver", "1.7.2", "1", "all", "all", "2", "../stray.conf");

        assertTrue(run("-u", pkg.getAbsolutePath()).contains("Failed: Error extracting archive"));
        assertFalse(new File(pkg.getParentFile(), "stray.conf").exists());
        assertFalse(new File(root, "bin/svn").exists());
    }

    @Test
    public void comparesDottedVersionsThenRelease() {
        PkgInfo installed = new PkgInfo(new ArrayList<String>(
                Arrays.asList("svnserver", "", "", "1.6.17", "2", "all", "all")));

        assertTrue(installed.versionCompare("1.6.9", "9") > 0);
        assertTrue(installed.versionCompare("1.10", "1") < 0);
        assertTrue(installed.versionCompare("1.6", "9") > 0);
        assertTrue(installed.versionCompare("1.6.17.1", "1") < 0);
        assertTrue(installed.versionCompare("1.6.17", "3") < 0);
        assertEquals(0, installed.versionCompare("1.6.17", "2"));
        PkgInfo beta = new PkgInfo(new ArrayList<String>(
                Arrays.asList("x", "", "", "1.beta", "1", "all", "all")));
        assertTrue(beta.versionCompare("1.ALPHA", "1") > 0);
    }

    @Test
    public void queriesInstalledVersions() throws Exception {
        String out = run("-q", "svnserver", "jenkins");

        assertTrue(out.contains("svnserver-all-all-1.6.17-2"));
        assertTrue(out.contains("Package \"jenkins\" is not installed"));
    }

    @Test
    public void switchesSubversionVersion() throws Exception {
        write("conf/ubersvn.properties", "svn_version=1.6\n");
        write("data/svn1.7/bin/svn", "svn 1.7");

        run("-svn", "1.7");

        assertEquals("svn 1.7", read("bin/svn"));
        Properties result = loadProperties("conf/pkgtool.properties");
        assertEquals("1.7", result.getProperty("subversionVersion"));
        assertEquals("", result.getProperty("error"));
        assertTrue(read("services.log").endsWith("httpdserverctl start\nubersvncontrol start"));

        run("-svn", "1.9");

        result = loadProperties("conf/pkgtool.properties");
        assertEquals("1.6", result.getProperty("subversionVersion"));
        assertEquals("Version 1.9 is not available", result.getProperty("error"));
    }

    @Test
    public void reportsUsageErrors() throws Exception {
        assertTrue(run().contains("Usage Error: Expected arguments not found."));
        assertTrue(run("-x").contains("Usage Error: Invalid argument '-x' found."));
        assertTrue(run("-r", "svnserver").contains("Usage Error: Option not implemented."));
        assertTrue(run("-u").contains("Usage Error: No packages specified for update/install."));
        assertTrue(run("-q").contains("Usage Error: No package names specified for query."));
        String out = run("-svn");
        assertTrue(out.contains("Usage Error: No Subversion version specified."));
        assertTrue(out.contains("$  java -jar pkgtool.jar -u <pkg-1> <pkg-2> ... <pkg-n>"));
    }

    // ---------------------------------------------------------------------

    private String run(String... args) throws Exception {
        List<String> cmd = new ArrayList<String>(Arrays.asList(
                System.getProperty("java.home") + "/bin/java",
                "-cp", System.getProperty("java.class.path"), PackageTool.class.getName()));
        cmd.addAll(Arrays.asList(args));
        File log = new File(root, "data/logs/PackageTool_out.log");
        log.delete();
        Process p = new ProcessBuilder(cmd).directory(root).inheritIO().start();
        assertEquals(0, p.waitFor());
        return FileUtils.readFileToString(log, StandardCharsets.UTF_8);
    }

    /** Builds name.tar.bz2 the way packages are laid out: pkg.properties, files/ and scripts/, then any extra entries. */
    private File makePackage(String name, String version, String release, String os, String arch,
            String format, String... extra) throws IOException {
        File pkg = new File(tmp.newFolder(), name + "-" + version + ".tar.bz2");
        String props = "name=" + name + "\nversion=" + version + "\nrelease=" + release + "\nos=" + os
                + "\narch=" + arch + "\nformat=" + format + "\nfiles=bin/svn\n"
                + "files.configreplace=conf/svn.conf\nfiles.confignoreplace=conf/user.conf,conf/fresh.conf\n";
        try (TarArchiveOutputStream tar = new TarArchiveOutputStream(
                new BZip2CompressorOutputStream(new FileOutputStream(pkg)))) {
            for (String dir : new String[] {"files/", "files/bin/", "files/conf/", "scripts/"}) {
                tar.putArchiveEntry(new TarArchiveEntry(dir));
                tar.closeArchiveEntry();
            }
            add(tar, "pkg.properties", props, 0644);
            add(tar, "files/bin/svn", "svn " + version, 0755);
            add(tar, "files/conf/svn.conf", "new settings", 0644);
            add(tar, "files/conf/user.conf", "new user settings", 0644);
            add(tar, "files/conf/fresh.conf", "fresh", 0644);
            add(tar, "scripts/pre-install.sh", "#!/bin/sh\necho pre >> scriptlets.log\n", 0755);
            add(tar, "scripts/post-install.sh", "#!/bin/sh\necho post >> scriptlets.log\n", 0755);
            for (String entry : extra) {
                add(tar, entry, "extra", 0644);
            }
        }
        return pkg;
    }

    private static void add(TarArchiveOutputStream tar, String name, String text, int mode) throws IOException {
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        TarArchiveEntry entry = new TarArchiveEntry(name);
        entry.setSize(data.length);
        entry.setMode(mode);
        tar.putArchiveEntry(entry);
        tar.write(data);
        tar.closeArchiveEntry();
    }

    private void write(String path, String text) throws IOException {
        FileUtils.writeStringToFile(new File(root, path), text, StandardCharsets.UTF_8);
    }

    private String read(String path) throws IOException {
        return FileUtils.readFileToString(new File(root, path), StandardCharsets.UTF_8).trim();
    }

    private String only(String dir, String prefix) {
        String[] names = new File(root, dir).list((d, n) -> n.startsWith(prefix));
        assertEquals(1, names.length);
        return dir + "/" + names[0];
    }

    private Properties loadProperties(String path) throws IOException {
        Properties p = new Properties();
        try (java.io.FileInputStream in = new java.io.FileInputStream(new File(root, path))) {
            p.load(in);
        }
        return p;
    }
}
