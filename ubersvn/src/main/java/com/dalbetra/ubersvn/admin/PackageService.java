package com.dalbetra.ubersvn.admin;

import com.dalbetra.ubersvn.admin.exceptions.RepositoryInitException;
import com.dalbetra.ubersvn.common.AccessChecker;
import com.dalbetra.ubersvn.common.ServiceException;
import com.dalbetra.ubersvn.constants.Constants;
import com.dalbetra.ubersvn.dao.ComponentInstallHistoryDAO;
import com.dalbetra.ubersvn.dao.PackageDAO;
import com.dalbetra.ubersvn.dao.UserDAO;
import com.dalbetra.ubersvn.entities.PackageEntity;
import com.dalbetra.ubersvn.persistence.BaseDAO;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.persistence.EntityManager;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

/**
 * Updates of the server's components. The installed components are the package tool's
 * {@code <home>/versions.db} (CSV: name, description, category, version, release, os, arch). The update
 * server (the dev_update_server setting, else "Update Server URL") lists the packages it has at
 * {@code packages.db} (lines name,version,release) and serves each as
 * {@code packages/<name>-<version>-<release>.tar.bz2}. An update newer than the installed component is
 * stored in the database, downloaded to {@code <home>/downloads}, and installed by running the package
 * tool, {@code java -jar <home>/bin/pkgtool.jar -u <packages>}, in the home; the tool stops and starts
 * the services and writes its results to {@code <home>/updated.db}, which {@link #finishInstall()} reads.
 */
public class PackageService {

    private static final Logger logger = Logger.getLogger(PackageService.class.getPackage().getName());

    /** Status of a component with no newer version on the update server. */
    public static final String UP_TO_DATE = "Up to date";
    /** Status of an update offered by the update server. */
    public static final String AVAILABLE = "Available";
    /** Status of an update in the downloads folder. */
    public static final String DOWNLOADED = "Downloaded";
    /** Status of an update handed to the package tool. */
    public static final String INSTALLING = "Installing";

    private static final int TIMEOUT_MILLIS = 30000;

    // ------------------------------------------------------------------ listing

    /**
     * @return every installed component with its installed version and, when there is an update, the version
     *         offered and where its update stands
     */
    public static List<PackageDAO> getPackages() {
        Map<String, PackageEntity> updates = new HashMap<String, PackageEntity>();
        EntityManager em = BaseDAO.getInstance().getEntityManager();
        try {
            for (PackageEntity entity : em.createQuery("select p from PackageEntity p", PackageEntity.class)
                    .getResultList()) {
                updates.put(entity.getName(), entity);
            }
        } finally {
            em.close();
        }
        List<PackageDAO> packages = new ArrayList<PackageDAO>();
        for (List<String> record : readVersions()) {
            PackageDAO pkg = installed(record);
            PackageEntity update = updates.get(pkg.getName());
            if (update != null) {
                pkg.setAvailableVersion(update.getAvailableVersion());
                pkg.setStatus(update.getStatus());
            }
            packages.add(pkg);
        }
        return packages;
    }

    /**
     * @return the components whose update is yet to be downloaded
     */
    public static List<PackageDAO> getDownloadablePackages() {
        return withStatus(AVAILABLE);
    }

    /**
     * @return the components whose update is downloaded and not yet installed
     */
    public static List<PackageDAO> getInstallablePackages() {
        return withStatus(DOWNLOADED);
    }

    /**
     * @return the components whose update the package tool is installing
     */
    public static List<PackageDAO> getInstallingPackages() {
        return withStatus(INSTALLING);
    }

    // ------------------------------------------------------------------ checking

