/*
 * Command-line package manager that installs bzip2-compressed tar packages into the directory it
 * runs from, reports installed packages, and switches the active Subversion build. The constructor
 * loads installed package data from versions.db and files.db, then sends all further output to a
 * log file; execute picks an action from the first argument. An update verifies every archive by
 * decompressing, extracting to a temporary directory and checking pkg.properties, then stops
 * services, runs the pre-install scriptlet, copies files, runs post-install, cleans up and
 * restarts services. Link entries found during extraction are kept in the symlinks map and
 * consumed by installFiles, so verifyPackage must run first for each archive.
 */
package com.dalbetra.ubersvn.pkg;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream;
import org.apache.commons.io.FileUtils;

public class PackageTool {

    public static final String PKG_FORMAT_VERSION = "2";

    /**
     * Working directory at class load; every database, log, config and install target path is
     * resolved under it.
     */
    private static final String UBERSVN_ROOT = System.getProperty("user.dir");

    public static final String OS_ALL = "all";
    public static final String OS_WIN = "win";
    public static final String OS_LIN = "lin";
    public static final String OS_MAC = "mac";

    public static final String ARCH_ALL = "all";

    /**
     * Option keys are matched case-insensitively against the first command-line argument in
     * execute.
     */
    private final String SVNTOGGLE_KEY = "-svn";
    private final String VERSION_KEY = "-v";
    private final String UPDATE_KEY = "-u";
    private final String REMOVE_KEY = "-r";
    private final String QUERY_KEY = "-q";
    private final String QUERY_FILE_KEY = "-qf";
    private final String QUERY_LIST_KEY = "-ql";

    /**
     * Installed packages keyed by the name PkgInfo reports, filled by readInstalledVersions and
     * read by verifyPackage and executeQuery.
     */
    private Map<String, PkgInfo> installed = new HashMap<String, PkgInfo>();

    /**
     * Package name to "Success" or "Failed: ..." outcome, written to updated.db at the end of an
     * update run.
     */
    private Map<String, String> updated = new HashMap<String, String>();
    private Map<String, String> removed = new HashMap<String, String>();

    /**
     * Archive path to a map from tar entry name (such as "files/lib/x.so") to its link name.
     * Entries recorded here are not written to the temporary directory.
     */
    private Map<String, Map<String, String>> symlinks = new HashMap<String, Map<String, String>>();

    private ScriptExecutor scriptExecutor = new ScriptExecutor();

    /**
     * Hyphens between the time fields keep backup suffixes free of colons.
     */
    private static final String DATE_FORMAT = "dd-MMM-yyyy HH-mm-ss";

    /**
     * Installed data is read before the redirection, so a failure here still reaches the console.
     * Everything printed afterwards goes to the log file.
     */
    public PackageTool() throws UpdateException {
        readInstalledVersions();
        redirectStdStreams();
    }

