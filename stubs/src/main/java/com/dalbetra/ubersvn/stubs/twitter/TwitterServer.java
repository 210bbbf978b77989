package com.dalbetra.ubersvn.stubs.twitter;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import com.dalbetra.ubersvn.stubs.StubHttp;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stands in for Twitter's REST API 1.1 as far as uberSVN's dashboard news reads it: posts are kept
 * in memory, each with a new id greater than the ones before, and a user timeline lists a user's
 * posts newest first in Twitter's JSON format (id_str, text, created_at, user.screen_name).
 *
 * <pre>
 * POST /1.1/statuses/update.json             form fields status and screen_name: adds a post
 * GET  /1.1/statuses/user_timeline.json?screen_name=NAME&amp;count=N
 * </pre>
 *
 * Start: {@code java -cp stubs/target/ubersvn-stubs-1.0-SNAPSHOT.jar com.dalbetra.ubersvn.stubs.twitter.TwitterServer [port]}
 * (default port 8092, the default of uberSVN's "Twitter Feed URL" setting). Post with e.g.
 * {@code curl -d screen_name=ubersvn -d status=Hello http://localhost:8092/1.1/statuses/update.json}.
 */
public class TwitterServer {

    public static final int DEFAULT_PORT = 8092;

    /** First id handed out; ids keep the same number of digits, as Twitter's do. */
    private static final long FIRST_ID = 100000000000000000L;

    /** One post. */
    private static class Post {
        long id;
        String screenName;
        String text;
        Date createdAt;
    }

    private final List<Post> posts = new ArrayList<Post>();

    /**
     * Starts the server on localhost.
     *
     * @param port the port, 0 for any free one
     * @return the running server; stop it with {@code stop(0)}
     */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        final TwitterServer twitter = new TwitterServer();
        server.createContext("/1.1/statuses", exchange -> twitter.handle(exchange));
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        start(port);
        System.out.println("Twitter stand-in listening on http://localhost:" + port + "/1.1/statuses/");
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/1.1/statuses/update.json") && exchange.getRequestMethod().equals("POST")) {
            Map<String, String> form = StubHttp.parseForm(new String(exchange.getRequestBody().readAllBytes(),
                    StandardCharsets.UTF_8));
            if (form.get("status") == null || form.get("screen_name") == null) {
                StubHttp.send(exchange, 400, "application/json", "{\"errors\":[{\"message\":\"status and screen_name are required\"}]}");
                return;
            }
            Post post = new Post();
            post.id = FIRST_ID + posts.size() + 1;
            post.screenName = form.get("screen_name");
            post.text = form.get("status");
            post.createdAt = new Date();
            posts.add(post);
            StubHttp.send(exchange, 200, "application/json", toJson(post));
        } else if (path.equals("/1.1/statuses/user_timeline.json")) {
            Map<String, String> query = StubHttp.parseForm(exchange.getRequestURI().getRawQuery());
            int count = query.containsKey("count") ? Integer.parseInt(query.get("count")) : 20;
            StringBuilder sb = new StringBuilder("[");
            int listed = 0;
            for (int i = posts.size() - 1; i >= 0 && listed < count; i--) {
                Post post = posts.get(i);
                if (post.screenName.equalsIgnoreCase(query.get("screen_name"))) {
                    sb.append(listed > 0 ? "," : "").append(toJson(post));
                    listed++;
                }
            }
            StubHttp.send(exchange, 200, "application/json", sb.append("]").toString());
        } else {
            StubHttp.send(exchange, 404, "application/json", "{\"errors\":[{\"message\":\"Sorry, that page does not exist\"}]}");
        }
    }

    private static String toJson(Post post) {
        SimpleDateFormat format = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return "{\"id\":" + post.id + ",\"id_str\":\"" + post.id + "\",\"text\":" + StubHttp.quote(post.text)
                + ",\"created_at\":\"" + format.format(post.createdAt) + "\",\"user\":{\"screen_name\":"
                + StubHttp.quote(post.screenName) + "}}";
    }

}