    /**
     * Asks the update server for packages newer than the installed components.
     *
     * @return the updates by component name: the newest version offered for each, status Available
     * @throws ServiceException if there is no acting user
     * @throws RepositoryInitException if the update server is not available
     */
    public static Map<String, PackageDAO> fetchUpdateDiff(UserDAO user)
            throws ServiceException, RepositoryInitException {
        if (user == null) {
            throw new ServiceException();
        }
        UUID auditId = AccessChecker.begin(user, "fetchUpdateDiff", getUpdateServerUrl());
        String list;
        try {
            list = new String(fetch("packages.db"), StandardCharsets.UTF_8);
        } catch (IOException e) {
            AccessChecker.finish(auditId, false, e.getMessage());
            throw new RepositoryInitException("The update server is not available: " + e.getMessage(), e);
        }
        Map<String, List<String>> installed = new HashMap<String, List<String>>();
        for (List<String> record : readVersions()) {
            installed.put(record.get(0), record);
        }
        Map<String, PackageDAO> diff = new LinkedHashMap<String, PackageDAO>();
        Map<String, String[]> newest = new HashMap<String, String[]>();
        for (String line : list.split("\r?\n")) {
            String[] offer = line.trim().split(",");
            List<String> record = installed.get(offer[0]);
            if (offer.length < 3 || record == null
                    || compareVersions(offer[1], offer[2], record.get(3), record.get(4)) <= 0) {
                continue;
            }
            String[] known = newest.get(offer[0]);
            if (known == null || compareVersions(offer[1], offer[2], known[1], known[2]) > 0) {
                newest.put(offer[0], offer);
                PackageDAO pkg = installed(record);
                pkg.setAvailableVersion(offer[1] + "-" + offer[2]);
                pkg.setStatus(AVAILABLE);
                diff.put(offer[0], pkg);
            }
        }
        AccessChecker.finish(auditId, true, null);
        return diff;
    }

    /**
     * Stores the updates found: a new or newer one becomes Available, one being installed is kept, and
     * stored updates that the server no longer offers are dropped.
     *
     * @param diff what {@link #fetchUpdateDiff(UserDAO)} returned
     * @throws ServiceException if there is no acting user
     */
    @SuppressWarnings("rawtypes")
    public static void storeUpdateDiff(UserDAO user, Map diff) throws ServiceException {
        if (user == null) {
            throw new ServiceException();
        }
        UUID auditId = AccessChecker.begin(user, "storeUpdateDiff", diff.keySet());
        EntityManager em = BaseDAO.getInstance().getEntityManager();
        try {
            em.getTransaction().begin();
            for (PackageEntity entity : em.createQuery("select p from PackageEntity p", PackageEntity.class)
                    .getResultList()) {
                // a downloaded package (an app's payload too) waits for its install
                if (!INSTALLING.equals(entity.getStatus()) && !DOWNLOADED.equals(entity.getStatus())
                        && !diff.containsKey(entity.getName())) {
                    em.remove(entity);
                }
            }
            for (Object value : diff.values()) {
                PackageDAO pkg = (PackageDAO) value;
                PackageEntity entity = em.find(PackageEntity.class, pkg.getName());
                if (entity == null) {
                    entity = new PackageEntity();
                    entity.setName(pkg.getName());
                    entity.setAvailableVersion(pkg.getAvailableVersion());
                    entity.setStatus(AVAILABLE);
                    em.persist(entity);
                } else if (!INSTALLING.equals(entity.getStatus())
                        && !entity.getAvailableVersion().equals(pkg.getAvailableVersion())) {
                    entity.setAvailableVersion(pkg.getAvailableVersion());
                    entity.setStatus(AVAILABLE);
                }
            }
            em.getTransaction().commit();
            AccessChecker.finish(auditId, true, null);
        } finally {
            em.close();
        }
    }

    // ------------------------------------------------------------------ downloading