    private void redirectStdStreams() {
        try {
            System.setOut(new PrintStream(new FileOutputStream(UBERSVN_ROOT + File.separator + "data/logs/PackageTool_out.log")));
            // Standard error shares the log stream, so stack traces land beside the progress
            // messages. If the log cannot be opened, both streams stay unchanged.
            System.setErr(System.out);
        }
        catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * versions.db holds one record per package, passed whole to PkgInfo. files.db rows give a
     * package name, then files, replaceable configs, kept configs, provides, requires and
     * obsoletes. Every name in files.db must already appear in versions.db, and each row needs at
     * least seven fields.
     */
    private void readInstalledVersions() throws UpdateException {

        String versionsPathStr = UBERSVN_ROOT + File.separator + "versions.db";
        String filesPathStr = UBERSVN_ROOT + File.separator + "files.db";

        File versionsFile = new File(versionsPathStr);
        File filesFile = new File(filesPathStr);

        PkgInfo pkg = null;

        try {

            CSVReader reader = new CSVReader(versionsFile);

            ArrayList<String> record = null;

            while ((record = reader.readRecord()) != null) {
                pkg = new PkgInfo(record);
                // A later versions.db record with the same name replaces the earlier one.
                installed.put(pkg.getName(), pkg);
            }

            reader.close();

            reader = new CSVReader(filesFile);

            while ((record = reader.readRecord()) != null) {

                pkg = installed.get(record.get(0));
                pkg.setFiles(record.get(1));
                pkg.setConfigReplace(record.get(2));
                pkg.setConfigNoReplace(record.get(3));
                pkg.setProvides(record.get(4));
                pkg.setRequires(record.get(5));
                pkg.setObsoletes(record.get(6));

            }

            reader.close();

        }
        catch (IOException e) {
            throw new UpdateException("Error reading installed versions: " + e.getMessage(), e);
        }

    }

    /**
     * Chosen by prefix of os.name; any other system gives "unknown", which verifyPackage then
     * accepts only for packages marked "unknown" or "all".
     */
    public static String getSysOS() {
        if (System.getProperty("os.name").startsWith("Windows")) {
            return OS_WIN;
        } else if (System.getProperty("os.name").startsWith("Linux")) {
            return OS_LIN;
        } else if (System.getProperty("os.name").startsWith("Mac")) {
            return OS_MAC;
        } else {
            return "unknown";
        }
    }

    /**
     * Windows always reports "32" and Mac "uni". On Linux only amd64 and x86_64 give "64", so for
     * example os.arch "aarch64" gives "32".
     */
    public static String getSysArch() {

        if (System.getProperty("os.name").startsWith("Windows")) {
            return "32";
        } else if (System.getProperty("os.name").startsWith("Mac")) {
            return "uni";
        } else if (System.getProperty("os.name").startsWith("Linux")) {
            if (System.getProperty("os.arch").equalsIgnoreCase("amd64") ||
                    System.getProperty("os.arch").equalsIgnoreCase("x86_64")) {
                return "64";
            } else {
                return "32";
            }
        } else {
            return "unknown";
        }

    }

    /**
     * Writes one key=value line per entry, in HashMap iteration order, and trims the trailing
     * separator. An empty map writes nothing and leaves any existing file untouched.
     */
    private void writeResults(Map<String, String> results, String fileName) {

        String resultsPath = UBERSVN_ROOT + File.separator + fileName;

        File resultsFile = new File(resultsPath);

        StringBuilder sb = new StringBuilder();

        for (String key : results.keySet()) {
            sb.append(key);
            sb.append("=");
            sb.append(results.get(key));
            sb.append(System.getProperty("line.separator"));
        }

        if (results.size() > 0) {
            try {
                FileUtils.touch(resultsFile);
                FileUtils.writeStringToFile(resultsFile, sb.toString().trim());
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

    private void writeUpdatedResults() {
        writeResults(updated, "updated.db");
    }

    private void writeRemovedResults() {
        writeResults(removed, "removed.db");
    }

    /**
     * Each service is stopped in its own try block so that an Apache failure does not prevent
     * stopping Tomcat.
     */
    private void stopServices() {

        try {
            System.out.println("Stopping Apache...");
            scriptExecutor.apache("stop");
        }
        catch (UpdateException e) {
            e.printStackTrace();
        }
        try {
            System.out.println("Stopping Tomcat...");
            scriptExecutor.tomcat("stop");
        }
        catch (UpdateException e) {
            e.printStackTrace();
        }

        System.out.println("Services stopped");

    }

    private void startServices() {

        try {
            System.out.println("Starting Apache...");
            scriptExecutor.apache("start");
        }
        catch (UpdateException e) {
            e.printStackTrace();
        }
        try {
            System.out.println("Starting Tomcat...");
            scriptExecutor.tomcat("start");
        }
        catch (UpdateException e) {
            e.printStackTrace();
        }

        System.out.println("Services started");

    }

    /**
     * The path must end in a four-character suffix such as ".bz2". For "/d/core.tar.bz2" the tar
     * goes to "/d/core.tar" and extraction to "/d/<millis>-core.tar.bz2". Any failed step throws
     * UpdateException; on success the properties gain the three paths used later by installFiles
     * and cleanUp.
     */
    private Properties verifyPackage(String bzFile) throws UpdateException {

        String tarFile = bzFile.substring(0, bzFile.length() - 4); // removes '.bz2' part

        File bzipped = new File(bzFile);

        if (!bzipped.exists() || !bzipped.canRead()) {
            throw new UpdateException("Package could not be accessed at location: " + bzipped.getAbsolutePath());
        }

        // The millisecond prefix keeps repeated runs on the same archive from sharing a directory.
        String tmpDirPath = bzipped.getParent() + File.separator + System.currentTimeMillis() + "-" + new File(bzFile).getName();

        try {
            FileUtils.forceMkdir(new File(tmpDirPath));
        }
        catch (IOException e) {
            throw new UpdateException("Error creating temporary directory: " + e.getMessage(), e);
        }

        try {

            BufferedInputStream bis = new BufferedInputStream(new FileInputStream(bzFile));

            FileOutputStream unc = new FileOutputStream(tarFile);

            BZip2CompressorInputStream bzi = new BZip2CompressorInputStream(bis);

            final byte[] buffer = new byte[1024];
            int n = 0;

            while (-1 != (n = bzi.read(buffer))) {
                unc.write(buffer, 0, n);
            }

            unc.close();

            bzi.close();

        }
        catch (IOException e) {
            throw new UpdateException("Error de-compressing archive: " + e.getMessage(), e);
        }

        try {

            TarArchiveInputStream tarIn = new TarArchiveInputStream(new FileInputStream(tarFile));

            TarArchiveEntry entry = null;
            while ((entry = tarIn.getNextTarEntry()) != null) {

                String targetFile = tmpDirPath + File.separator + entry.getName();

                // Rejects entry names whose normalized path leaves the temporary directory, such
                // as "../x"; the IOException becomes an UpdateException below.
                if (!new File(targetFile).toPath().normalize().startsWith(new File(tmpDirPath).toPath().normalize())) {
                    throw new IOException("Entry lies outside the package: " + entry.getName());
                }

                if (entry.isDirectory()) {
                    FileUtils.forceMkdir(new File(targetFile));
                } else if (entry.getLinkName() != null && !entry.getLinkName().equals("")) {
                    Map<String, String> bzFileMap = symlinks.get(bzFile);
                    if (bzFileMap == null) {
                        bzFileMap = new HashMap<String, String>();
                        symlinks.put(bzFile, bzFileMap);
                    }
                    bzFileMap.put(entry.getName(), entry.getLinkName());
                } else {

                    // FileOutputStream does not create parent directories, so an entry's directory
                    // must appear earlier in the archive.
                    FileOutputStream out = new FileOutputStream(targetFile);
                    final byte[] buffer = new byte[1024];
                    int n = 0;
                    while (-1 != (n = tarIn.read(buffer, 0, buffer.length))) {
                        out.write(buffer, 0, n);
                    }

                    out.close();

                    // Carry the owner's execute and write bits over from the tar entry
                    if ((entry.getMode() & 0100) == 64) {
                        new File(targetFile).setExecutable(true, true);
                    }
                    if ((entry.getMode() & 0200) == 128) {
                        new File(targetFile).setWritable(true, true);
                    }

                }

            }

            tarIn.close();

        }
        catch (IOException e) {
            throw new UpdateException("Error extracting archive: " + e.getMessage(), e);
        }

        Properties pkgProps = new Properties();

        try {
            // pkg.properties must sit at the archive root.
            FileInputStream fis = new FileInputStream(tmpDirPath + File.separator + "pkg.properties");
            pkgProps.load(fis);
            fis.close();
        }
        catch (IOException e) {
            throw new UpdateException("Error reading package properties: " + e.getMessage(), e);
        }

        // Only packages declaring format "2" are accepted; a missing property fails the check.
        if (!PKG_FORMAT_VERSION.equalsIgnoreCase(pkgProps.getProperty("format"))) {
            throw new UpdateException("Invalid package format version for " + bzFile);
        }

        // The package os must equal the detected OS or "all", ignoring case. On Linux, "lin" or
        // "all" passes and "win" fails.
        if (!getSysOS().equalsIgnoreCase(pkgProps.getProperty("os")) &&
                !OS_ALL.equalsIgnoreCase(pkgProps.getProperty("os"))) {
            throw new UpdateException("Package operating system does not match for " + bzFile);
        }

        if (!getSysArch().equalsIgnoreCase(pkgProps.getProperty("arch")) &&
                !ARCH_ALL.equalsIgnoreCase(pkgProps.getProperty("arch"))) {
            throw new UpdateException("Package architecture does not match for " + bzFile);
        }

        // Check if installed version is newer, or same. If so, don't install and
        // let caller handle it
        for (PkgInfo pkgObj : installed.values()) {
            if (pkgObj.getName().equalsIgnoreCase(pkgProps.getProperty("name"))) {
                if (pkgObj.versionCompare(pkgProps.getProperty("version"), pkgProps.getProperty("release")) >= 0) {
                    throw new UpdateException("Package is already up to date or newer for " + bzFile);
                }
            }
        }

        // Add some more properties so we don't lose them
        pkgProps.setProperty("bz.file", bzFile);
        pkgProps.setProperty("tar.file", tarFile);
        pkgProps.setProperty("exploded.dir", tmpDirPath);

        return pkgProps;

    }

    /**
     * Each list is comma-separated paths relative to "files/" in the extracted tree, installed at
     * the same relative path under the root; for example "bin/svn" copies <tmp>/files/bin/svn to
     * <root>/bin/svn. All three properties must be present. Per-file failures are printed and
     * skipped, so one bad file does not stop the rest.
     */
    private void installFiles(String pkgName, Properties pkgProps) {

        System.out.println("Installing " + pkgName);

        String tmpDirPath = pkgProps.getProperty("exploded.dir");

        // Splitting an empty list yields one empty string, which each loop skips.
        String[] pkgFiles = pkgProps.getProperty("files").trim().split(",");
        String[] configReplace = pkgProps.getProperty("files.configreplace").trim().split(",");
        String[] configNoReplace = pkgProps.getProperty("files.confignoreplace").trim().split(",");

        Map<String, String> bzFileMap = symlinks.get(pkgProps.get("bz.file"));

        // Regular files are copied first; link entries are skipped here and created in the next
        // loop, after every copy has finished.
        for (String pkgFile : pkgFiles) {

            if (pkgFile.equals("")) {
                continue;
            }

            File sourceFile = new File(tmpDirPath + File.separator + "files" + File.separator + pkgFile);
            File targetFile = new File(UBERSVN_ROOT + File.separator + pkgFile);

            // The lookup key is "files" plus the separator plus the listed path, mirroring the tar
            // entry name recorded during extraction.
            if (bzFileMap != null && bzFileMap.containsKey("files" + File.separator + pkgFile)) {
                continue;
            }

            try {
                System.out.println("  Installing file: " + pkgFile);
                // A read-only existing target is made writable for its owner so the copy can
                // overwrite it.
                if (targetFile.exists() && !targetFile.canWrite()) {
                    targetFile.setWritable(true, true);
                }
                FileUtils.copyFile(sourceFile, targetFile);
            }
            catch (IOException e) {
                System.out.println("    Failed to copy file: " + pkgFile);
                e.printStackTrace();
            }

        }

        for (String pkgFile : pkgFiles) {

            if (pkgFile.equals("")) {
                continue;
            }

            File targetFile = new File(UBERSVN_ROOT + File.separator + pkgFile);

            if (bzFileMap == null || !bzFileMap.containsKey("files" + File.separator + pkgFile)) {
                continue;
            }

            try {
                System.out.println("  Installing symlink: " + pkgFile);
                // The link name from the archive is resolved against the installed file's parent
                // directory. For example, "lib/libx.so" linked to "libx.so.1" points at
                // <root>/lib/libx.so.1.
                scriptExecutor.symlink(targetFile.getParent() + File.separator + bzFileMap.get("files" + File.separator + pkgFile), targetFile.getAbsolutePath());
            }
            catch (UpdateException e) {
                System.out.println("    Failed to make symlink: " + pkgFile);
                e.printStackTrace();
            }

        }

        // Replaceable config files overwrite the existing copy only after it is backed up with a
        // ".save-" suffix built from DATE_FORMAT. Two backups taken in the same second share a
        // name.
        for (String configFile : configReplace) {

            if (configFile.equals("")) {
                continue;
            }

            File sourceFile = new File(tmpDirPath + File.separator + "files" + File.separator + configFile);
            File targetFile = new File(UBERSVN_ROOT + File.separator + configFile);

            File backupFile = new File(UBERSVN_ROOT + File.separator + configFile + ".save-" + new SimpleDateFormat(DATE_FORMAT).format(new Date(System.currentTimeMillis())));

            try {
                System.out.println("  Installing config file: " + configFile);
                if (targetFile.exists()) {
                    FileUtils.copyFile(targetFile, backupFile);
                }
                if (targetFile.exists() && !targetFile.canWrite()) {
                    targetFile.setWritable(true, true);
                }
                FileUtils.copyFile(sourceFile, targetFile);
            }
            catch (IOException e) {
                System.out.println("    Failed to copy config file: " + configFile);
                e.printStackTrace();
            }

        }

        // Kept config files are never overwritten. If one exists, the packaged version lands
        // beside it with a ".new-" timestamp suffix; otherwise it is installed directly.
        for (String configFile : configNoReplace) {

            if (configFile.equals("")) {
                continue;
            }

            File sourceFile = new File(tmpDirPath + File.separator + "files" + File.separator + configFile);
            File targetFile = new File(UBERSVN_ROOT + File.separator + configFile);

            File newFile = new File(UBERSVN_ROOT + File.separator + configFile + ".new-" + new SimpleDateFormat(DATE_FORMAT).format(new Date(System.currentTimeMillis())));

            try {
                System.out.println("  Installing user config file: " + configFile);
                if (targetFile.exists()) {
                    FileUtils.copyFile(sourceFile, newFile);
                } else {
                    FileUtils.copyFile(sourceFile, targetFile);
                }
            }
            catch (IOException e) {
                System.out.println("    Failed to copy user config file: " + configFile);
                e.printStackTrace();
            }

        }

        System.out.println("Finished installing " + pkgName);

    }

    /**
     * Removes the extraction directory, the archive and the decompressed tar, each in its own try
     * block so that one failure does not skip the others.
     */
    private void cleanUp(String pkgName, Properties pkgProps) {

        System.out.println("Cleaning up " + pkgName);

        try {
            FileUtils.forceDelete(new File(pkgProps.getProperty("exploded.dir")));
        }
        catch (IOException e) {
            System.out.println("  Cannot remove temporary directory: " + e.getMessage());
        }

        try {
            FileUtils.forceDelete(new File(pkgProps.getProperty("bz.file")));
        }
        catch (IOException e) {
            System.out.println("  Cannot remove downloaded package files: " + e.getMessage());
        }

        try {
            FileUtils.forceDelete(new File(pkgProps.getProperty("tar.file")));
        }
        catch (IOException e) {
            System.out.println("  Cannot remove downloaded package files: " + e.getMessage());
        }

        System.out.println("Finished cleaning up " + pkgName);

    }

    private void executeVersion() {
        System.out.println("Package Format Version: " + PKG_FORMAT_VERSION);
    }

    /**
     * Archives failing verification are reported and dropped and do not appear in updated.db.
     * Verified packages are keyed by name, so a second archive with the same name replaces the
     * first. Services are stopped only when at least one package is valid, and packages install in
     * HashMap order rather than argument order.
     */
    private void executeUpdate(ArrayList<String> packages) {

        System.out.println("Verifying packages to be updated/installed:");

        Map<String, Properties> validPkgs = new HashMap<String, Properties>();

        for (String pkg : packages) {
            Properties pkgProps;
            try {
                pkgProps = verifyPackage(pkg);
                System.out.println("   " + pkgProps.getProperty("name") + "-" +
                        pkgProps.getProperty("version") + "-" +
                        pkgProps.getProperty("release"));
                validPkgs.put(pkgProps.getProperty("name"), pkgProps);
            }
            catch (UpdateException e) {
                System.out.println("Failed: " + e.getMessage());
            }
        }

        if (validPkgs.size() > 0) {

            stopServices();

            Properties pkgProps = null;

            for (String pkg : validPkgs.keySet()) {

                pkgProps = validPkgs.get(pkg);

                try {
                    scriptExecutor.scriptlet("pre-install", pkgProps.getProperty("exploded.dir"));
                }
                catch (UpdateException e) {
                    e.printStackTrace();
                }
                try {
                    installFiles(pkg, pkgProps);
                    // installFiles handles per-file errors itself, so "Success" means the method
                    // ran to the end, not that every file was copied.
                    updated.put(pkg, "Success");
                }
                catch (Exception e) {
                    updated.put(pkg, "Failed: " + e.getMessage());
                }
                try {
                    scriptExecutor.scriptlet("post-install", pkgProps.getProperty("exploded.dir"));
                }
                catch (UpdateException e) {
                    e.printStackTrace();
                }
                try {
                    cleanUp(pkg, pkgProps);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }

            }

            startServices();

        }

        writeUpdatedResults();

    }

    /**
     * Prints a usage error and nothing else, so the removed map stays empty.
     */
    private void executeRemove(ArrayList<String> packages) {

        usageInfo("Option not implemented.");

    }

    /**
     * Lookup is exact-case on the installed map, unlike the case-insensitive name match in
     * verifyPackage; output is name-os-arch-version-release.
     */
    private void executeQuery(ArrayList<String> packages) {

        for (String pkgName : packages) {
            PkgInfo pkgInfo = installed.get(pkgName);
            if (pkgInfo != null) {
                System.out.println(pkgInfo.getName() + "-" +
                        pkgInfo.getOs() + "-" +
                        pkgInfo.getArch() + "-" +
                        pkgInfo.getVersion() + "-" +
                        pkgInfo.getRelease());
            } else {
                System.out.println("Package \"" + pkgName + "\" is not installed");
            }
        }

    }

    /**
     * Lists entries of <root>/data whose names start with "svn", stripping the prefix; for example
     * "svn1.7" gives "1.7". The data directory must exist.
     */
    private String[] getAvailableSvnVersions() {

        String[] dirs = new File(UBERSVN_ROOT + File.separator + "data").list();

        ArrayList<String> availVersions = new ArrayList<String>();

        for (String dir : dirs) {
            if (dir.startsWith("svn")) {
                availVersions.add(dir.substring(3)); // removes 'svn' prefix
            }
        }

        if (availVersions.size() > 0) {
            return availVersions.toArray(new String[] {});
        } else {
            return new String[] {};
        }

    }

    /**
     * Reads the current version from conf/ubersvn.properties and requires the requested version to
     * match an available one, ignoring case. The chosen data/svn<version> tree is then copied over
     * the root, overwriting matching files. Services are restarted whether or not the copy
     * succeeds.
     */
    private void executeSvnToggle(String version) {

        System.out.println("Attempting to switch the running Subversion to version " + version);

        String currentVersion = "";

        try {
            Properties props = new Properties();
            props.load(new FileInputStream(new File(UBERSVN_ROOT + File.separator + "conf" + File.separator + "ubersvn.properties")));
            currentVersion = props.getProperty("svn_version");
        } catch (IOException e) {
            showSvnToggleResult("", "Unable to detect current Subversion version: " + e.getMessage());
            return;
        }

        System.out.println("Currently running on version " + currentVersion);

        String[] availableVersions = getAvailableSvnVersions();
        boolean foundVersion = false;

        if (availableVersions.length > 0) {
            System.out.println("Available versions are:");
            for (String avail : availableVersions) {
                System.out.println("   " + avail);
                if (avail.equalsIgnoreCase(version)) {
                    foundVersion = true;
                }
            }
        }

        if (!foundVersion) {
            showSvnToggleResult(currentVersion, "Version " + version + " is not available");
            return;
        }

        stopServices();

        try {
            FileUtils.copyDirectory(new File(UBERSVN_ROOT + File.separator + "data" + File.separator + "svn" + version), new File(UBERSVN_ROOT));
            showSvnToggleResult(version, null);
        } catch (IOException e) {
            showSvnToggleResult(currentVersion, "Unable to switch Subversion version to " + version + ": " + e.getMessage());
        }

        startServices();

    }

    /**
     * Records the outcome in conf/pkgtool.properties: subversionVersion holds the new version on
     * success or the current one on failure, and error is empty on success.
     */
    private void showSvnToggleResult(String version, String error) {

        Properties p = new Properties();

        if (error != null) {
            System.out.println(error);
        }

        try {
            p.setProperty("subversionVersion", version);
            p.setProperty("error", (error == null ? "" : error));
            p.store(new FileOutputStream(new File(UBERSVN_ROOT + File.separator + "conf" + File.separator + "pkgtool.properties")), "Switcheroo!");
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * The first argument selects the action, ignoring case. For -u, -r and -q every further
     * argument is a package, while -svn uses only the second argument. Any other option, including
     * -qf and -ql, gets a usage error.
     */
    private void execute(String[] args) {

        if (args != null && args.length >= 1) {

            String opt = args[0];

            if (opt.equalsIgnoreCase(VERSION_KEY)) {

                executeVersion();

            } else if (opt.equalsIgnoreCase(REMOVE_KEY)) {

                if (args.length > 1) {

                    ArrayList<String> packages = new ArrayList<String>();

                    for (int i = 1; i < args.length; i++) {
                        packages.add(args[i]);
                    }

                    executeRemove(packages);

                } else {
                    usageInfo("No packages specified for removal.");
                }

            } else if (opt.equalsIgnoreCase(UPDATE_KEY)) {

                if (args.length > 1) {

                    ArrayList<String> packages = new ArrayList<String>();

                    for (int i = 1; i < args.length; i++) {
                        packages.add(args[i]);
                    }

                    executeUpdate(packages);

                } else {
                    usageInfo("No packages specified for update/install.");
                }

            } else if (opt.equalsIgnoreCase(QUERY_KEY)) {

                if (args.length > 1) {

                    ArrayList<String> packages = new ArrayList<String>();

                    for (int i = 1; i < args.length; i++) {
                        packages.add(args[i]);
                    }

                    executeQuery(packages);

                } else {
                    usageInfo("No package names specified for query.");
                }

            } else if (opt.equalsIgnoreCase(SVNTOGGLE_KEY)) {

                if (args.length > 1) {
                    executeSvnToggle(args[1]);
                } else {
                    usageInfo("No Subversion version specified.");
                }

            } else {

                usageInfo("Invalid argument '" + opt + "' found.");
            }

        } else {
            usageInfo("Expected arguments not found.");
        }

    }

    private void usageInfo() {

        System.out.println("PackageTool Usage:");
        System.out.println("");
        System.out.println("Update/Install Packages:");
        System.out.println("$  java -jar pkgtool.jar -u <pkg-1> <pkg-2> ... <pkg-n>");
        System.out.println("");
        System.out.println("Remove Packages:");
        System.out.println("$  java -jar pkgtool.jar -r <pkg-1> <pkg-2> ... <pkg-n>");
        System.out.println("");
        System.out.println("Query Package Versions:");
        System.out.println("$  java -jar pkgtool.jar -q <pkg-1> <pkg-2> ... <pkg-n>");
        System.out.println("");
        System.out.println("Switch Subversion Versions:");
        System.out.println("$  java -jar pkgtool.jar -svn [1.6|1.7]");

        System.out.println("");

    }

    private void usageInfo(String message) {
        System.out.println("Usage Error: " + message);
        System.out.println("");
        usageInfo();
    }

    /**
     * An UpdateException from loading installed data is thrown before output is redirected, so it
     * appears on the console.
     */
    public static void main(String[] args) throws UpdateException {

        PackageTool pkg = new PackageTool();

        pkg.execute(args);

    }

}
