package com.dalbetra.ubersvn.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.dalbetra.ubersvn.admin.exceptions.ExtensionRestException;
import com.dalbetra.ubersvn.stubs.multisite.MultisiteServer;
import com.sun.net.httpserver.HttpServer;

/**
 * uberSVN's calls to the Multisite server, against its stand-in.
 */
public class MultisiteServiceTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private HttpServer multisite;
    private String base;

    @Before
    public void startMultisite() throws Exception {
        multisite = MultisiteServer.start(0);
        int port = multisite.getAddress().getPort();
        base = "http://localhost:" + port;
        File home = folder.getRoot();
        FileUtils.writeStringToFile(new File(home, "conf/ubersvn.properties"),
                "Multisite\\ Host=localhost\nMultisite\\ Port=" + port + "\n", StandardCharsets.ISO_8859_1);
        System.setProperty("ubersvn.home", home.getAbsolutePath());
        BackupPaths.initialize();
    }

    @After
    public void stopMultisite() {
        multisite.stop(0);
    }

    @Test
    public void configureAndActivateRegisterThisServer() throws Exception {
        MultisiteService.configure();
        MultisiteService.activate();

        Properties status = new Properties();
        InputStream in = new URL(base + "/api/status").openStream();
        status.load(in);
        in.close();
        assertEquals(BackupPaths.getBaseUrl(), status.getProperty("configured.serverUrl"));
        assertEquals(BackupPaths.getAuthzFilePath(), status.getProperty("configured.authzFile"));
        assertEquals("true", status.getProperty("active"));
        assertEquals(BackupPaths.readInstallId(), status.getProperty("installId"));
    }

    @Test
    public void anAuthzFileIsTakenOnceActivated() throws Exception {
        File authz = folder.newFile("svn.authz");
        FileUtils.writeStringToFile(authz, "[/]\n* = r\n", StandardCharsets.UTF_8);
        try {
            MultisiteService.pushAuthzFile(authz.getPath());
            fail("the server is not active yet");
        } catch (ExtensionRestException e) {
            // refused
        }

        MultisiteService.configure();
        MultisiteService.activate();
        MultisiteService.pushAuthzFile(authz.getPath());

        assertEquals("[/]\n* = r\n", new String(new URL(base + "/api/authz").openStream().readAllBytes(),
                StandardCharsets.UTF_8));
    }
}
