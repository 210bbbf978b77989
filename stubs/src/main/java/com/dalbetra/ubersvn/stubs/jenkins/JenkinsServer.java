package com.dalbetra.ubersvn.stubs.jenkins;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.dalbetra.ubersvn.stubs.StubHttp;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stands in for a Jenkins server: the part of Jenkins' HTTP API that uberSVN calls, under
 * {@code /jenkins}. Jobs are kept in memory as their config.xml; a build runs the job's shell
 * steps ({@code <hudson.tasks.Shell><command>}) in a workspace folder and colours the job blue
 * or red by their exit code.
 *
 * <pre>
 * GET  /jenkins/api/json                        jobs with name, url, color, lastBuild
 * GET  /jenkins/job/NAME/config.xml             a job's configuration
 * POST /jenkins/job/NAME/config.xml             replaces it
 * POST /jenkins/createItem?name=NAME            creates a job from the posted config.xml
 * POST /jenkins/createItem?name=NAME&amp;mode=copy&amp;from=OTHER   copies a job
 * POST /jenkins/job/NAME/doDelete | enable | disable | build
 * GET  /jenkins/job/NAME/...                    a page about the job and its last build
 * </pre>
 *
 * Start: {@code java -cp stubs/target/ubersvn-stubs-1.0-SNAPSHOT.jar com.dalbetra.ubersvn.stubs.jenkins.JenkinsServer [port]}
 * (default port 8090, the default of uberSVN's "Jenkins URL" setting).
 */
public class JenkinsServer {

    public static final int DEFAULT_PORT = 8090;

    private static final Pattern COMMAND = Pattern.compile("<command>(.*?)</command>", Pattern.DOTALL);
    private static final Pattern DISABLED = Pattern.compile("<disabled>\\s*true\\s*</disabled>");

    /** One job: its configuration, state and last build. */
    private static class Job {
        String config;
        boolean disabled;
        int lastNumber;
        long lastTimestamp;
        boolean lastSuccess;
        String lastOutput = "";

        Job(String config) {
            this.config = config;
            this.disabled = DISABLED.matcher(config).find();
        }

        String color() {
            if (disabled) {
                return "disabled";
            }
            if (lastNumber == 0) {
                return "notbuilt";
            }
            return lastSuccess ? "blue" : "red";
        }
    }

    private final Map<String, Job> jobs = new LinkedHashMap<String, Job>();
    private final String baseUrl;

    private JenkinsServer(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    /**
     * Starts the server on localhost.
     *
     * @param port the port, 0 for any free one
     * @return the running server; stop it with {@code stop(0)}
     */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        final JenkinsServer jenkins = new JenkinsServer(
                "http://localhost:" + server.getAddress().getPort() + "/jenkins");
        server.createContext("/jenkins", exchange -> {
            try {
                jenkins.handle(exchange);
            } catch (RuntimeException e) {
                StubHttp.send(exchange, 500, "text/plain", e.toString());
            }
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        start(port);
        System.out.println("Jenkins stand-in listening on http://localhost:" + port + "/jenkins");
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getRawPath().substring("/jenkins".length());
        Map<String, String> query = StubHttp.parseForm(exchange.getRequestURI().getRawQuery());
        boolean post = "POST".equals(exchange.getRequestMethod());
        String body = readBody(exchange);

        if (path.equals("/api/json") || path.equals("/api/json/")) {
            StubHttp.send(exchange, 200, "application/json", jobsJson());
        } else if (post && path.equals("/createItem")) {
            createItem(exchange, query, body);
        } else if (path.startsWith("/job/")) {
            String rest = path.substring("/job/".length());
            int slash = rest.indexOf('/');
            String name = URLDecoder.decode(slash < 0 ? rest : rest.substring(0, slash), "UTF-8");
            String action = slash < 0 ? "" : rest.substring(slash + 1);
            Job job = jobs.get(name);
            if (job == null) {
                StubHttp.send(exchange, 404, "text/plain", "No such job: " + name);
            } else if (post) {
                jobAction(exchange, name, job, action, body);
            } else if (action.equals("config.xml")) {
                StubHttp.send(exchange, 200, "application/xml", job.config);
            } else {
                StubHttp.send(exchange, 200, "text/plain", "Job " + name + "\nstatus: " + job.color() + "\nlast build: #"
                        + job.lastNumber + "\n\n" + job.lastOutput + "\n\nconfig.xml:\n" + job.config);
            }
        } else {
            StubHttp.send(exchange, 404, "text/plain", "Not found: " + path);
        }
    }

    private void createItem(HttpExchange exchange, Map<String, String> query, String body) throws IOException {
        String name = query.get("name");
        if (name == null || name.trim().isEmpty()) {
            StubHttp.send(exchange, 400, "text/plain", "Query parameter 'name' is required");
        } else if (jobs.containsKey(name)) {
            StubHttp.send(exchange, 400, "text/plain", "A job already exists with the name '" + name + "'");
        } else if ("copy".equals(query.get("mode"))) {
            Job from = jobs.get(query.get("from"));
            if (from == null) {
                StubHttp.send(exchange, 400, "text/plain", "No such job: " + query.get("from"));
            } else {
                jobs.put(name, new Job(from.config));
                StubHttp.send(exchange, 200, "text/plain", "");
            }
        } else if (body.trim().isEmpty()) {
            StubHttp.send(exchange, 400, "text/plain", "No config.xml posted");
        } else {
            jobs.put(name, new Job(body));
            StubHttp.send(exchange, 200, "text/plain", "");
        }
    }

    private void jobAction(HttpExchange exchange, String name, Job job, String action, String body)
            throws IOException {
        if (action.equals("config.xml")) {
            jobs.put(name, new Job(body));
        } else if (action.equals("doDelete")) {
            jobs.remove(name);
        } else if (action.equals("enable")) {
            job.disabled = false;
        } else if (action.equals("disable")) {
            job.disabled = true;
        } else if (action.equals("build")) {
            if (job.disabled) {
                StubHttp.send(exchange, 409, "text/plain", "Job " + name + " is disabled");
                return;
            }
            build(job);
            StubHttp.send(exchange, 201, "text/plain", "");
            return;
        } else {
            StubHttp.send(exchange, 404, "text/plain", "Unknown action: " + action);
            return;
        }
        StubHttp.send(exchange, 200, "text/plain", "");
    }

    /** Runs the job's shell steps one after the other; the first that fails fails the build. */
    private void build(Job job) throws IOException {
        File workspace = Files.createTempDirectory("jenkins-workspace").toFile();
        StringBuilder output = new StringBuilder();
        boolean success = true;
        Matcher m = COMMAND.matcher(job.config);
        while (success && m.find()) {
            String command = unescapeXml(m.group(1));
            Process p = new ProcessBuilder("sh", "-c", command).directory(workspace).redirectErrorStream(true).start();
            output.append(new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
            try {
                success = p.waitFor() == 0;
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                success = false;
            }
        }
        job.lastNumber++;
        job.lastTimestamp = System.currentTimeMillis();
        job.lastSuccess = success;
        job.lastOutput = output.append(success ? "Finished: SUCCESS" : "Finished: FAILURE").toString();
    }

    private String jobsJson() throws IOException {
        StringBuilder sb = new StringBuilder("{\"jobs\":[");
        boolean first = true;
        for (Map.Entry<String, Job> entry : jobs.entrySet()) {
            Job job = entry.getValue();
            sb.append(first ? "" : ",").append("{\"name\":").append(StubHttp.quote(entry.getKey()))
                    .append(",\"url\":")
                    .append(StubHttp.quote(baseUrl + "/job/" + URLEncoder.encode(entry.getKey(), StandardCharsets.UTF_8)
                            .replace("+", "%20") + "/"))
                    .append(",\"color\":").append(StubHttp.quote(job.color())).append(",\"lastBuild\":");
            if (job.lastNumber == 0) {
                sb.append("null");
            } else {
                sb.append("{\"number\":").append(job.lastNumber).append(",\"timestamp\":").append(job.lastTimestamp)
                        .append(",\"result\":").append(StubHttp.quote(job.lastSuccess ? "SUCCESS" : "FAILURE")).append("}");
            }
            sb.append("}");
            first = false;
        }
        return sb.append("]}").toString();
    }


    private static String unescapeXml(String text) {
        return text.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'")
                .replace("&amp;", "&");
    }


    private static String readBody(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toString("UTF-8");
    }

}
