package com.dalbetra.ubersvn.services.commit;

import static org.junit.Assert.assertEquals;

import com.dalbetra.ubersvn.admin.BackupPaths;
import com.dalbetra.ubersvn.admin.RepositoryService;
import com.dalbetra.ubersvn.constants.Constants.NavigationTab;
import com.dalbetra.ubersvn.dao.ConfigurationsDAO;
import com.dalbetra.ubersvn.dao.RepositoryDAO;
import com.dalbetra.ubersvn.dao.UserDAO;
import com.dalbetra.ubersvn.entities.FeedEntity;
import com.dalbetra.ubersvn.hooks.CommitHook;
import com.dalbetra.ubersvn.persistence.EntityStore;
import com.dalbetra.ubersvn.persistence.TestDatabase;
import com.dalbetra.ubersvn.util.format.ByteSizeFormatter;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.tigris.subversion.javahl.SVNClient;

/**
 * A commit into a repository that uberSVN created runs the repository's post-commit hook, whose client reports
 * it to the commit hook servlet, and the commit becomes a commit post of the repository.
 */
public class CommitHookTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private HttpServer server;
    private CommitReceiver receiver;

    @BeforeClass
    public static void startDatabase() {
        TestDatabase.start();
    }

    /**
     * A home with what the hook runs (bin/svnlook, jre/, lib/hooks/commithook.jar) and an HTTP server that hands
     * the hook's requests to the servlet.
     */
    @Before
    public void homeAndServer() throws Exception {
        File home = folder.getRoot();
        System.setProperty("ubersvn.home", home.getAbsolutePath());
        BackupPaths.initialize();
        FileUtils.copyFile(new File("../stubs/bin/svnlook"), new File(home, "bin/svnlook"));
        new File(home, "bin/svnlook").setExecutable(true);
        Files.createSymbolicLink(new File(home, "jre").toPath(), new File(System.getProperty("java.home")).toPath());
        writeHookJar(new File(home, "lib/hooks/commithook.jar"));

        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        CommitHookServlet servlet = new CommitHookServlet();
        server.createContext("/ubersvn/commithook", exchange -> {
            Map<String, String> parameters = new HashMap<String, String>();
            for (String pair : IOUtils.toString(exchange.getRequestBody(), StandardCharsets.UTF_8).split("&")) {
                String[] parts = pair.split("=", 2);
                parameters.put(parts[0], URLDecoder.decode(parts[1], "UTF-8"));
            }
            int[] status = { 200 };
            try {
                servlet.service(request(parameters), response(status));
            } catch (Exception e) {
                status[0] = 500;
            }
            exchange.sendResponseHeaders(status[0], -1);
            exchange.close();
        });
        server.start();
        Map<String, Object> settings = new HashMap<String, Object>();
        settings.put(ConfigurationsDAO.UBER_SERVER_NAME, "127.0.0.1");
        settings.put(ConfigurationsDAO.UBER_PORT, String.valueOf(server.getAddress().getPort()));
        BackupPaths.saveConfigurations(UserDAO.getSystemUser(), settings);

        receiver = new CommitReceiver("CommitThread", new CommitQueueFactory().createQueue());
        receiver.start();
    }

    @After
    public void stop() throws Exception {
        server.stop(0);
        receiver.shutdown();
        receiver.interrupt();
        receiver.join(5000);
    }

    private static void writeHookJar(File jar) throws Exception {
        jar.getParentFile().mkdirs();
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, CommitHook.class.getName());
        String name = CommitHook.class.getName().replace('.', '/') + ".class";
        JarOutputStream out = new JarOutputStream(new FileOutputStream(jar), manifest);
        out.putNextEntry(new JarEntry(name));
        InputStream in = CommitHook.class.getClassLoader().getResourceAsStream(name);
        IOUtils.copy(in, out);
        in.close();
        out.close();
    }

    private static HttpServletRequest request(Map<String, String> parameters) {
        return (HttpServletRequest) Proxy.newProxyInstance(CommitHookTest.class.getClassLoader(),
                new Class<?>[] { HttpServletRequest.class }, (proxy, method, args) -> {
                    if (method.getName().equals("getMethod")) {
                        return "POST";
                    }
                    return method.getName().equals("getParameter") ? parameters.get(args[0]) : null;
                });
    }

    private static HttpServletResponse response(int[] status) {
        return (HttpServletResponse) Proxy.newProxyInstance(CommitHookTest.class.getClassLoader(),
                new Class<?>[] { HttpServletResponse.class }, (proxy, method, args) -> {
                    if (method.getName().equals("setStatus") || method.getName().equals("sendError")) {
                        status[0] = (Integer) args[0];
                    }
                    return null;
                });
    }

    @Test
    public void commitBecomesACommitPostOfTheRepository() throws Exception {
        RepositoryDAO repo = new RepositoryDAO();
        repo.setName("hooked");
        repo.setDavLocation("hooked");
        RepositoryService.createRepository(UserDAO.getSystemUser(), "addingNew", repo, true, null, null);
        repo = RepositoryService.getRepositoryByName("hooked");

        SVNClient client = new SVNClient();
        client.setConfigDirectory(folder.newFolder("svnconfig").getAbsolutePath());
        client.mkdir(new String[] { ByteSizeFormatter.toFileUrl(repo.getLocationOnDisk()) + "/trunk/docs" },
                "Add the docs folder", true, null);

        List<String> tags = Arrays.asList("REPO__" + repo.getId());
        List<FeedEntity> posts = new ArrayList<FeedEntity>();
        for (int i = 0; i < 150 && posts.isEmpty(); i++) {
            Thread.sleep(100);
            posts = EntityStore.getInstance().getFeeds(10, new ArrayList<String>(tags));
            posts.removeIf(post -> post.getType() != NavigationTab.REPO_COMMIT || !"2".equals(post.getRevision()));
        }
        assertEquals(1, posts.size());
        assertEquals("hooked", posts.get(0).getRepoName());
        assertEquals("Add the docs folder", posts.get(0).getBody());
    }
}
