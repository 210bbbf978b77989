package com.dalbetra.ubersvn.services.twitter;

import com.dalbetra.ubersvn.admin.BackupPaths;
import com.dalbetra.ubersvn.dao.TwitterPost;
import com.dalbetra.ubersvn.support.twitter.TwitterFeedService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.log4j.Logger;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * Reads the news feed shown on the dashboard every 15 minutes: a Twitter user timeline (API 1.1
 * JSON: id_str, text, created_at, user.screen_name) at the "Twitter Feed URL" setting. The posts
 * go to {@link TwitterFeedService}; when the feed cannot be read, the posts read before stay.
 */
public class TwitterPoller extends Thread {

    private static final Logger logger = Logger.getLogger(TwitterPoller.class.getPackage().getName());

    private static final long POLL_INTERVAL_MILLIS = 15 * 60 * 1000;

    private static final int TIMEOUT_MILLIS = 10000;

    private volatile boolean running = true;

    public TwitterPoller(String name) {
        super(name);
        setDaemon(true);
    }

    @Override
    public void run() {
        while (running) {
            try {
                TwitterFeedService.setPosts(readFeed(BackupPaths.getTwitterFeedUrl()));
            } catch (IOException | RuntimeException e) {
                logger.warn("Could not read the news feed: " + e.getMessage());
            }
            try {
                Thread.sleep(POLL_INTERVAL_MILLIS);
            } catch (InterruptedException e) {
                break;
            }
        }
    }

    /**
     * Ends the polling after the current poll; interrupt the thread to end its wait.
     */
    public void shutdown() {
        running = false;
    }

    private static List<TwitterPost> readFeed(String address) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        connection.setConnectTimeout(TIMEOUT_MILLIS);
        connection.setReadTimeout(TIMEOUT_MILLIS);
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new IOException("HTTP " + connection.getResponseCode() + " from " + address);
        }
        InputStream in = connection.getInputStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        in.transferTo(body);
        in.close();

        SimpleDateFormat twitterDate = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US);
        SimpleDateFormat shownDate = new SimpleDateFormat("dd MMM yyyy HH:mm");
        List<TwitterPost> posts = new ArrayList<TwitterPost>();
        for (JsonElement element : JsonParser.parseString(body.toString("UTF-8")).getAsJsonArray()) {
            JsonObject json = element.getAsJsonObject();
            TwitterPost post = new TwitterPost(json.get("id_str").getAsString());
            post.setText(json.get("text").getAsString());
            String created = json.get("created_at").getAsString();
            try {
                post.setDate(shownDate.format(twitterDate.parse(created)));
            } catch (ParseException e) {
                post.setDate(created);
            }
            String screenName = json.getAsJsonObject("user").get("screen_name").getAsString();
            post.setUser(screenName);
            post.setUserUrl("https://twitter.com/" + screenName);
            posts.add(post);
        }
        return posts;
    }
}