    /**
     * Downloads the component's update into {@code <home>/downloads}.
     *
     * @return true when it is downloaded
     */
    public static boolean downloadPackage(UserDAO user, PackageDAO pkg) {
        if (user == null || pkg == null) {
            return false;
        }
        EntityManager em = BaseDAO.getInstance().getEntityManager();
        try {
            PackageEntity entity = em.find(PackageEntity.class, pkg.getName());
            if (entity == null || INSTALLING.equals(entity.getStatus())) {
                return false;
            }
            UUID auditId = AccessChecker.begin(user, "downloadPackage", fileName(entity));
            try {
                File target = new File(getDownloadsDirectory(), fileName(entity));
                File part = new File(target.getPath() + ".part");
                FileUtils.writeByteArrayToFile(part, fetch("packages/" + fileName(entity)));
                Files.move(part.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                AccessChecker.finish(auditId, false, e.getMessage());
                logger.error("Could not download " + fileName(entity) + ": " + e.getMessage());
                return false;
            }
            em.getTransaction().begin();
            entity.setStatus(DOWNLOADED);
            em.getTransaction().commit();
            AccessChecker.finish(auditId, true, null);
            return true;
        } finally {
            em.close();
        }
    }

    // ------------------------------------------------------------------ installing

    /**
     * Starts the package tool on the downloaded updates of these components; the others are left out. The
     * tool runs on after this returns (it restarts the server); {@link #finishInstall()} collects its results.
     *
     * @throws ServiceException if there is no acting user
     * @throws IOException if none of them is downloaded, or the tool cannot be started
     */
    public static void installPackages(UserDAO user, List<PackageDAO> packages) throws ServiceException, IOException {
        if (user == null) {
            throw new ServiceException();
        }
        UUID auditId = AccessChecker.begin(user, "installPackages", packages);
        EntityManager em = BaseDAO.getInstance().getEntityManager();
        try {
            File home = new File(BackupPaths.getInstallPath());
            File tool = new File(home, "bin" + File.separator + "pkgtool.jar");
            List<String> command = new ArrayList<String>();
            command.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
            command.add("-jar");
            command.add(tool.getAbsolutePath());
            command.add("-u");
            List<PackageEntity> chosen = new ArrayList<PackageEntity>();
            for (PackageDAO pkg : packages) {
                PackageEntity entity = em.find(PackageEntity.class, pkg.getName());
                if (entity != null && DOWNLOADED.equals(entity.getStatus())) {
                    chosen.add(entity);
                    command.add(new File(getDownloadsDirectory(), fileName(entity)).getAbsolutePath());
                }
            }
            if (chosen.isEmpty()) {
                throw new IOException("No downloaded update to install");
            }
            if (!tool.isFile()) {
                throw new IOException("The package tool is missing: " + tool.getAbsolutePath());
            }
            logger.info("Running " + command);
            Process process = new ProcessBuilder(command).directory(home).redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.appendTo(
                            new File(BackupPaths.getLogsDirectory(), "PackageTool_launch.log")))
                    .start();
            em.getTransaction().begin();
            for (PackageEntity entity : chosen) {
                entity.setStatus(INSTALLING);
                entity.setProcessId(process.pid());
            }
            em.getTransaction().commit();
            AccessChecker.finish(auditId, true, null);
        } catch (IOException e) {
            AccessChecker.finish(auditId, false, e.getMessage());
            Constants.setUpdateInProgress(false);
            throw e;
        } finally {
            em.close();
        }
    }

