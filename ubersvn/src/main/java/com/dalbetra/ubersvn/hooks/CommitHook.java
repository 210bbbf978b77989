package com.dalbetra.ubersvn.hooks;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * The client that a repository's post-commit hook runs ({@code lib/hooks/commithook.jar}): it reports the commit
 * to uberSVN's commit hook servlet.
 * <p>
 * Arguments: the server's address ({@code http://host:port}), the repository's path, the revision, the author
 * and the log message.
 */
public class CommitHook {

    /** Path of the commit hook servlet under the server's address. */
    private static final String SERVLET_PATH = "/ubersvn/commithook";

    public static void main(String[] args) {
        if (args.length < 3) {
            System.err.println("usage: java -jar commithook.jar <server url> <repository> <revision> [author] [log]");
            System.exit(2);
        }
        try {
            int status = report(args[0], args[1], args[2], args.length > 3 ? args[3] : "",
                    args.length > 4 ? args[4] : "");
            if (status >= 300) {
                System.err.println("uberSVN did not take the commit: HTTP " + status);
                System.exit(1);
            }
        } catch (IOException e) {
            System.err.println("Could not report the commit to uberSVN: " + e.getMessage());
            System.exit(1);
        }
    }

    /**
     * Posts one commit to the server.
     *
     * @return the HTTP status of the answer
     */
    static int report(String serverUrl, String repository, String revision, String author, String log)
            throws IOException {
        String form = "repos=" + encode(repository) + "&rev=" + encode(revision) + "&author=" + encode(author)
                + "&log=" + encode(log);
        byte[] body = form.getBytes(StandardCharsets.UTF_8);
        HttpURLConnection connection = (HttpURLConnection) new URL(serverUrl + SERVLET_PATH).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(30000);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        OutputStream out = connection.getOutputStream();
        try {
            out.write(body);
        } finally {
            out.close();
        }
        int status = connection.getResponseCode();
        connection.disconnect();
        return status;
    }

    private static String encode(String value) throws IOException {
        return URLEncoder.encode(value, "UTF-8");
    }
}
