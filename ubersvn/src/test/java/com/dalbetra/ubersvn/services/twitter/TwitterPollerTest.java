package com.dalbetra.ubersvn.services.twitter;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.dalbetra.ubersvn.admin.BackupPaths;
import com.dalbetra.ubersvn.dao.TwitterPost;
import com.dalbetra.ubersvn.stubs.twitter.TwitterServer;
import com.dalbetra.ubersvn.support.twitter.TwitterFeedService;
import com.sun.net.httpserver.HttpServer;

/**
 * The dashboard news, read from the Twitter stand-in.
 */
public class TwitterPollerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private HttpServer twitter;
    private String base;

    @Before
    public void startTwitter() throws Exception {
        twitter = TwitterServer.start(0);
        base = "http://localhost:" + twitter.getAddress().getPort() + "/1.1/statuses";
        File home = folder.getRoot();
        FileUtils.writeStringToFile(new File(home, "conf/ubersvn.properties"), "Twitter\\ Feed\\ URL=" + base
                + "/user_timeline.json?screen_name\\=ubersvn&count\\=5\n", StandardCharsets.ISO_8859_1);
        System.setProperty("ubersvn.home", home.getAbsolutePath());
        BackupPaths.initialize();
    }

    @After
    public void stopTwitter() {
        twitter.stop(0);
    }

    @Test
    public void thePollerKeepsTheFeedsPostsNewestFirst() throws Exception {
        post("ubersvn", "first");
        post("someone", "not ours");
        post("ubersvn", "second & more");
        post("ubersvn", "third");

        TwitterPoller poller = new TwitterPoller("TwitterPollerTest");
        poller.start();
        List<TwitterPost> posts = TwitterFeedService.getPosts();
        for (int i = 0; i < 100 && posts.isEmpty(); i++) {
            Thread.sleep(100);
            posts = TwitterFeedService.getPosts();
        }
        poller.shutdown();
        poller.interrupt();

        assertEquals(3, posts.size());
        assertEquals("third", posts.get(0).getText().trim());
        assertEquals("second &amp; more", posts.get(1).getText().trim());
        assertEquals("first", posts.get(2).getText().trim());
        assertEquals("ubersvn", posts.get(0).getUser());
    }

    private void post(String user, String text) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(base + "/update.json").openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        OutputStream out = connection.getOutputStream();
        out.write(("screen_name=" + user + "&status=" + URLEncoder.encode(text, StandardCharsets.UTF_8))
                .getBytes(StandardCharsets.UTF_8));
        out.close();
        assertEquals(200, connection.getResponseCode());
    }
}