    /**
     * Collects the results of the package tool once its run has ended: each component it was given gets an
     * install history entry with the result from {@code updated.db} (or the failure it logged), the installed
     * version of each one installed is recorded in {@code versions.db}, an update that failed goes back to
     * Downloaded (or Available when the tool removed the package), {@code updated.db} and {@code removed.db}
     * are deleted and the update-in-progress flag is cleared.
     *
     * @return the history entries recorded; empty when no run has ended
     */
    public static List<ComponentInstallHistoryDAO> finishInstall() {
        List<ComponentInstallHistoryDAO> recorded = new ArrayList<ComponentInstallHistoryDAO>();
        EntityManager em = BaseDAO.getInstance().getEntityManager();
        try {
            List<PackageEntity> installing = em.createQuery("select p from PackageEntity p where p.status = :status",
                    PackageEntity.class).setParameter("status", INSTALLING).getResultList();
            for (PackageEntity entity : installing) {
                if (ProcessHandle.of(entity.getProcessId()).map(ProcessHandle::isAlive).orElse(false)) {
                    return recorded;
                }
            }
            File home = new File(BackupPaths.getInstallPath());
            Map<String, String> updated = readResults(new File(home, "updated.db"));
            Map<String, String> removed = readResults(new File(home, "removed.db"));
            if (installing.isEmpty() && updated.isEmpty() && removed.isEmpty()) {
                return recorded;
            }
            String log = "";
            File logFile = new File(BackupPaths.getLogsDirectory(), "PackageTool_out.log");
            if (logFile.isFile()) {
                log = FileUtils.readFileToString(logFile, StandardCharsets.UTF_8);
            }
            em.getTransaction().begin();
            for (PackageEntity entity : installing) {
                String result = updated.remove(entity.getName());
                if (result == null) {
                    result = "Failed: not installed, see PackageTool_out.log";
                    for (String line : log.split("\r?\n")) {
                        if (line.startsWith("Failed: ") && line.contains(fileName(entity))) {
                            result = line;
                        }
                    }
                }
                recorded.add(ComponentHistoryService.addHistory(entity.getName(), "Updated", result));
                if (result.startsWith("Success")) {
                    recordInstalledVersion(entity.getName(), entity.getAvailableVersion());
                    em.remove(entity);
                } else {
                    boolean kept = new File(getDownloadsDirectory(), fileName(entity)).isFile();
                    entity.setStatus(kept ? DOWNLOADED : AVAILABLE);
                }
            }
            em.getTransaction().commit();
            for (Map.Entry<String, String> entry : updated.entrySet()) {
                recorded.add(ComponentHistoryService.addHistory(entry.getKey(), "Updated", entry.getValue()));
            }
            for (Map.Entry<String, String> entry : removed.entrySet()) {
                recorded.add(ComponentHistoryService.addHistory(entry.getKey(), "Removed", entry.getValue()));
            }
            new File(home, "updated.db").delete();
            new File(home, "removed.db").delete();
        } catch (IOException e) {
            logger.error("Could not read the package tool's results: " + e.getMessage());
        } finally {
            em.close();
        }
        Constants.setUpdateInProgress(false);
        return recorded;
    }

    // ------------------------------------------------------------------ files and server

    private static String getUpdateServerUrl() {
        String url = Constants.updateServerOverride.isEmpty() ? BackupPaths.getUpdateServerUrl() : Constants.updateServerOverride;
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    private static File getDownloadsDirectory() {
        return new File(BackupPaths.getInstallPath(), "downloads");
    }

    private static String fileName(PackageEntity entity) {
        return entity.getName() + "-" + entity.getAvailableVersion() + ".tar.bz2";
    }

    private static byte[] fetch(String path) throws IOException {
        String address = getUpdateServerUrl() + "/" + path;
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        connection.setConnectTimeout(TIMEOUT_MILLIS);
        connection.setReadTimeout(TIMEOUT_MILLIS);
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new IOException("HTTP " + connection.getResponseCode() + " from " + address);
        }
        InputStream in = connection.getInputStream();
        try {
            return in.readAllBytes();
        } finally {
            in.close();
        }
    }

    private static List<PackageDAO> withStatus(String status) {
        List<PackageDAO> packages = new ArrayList<PackageDAO>();
        for (PackageDAO pkg : getPackages()) {
            if (status.equals(pkg.getStatus())) {
                packages.add(pkg);
            }
        }
        return packages;
    }

