package com.dalbetra.ubersvn;

import static org.junit.Assert.assertTrue;

import com.dalbetra.ubersvn.init.ServerContextListener;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;

import java.io.File;
import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.eclipse.jetty.annotations.AnnotationConfiguration;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.JettyWebXmlConfiguration;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runners.MethodSorters;

/**
 * The web app in Jetty, used through its pages as a browser does: the first run's configuration,
 * signing in and out, the idle sign-out and the forgotten password. The first test configures the server.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WebAppTest {

    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    private static final GreenMail mail = new GreenMail(ServerSetupTest.SMTP.dynamicPort());

    private static Server server;

    private static String base;

    /** The client's cookies (the session), the address and the page it is on. */
    private final HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager())
            .followRedirects(HttpClient.Redirect.NORMAL).build();
    private URI url;
    private String page;

    @BeforeClass
    public static void start() throws Exception {
        mail.start();
        File home = folder.newFolder("home");
        File temp = new File(home, "tomcat/temp");
        temp.mkdirs();
        System.setProperty("ubersvn.home", home.getAbsolutePath());
        System.setProperty("java.io.tmpdir", temp.getAbsolutePath());
        // the EL of Jetty's JSP, as in a run of the war (the EL API the build compiles against comes first here)
        System.setProperty("javax.el.ExpressionFactory", "org.apache.el.ExpressionFactoryImpl");
        FileUtils.writeStringToFile(new File(home, "conf/ubersvn.properties"), "Email\\ Enabled=true\n"
                + "SMTP\\ Host=localhost\nSMTP\\ Port=" + mail.getSmtp().getPort() + "\n"
                + "SMTP\\ From\\ Address=ubersvn@localhost\n", StandardCharsets.ISO_8859_1);

        // the war as the build lays it out: the pages, and the classes in WEB-INF/classes
        File war = folder.newFolder("ubersvn");
        FileUtils.copyDirectory(new File("src/main/webapp"), war);
        FileUtils.copyDirectory(new File(ServerContextListener.class.getProtectionDomain().getCodeSource()
                .getLocation().toURI()), new File(war, "WEB-INF/classes"));

        server = new Server(0);
        Configuration.ClassList.setServerDefault(server).addBefore(JettyWebXmlConfiguration.class.getName(),
                AnnotationConfiguration.class.getName());
        WebAppContext context = new WebAppContext(war.getAbsolutePath(), "/ubersvn");
        context.setParentLoaderPriority(true);
        server.setHandler(context);
        server.start();
        assertTrue(context.isAvailable());
        base = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
        mail.stop();
    }

    private void get(String path) throws Exception {
        HttpResponse<String> response = client.send(HttpRequest.newBuilder(URI.create(base + path)).build(),
                HttpResponse.BodyHandlers.ofString());
        url = response.uri();
        page = response.body();
    }

    /** Submits a form of the page with the given field values by pressing the button (both ids without the form's). */
    private void submit(String form, String button, String... fields) throws Exception {
        Map<String, String> values = new LinkedHashMap<String, String>();
        values.put(form, form);
        values.put("javax.faces.ViewState", find("name=\"javax.faces.ViewState\"[^>]*value=\"([^\"]*)\""));
        values.put(form + ":" + button, form + ":" + button);
        for (int i = 0; i < fields.length; i += 2) {
            values.put(form + ":" + fields[i], fields[i + 1]);
        }
        post(find("<form id=\"" + form + "\"[^>]*action=\"([^\"]*)\"").replace("&amp;", "&"), values, false);
    }

    private void post(String action, Map<String, String> values, boolean ajax) throws Exception {
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, String> value : values.entrySet()) {
            body.append(body.length() == 0 ? "" : "&").append(URLEncoder.encode(value.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(value.getValue(), "UTF-8"));
        }
        HttpRequest.Builder request = HttpRequest.newBuilder(url.resolve(action))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString()));
        if (ajax) {
            request.header("Faces-Request", "partial/ajax");
        }
        HttpResponse<String> response = client.send(request.build(), HttpResponse.BodyHandlers.ofString());
        url = response.uri();
        page = response.body();
    }

    private String find(String regex) {
        Matcher matcher = Pattern.compile(regex).matcher(page);
        assertTrue(regex + " in " + page, matcher.find());
        return matcher.group(1);
    }

    private void assertOn(String path) {
        assertTrue(url + " " + page, url.getPath().startsWith("/ubersvn" + path));
    }

    private void assertShows(String text) {
        assertTrue(text + " in " + page, page.contains(text));
    }

    private void signIn(String password) throws Exception {
        submit("mainPortalForm", "signIn", "username", "admin", "password", password);
    }

    @Test
    public void aNewServerIsConfiguredAndThenSignedInAndOut() throws Exception {
        get("/ubersvn/");
        assertOn("/views/platform/configuration/welcome.jsf");
        submit("mainPortalForm", "createAdministrator", "username", "admin", "realName", "Ada Admin",
                "emailAddress", "admin@localhost", "password", "secret", "confirmPassword", "secret");
        assertOn("/views/platform/shared/welcome.jsf");
        assertShows("User admin was created.");

        signIn("wrong");
        assertOn("/views/platform/shared/welcome.jsf");
        assertShows("Login failed: the user name or password is incorrect.");
        signIn("secret");
        assertOn("/views/platform/dashboard/viewDashboard.jsf");
        assertShows("Signed in as");
        assertShows("Add new repository");
        assertShows("/repository\">");

        submit("topNavForm", "signOut");
        assertOn("/views/platform/shared/welcome.jsf");
        get("/ubersvn/views/platform/dashboard/viewDashboard.jsf?tab=news");
        assertOn("/views/platform/shared/welcome.jsf");
        signIn("secret");
        assertTrue("the page asked for before", url.toString().endsWith("/viewDashboard.jsf?tab=news"));
        submit("topNavForm", "signOut");
        get("/ubersvn/views/platform/dashboard/viewDashboard.jsf");
        assertOn("/views/platform/shared/welcome.jsf");
    }

    @Test
    public void idleSignsOut() throws Exception {
        get("/ubersvn/views/platform/shared/welcome.jsf");
        signIn("secret");
        assertOn("/views/platform/dashboard/viewDashboard.jsf");

        // what the idle monitor sends after its time
        Map<String, String> idle = new LinkedHashMap<String, String>();
        idle.put("javax.faces.partial.ajax", "true");
        idle.put("javax.faces.source", "topNavForm:idleMonitor");
        idle.put("javax.faces.partial.execute", "topNavForm:idleMonitor");
        idle.put("javax.faces.behavior.event", "idle");
        idle.put("javax.faces.partial.event", "idle");
        idle.put("topNavForm", "topNavForm");
        idle.put("javax.faces.ViewState", find("name=\"javax.faces.ViewState\"[^>]*value=\"([^\"]*)\""));
        post(find("<form id=\"topNavForm\"[^>]*action=\"([^\"]*)\""), idle, true);
        assertShows("<redirect url=\"/ubersvn\"");

        get("/ubersvn/views/platform/dashboard/viewDashboard.jsf");
        assertOn("/views/platform/shared/welcome.jsf");
    }

    @Test
    public void passwordIsResetWithAMailedPin() throws Exception {
        get("/ubersvn/views/platform/shared/welcome.jsf");
        submit("mainPortalForm", "forgottenPassword", "username", "admin");
        assertOn("/views/platform/shared/welcomeReset.jsf");
        assertShows("A password reset email has been sent");
        assertTrue(mail.waitForIncomingEmail(10000, 1));
        String text = GreenMailUtil.getBody(mail.getReceivedMessages()[0]);
        Matcher pin = Pattern.compile("password is (\\d+)").matcher(text);
        assertTrue(text, pin.find());

        submit("mainPortalForm", "resetPassword", "username", "admin", "pin", pin.group(1), "password", "newsecret",
                "confirmPassword", "newsecret");
        assertOn("/views/platform/shared/welcome.jsf");
        assertShows("Your password has been reset.");
        signIn("secret");
        assertShows("Login failed");
        signIn("newsecret");
        assertOn("/views/platform/dashboard/viewDashboard.jsf");
    }
}
