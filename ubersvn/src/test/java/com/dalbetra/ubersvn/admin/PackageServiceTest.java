package com.dalbetra.ubersvn.admin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorOutputStream;
import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.dalbetra.ubersvn.admin.exceptions.RepositoryInitException;
import com.dalbetra.ubersvn.constants.Constants;
import com.dalbetra.ubersvn.dao.ComponentInstallHistoryDAO;
import com.dalbetra.ubersvn.dao.PackageDAO;
import com.dalbetra.ubersvn.dao.UserDAO;
import com.dalbetra.ubersvn.persistence.BaseDAO;
import com.dalbetra.ubersvn.persistence.TestDatabase;
import com.dalbetra.ubersvn.stubs.updates.UpdateServer;
import com.sun.net.httpserver.HttpServer;

/**
 * Component updates against the update server stand-in, installed by the package tool of pkg.
 */
public class PackageServiceTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final UserDAO admin = UserDAO.getSystemUser();
    private File home;
    private File packages;
    private HttpServer updateServer;

    @BeforeClass
    public static void startDatabase() {
        TestDatabase.start();
    }

    @Before
    public void installedHomeAndUpdateServer() throws Exception {
        home = folder.newFolder("home");
        write("versions.db", "svnserver,Apache Subversion,server,1.6.17,2,all,all\n"
                + "apache,Apache httpd,server,2.2.19,1,all,all\n");
        write("files.db", "svnserver,bin/svnserver,,,,,\napache,bin/apache,,,,,\n");
        for (String script : new String[] { "httpdserverctl", "ubersvncontrol" }) {
            write("bin/" + script, "#!/bin/sh\necho \"" + script + " $1\" >> services.log\n");
            new File(home, "bin/" + script).setExecutable(true);
        }
        System.setProperty("ubersvn.home", home.getAbsolutePath());
        BackupPaths.initialize();

        packages = folder.newFolder("packages");
        updateServer = UpdateServer.start(0, packages);
        Constants.setUpdateServerOverride("http://localhost:" + updateServer.getAddress().getPort() + "/updates");

        EntityManager em = BaseDAO.getInstance().getEntityManager();
        em.getTransaction().begin();
        em.createQuery("delete from PackageEntity").executeUpdate();
        em.getTransaction().commit();
        em.close();
    }

    @After
    public void stopUpdateServer() {
        updateServer.stop(0);
        Constants.setUpdateServerOverride("");
    }

    @Test
    public void anUpdateCheckListsOnlyPackagesNewerThanTheInstalledOnes() throws Exception {
        makePackage("svnserver", "1.7.1", "1", "all");
        makePackage("svnserver", "1.7.2", "1", "all");
        makePackage("apache", "2.2.19", "1", "all");
        makePackage("apache", "2.2.9", "4", "all");
        makePackage("jenkins", "1.500", "1", "all");

        Map<String, PackageDAO> diff = PackageService.fetchUpdateDiff(admin);
        PackageService.storeUpdateDiff(admin, diff);

        assertEquals("[svnserver]", diff.keySet().toString());
        assertEquals("1.7.2-1", diff.get("svnserver").getAvailableVersion());
        Map<String, PackageDAO> listed = byName(PackageService.getPackages());
        assertEquals(PackageService.AVAILABLE, listed.get("svnserver").getStatus());
        assertEquals("1.6.17-2", listed.get("svnserver").getInstalledVersion());
        assertEquals(PackageService.UP_TO_DATE, listed.get("apache").getStatus());
    }

    @Test(expected = RepositoryInitException.class)
    public void anUpdateCheckWithoutUpdateServerFails() throws Exception {
        updateServer.stop(0);
        PackageService.fetchUpdateDiff(admin);
    }

    @Test
    public void aDownloadStoresThePackageInTheHome() throws Exception {
        File pkg = makePackage("svnserver", "1.7.2", "1", "all");
        PackageService.storeUpdateDiff(admin, PackageService.fetchUpdateDiff(admin));

        assertTrue(PackageService.downloadPackage(admin, PackageService.getDownloadablePackages().get(0)));

        assertArrayEquals(FileUtils.readFileToByteArray(pkg),
                FileUtils.readFileToByteArray(new File(home, "downloads/svnserver-1.7.2-1.tar.bz2")));
        assertEquals("[svnserver]", byName(PackageService.getInstallablePackages()).keySet().toString());
    }

    @Test
    public void anInstallRunsThePackageToolAndRecordsSuccessAndFailure() throws Exception {
        File tool = new File("../pkg/target/pkgtool.jar");
        if (!tool.isFile() || !new File(tool.getParentFile(), "lib").isDirectory()) {
            fail("The package tool is not built: " + tool.getAbsolutePath() + " and its lib/ folder are missing"
                    + " (build pkg first, e.g. mvn -pl pkg package)");
        }
        FileUtils.copyFileToDirectory(tool, new File(home, "bin"));
        FileUtils.copyDirectory(new File(tool.getParentFile(), "lib"), new File(home, "bin/lib"));
        makePackage("svnserver", "1.7.2", "1", "all");
        makePackage("apache", "2.2.20", "1", "zz");
        PackageService.storeUpdateDiff(admin, PackageService.fetchUpdateDiff(admin));
        for (PackageDAO pkg : PackageService.getDownloadablePackages()) {
            assertTrue(PackageService.downloadPackage(admin, pkg));
        }

        PackageService.installPackages(admin, PackageService.getInstallablePackages());
        assertEquals(2, PackageService.getInstallingPackages().size());
        List<ComponentInstallHistoryDAO> results = PackageService.finishInstall();
        for (int i = 0; i < 600 && results.isEmpty(); i++) {
            Thread.sleep(100);
            results = PackageService.finishInstall();
        }

        Map<String, String> history = new HashMap<String, String>();
        for (ComponentInstallHistoryDAO entry : ComponentHistoryService.listHistories(admin)) {
            history.putIfAbsent(entry.getComponentName(), entry.getResult());
        }
        assertEquals("Success", history.get("svnserver"));
        assertTrue(history.get("apache"), history.get("apache").startsWith("Failed: Package operating system"));
        assertEquals("svnserver 1.7.2",
                FileUtils.readFileToString(new File(home, "bin/svnserver"), StandardCharsets.UTF_8));
        Map<String, PackageDAO> listed = byName(PackageService.getPackages());
        assertEquals("1.7.2-1", listed.get("svnserver").getInstalledVersion());
        assertEquals(PackageService.UP_TO_DATE, listed.get("svnserver").getStatus());
        assertEquals(PackageService.DOWNLOADED, listed.get("apache").getStatus());
    }

    // ---------------------------------------------------------------------

    private static Map<String, PackageDAO> byName(List<PackageDAO> list) {
        Map<String, PackageDAO> map = new HashMap<String, PackageDAO>();
        for (PackageDAO pkg : list) {
            map.put(pkg.getName(), pkg);
        }
        return map;
    }

    /** Builds name-version-release.tar.bz2 in the update server's folder, in the package tool's format. */
    private File makePackage(String name, String version, String release, String os) throws IOException {
        File pkg = new File(packages, name + "-" + version + "-" + release + ".tar.bz2");
        String props = "format=2\nname=" + name + "\nversion=" + version + "\nrelease=" + release + "\nos=" + os
                + "\narch=all\nfiles=bin/" + name + "\nfiles.configreplace=\nfiles.confignoreplace=\n";
        try (TarArchiveOutputStream tar = new TarArchiveOutputStream(
                new BZip2CompressorOutputStream(new FileOutputStream(pkg)))) {
            for (String dir : new String[] { "files/", "files/bin/" }) {
                tar.putArchiveEntry(new TarArchiveEntry(dir));
                tar.closeArchiveEntry();
            }
            add(tar, "pkg.properties", props);
            add(tar, "files/bin/" + name, name + " " + version);
        }
        return pkg;
    }

    private static void add(TarArchiveOutputStream tar, String name, String text) throws IOException {
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        TarArchiveEntry entry = new TarArchiveEntry(name);
        entry.setSize(data.length);
        entry.setMode(0644);
        tar.putArchiveEntry(entry);
        tar.write(data);
        tar.closeArchiveEntry();
    }

    private void write(String path, String text) throws IOException {
        FileUtils.writeStringToFile(new File(home, path), text, StandardCharsets.UTF_8);
    }
}