    /** An installed component as versions.db records it, up to date. */
    private static PackageDAO installed(List<String> record) {
        PackageDAO pkg = new PackageDAO();
        pkg.setName(record.get(0));
        pkg.setDescription(record.get(1));
        pkg.setInstalledVersion(record.get(3) + "-" + record.get(4));
        pkg.setAvailableVersion(pkg.getInstalledVersion());
        pkg.setStatus(UP_TO_DATE);
        return pkg;
    }

    /** The package tool's result file, lines {@code name=result}; empty when there is none. */
    private static Map<String, String> readResults(File file) throws IOException {
        Map<String, String> results = new LinkedHashMap<String, String>();
        if (file.isFile()) {
            for (String line : FileUtils.readLines(file, StandardCharsets.UTF_8)) {
                int eq = line.indexOf('=');
                if (eq > 0) {
                    results.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
                }
            }
        }
        return results;
    }

    private static File getVersionsFile() {
        return new File(BackupPaths.getInstallPath(), "versions.db");
    }

    /**
     * @return the records of versions.db with 7 fields each; none when there is no such file
     */
    private static List<List<String>> readVersions() {
        List<List<String>> records = new ArrayList<List<String>>();
        File file = getVersionsFile();
        if (!file.isFile()) {
            return records;
        }
        try {
            for (String line : FileUtils.readLines(file, StandardCharsets.UTF_8)) {
                List<String> record = splitCsv(line);
                if (record.size() >= 7) {
                    records.add(record);
                }
            }
        } catch (IOException e) {
            logger.error("Could not read " + file + ": " + e.getMessage());
        }
        return records;
    }

    /** Sets the version and release of a component in versions.db (the package tool leaves it as it was). */
    private static void recordInstalledVersion(String name, String versionAndRelease) throws IOException {
        int dash = versionAndRelease.lastIndexOf('-');
        StringBuilder text = new StringBuilder();
        for (List<String> record : readVersions()) {
            if (record.get(0).equals(name)) {
                record.set(3, versionAndRelease.substring(0, dash));
                record.set(4, versionAndRelease.substring(dash + 1));
            }
            for (int i = 0; i < record.size(); i++) {
                String field = record.get(i);
                text.append(i == 0 ? "" : ",").append(field.contains(",") ? "\"" + field + "\"" : field);
            }
            text.append('\n');
        }
        FileUtils.writeStringToFile(getVersionsFile(), text.toString(), StandardCharsets.UTF_8);
    }

    /** Splits a line the way the package tool reads versions.db: a quote only toggles quoting. */
    private static List<String> splitCsv(String line) {
        List<String> fields = new ArrayList<String>();
        StringBuilder field = new StringBuilder();
        boolean quoted = false;
        for (char c : line.toCharArray()) {
            if (c == '"') {
                quoted = !quoted;
            } else if (c == ',' && !quoted) {
                fields.add(field.toString());
                field.setLength(0);
            } else {
                field.append(c);
            }
        }
        fields.add(field.toString());
        return fields;
    }

    /**
     * Compares versions as the package tool does: dotted parts as numbers (else as text), a longer version
     * with the same prefix is newer, and equal versions are compared by release.
     *
     * @return more than 0 when version a is newer than b, 0 when equal, less than 0 when older
     */
    private static int compareVersions(String aVersion, String aRelease, String bVersion, String bRelease) {
        String[] a = aVersion.split("\\.");
        String[] b = bVersion.split("\\.");
        for (int i = 0; i < Math.min(a.length, b.length); i++) {
            int result;
            try {
                result = Integer.compare(Integer.parseInt(a[i]), Integer.parseInt(b[i]));
            } catch (NumberFormatException e) {
                result = a[i].compareToIgnoreCase(b[i]);
            }
            if (result != 0) {
                return result;
            }
        }
        if (a.length != b.length) {
            return a.length - b.length;
        }
        return Integer.compare(Integer.parseInt(aRelease.trim()), Integer.parseInt(bRelease.trim()));
    }
}
