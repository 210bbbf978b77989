package com.dalbetra.ubersvn.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.dalbetra.ubersvn.admin.BackupPaths;
import com.dalbetra.ubersvn.admin.UserManager;
import com.dalbetra.ubersvn.admin.UsersTestSetup;
import com.dalbetra.ubersvn.constants.Constants;
import com.dalbetra.ubersvn.dao.UserDAO;
import com.dalbetra.ubersvn.jsf.managedBeans.LoginBean;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runners.MethodSorters;

/**
 * The rules of the servlet filters: where each sends a request, or that it lets it through.
 * The first test runs on the new server, before any other creates a system administrator.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FiltersTest {

    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    private static final String WELCOME = "/ubersvn/views/platform/shared/welcome.jsf";
    private static final String DASHBOARD = "/ubersvn/views/platform/dashboard/viewDashboard.jsf";
    private static final String CONFIGURATION = "/ubersvn/views/platform/configuration/welcome.jsf";
    private static final String STORE = "/ubersvn/views/platform/uberApps/viewStore.jsf";

    /** The session of the next request. */
    private final Map<String, Object> session = new HashMap<String, Object>();

    @BeforeClass
    public static void home() throws Exception {
        UsersTestSetup.start(folder.getRoot());
    }

    @After
    public void flags() {
        Constants.backupInProgress = false;
        Constants.restoreInProgress = false;
        Constants.updateInProgress = false;
    }

    /**
     * Runs the filter on a GET of the URI (with query string, if any).
     *
     * @return the address redirected to, or null when the request went on down the chain
     */
    private String filter(Filter filter, String uri) throws Exception {
        String path = uri.contains("?") ? uri.substring(0, uri.indexOf('?')) : uri;
        String query = uri.contains("?") ? uri.substring(uri.indexOf('?') + 1) : null;
        HttpSession httpSession = (HttpSession) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { HttpSession.class }, (proxy, method, args) -> {
                    switch (method.getName()) {
                    case "getAttribute":
                        return session.get(args[0]);
                    case "setAttribute":
                        return session.put((String) args[0], args[1]);
                    default:
                        return null;
                    }
                });
        HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { HttpServletRequest.class }, (proxy, method, args) -> {
                    switch (method.getName()) {
                    case "getSession":
                        return httpSession;
                    case "getRequestURL":
                        return new StringBuffer("http://localhost:8080" + path);
                    case "getRequestURI":
                        return path;
                    case "getContextPath":
                        return "/ubersvn";
                    case "getServletPath": // without the path parameters, as the container gives it
                        return path.substring("/ubersvn".length()).replaceAll(";[^/]*", "");
                    case "getQueryString":
                        return query;
                    default:
                        return null;
                    }
                });
        String[] redirect = new String[1];
        HttpServletResponse response = (HttpServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { HttpServletResponse.class }, (proxy, method, args) -> {
                    if (method.getName().equals("sendRedirect")) {
                        redirect[0] = (String) args[0];
                    }
                    return method.getName().startsWith("encode") ? args[0] : null;
                });
        boolean[] passed = new boolean[1];
        FilterChain chain = (req, res) -> passed[0] = true;
        filter.doFilter(request, response, chain);
        assertEquals("either redirected or passed on", redirect[0] == null, passed[0]);
        return redirect[0];
    }

    /** Puts a signed-in user into the session, as LoginBean.login() does. */
    private void signIn(String userName, boolean systemAdmin) throws Exception {
        LoginBean login = new LoginBean();
        login.updateUser(UserManager.getUserByName(userName));
        Field sysAdmin = LoginBean.class.getDeclaredField("sysAdmin");
        sysAdmin.setAccessible(true);
        sysAdmin.setBoolean(login, systemAdmin);
        session.put("login", login);
    }

    private static void createUser(String userName, boolean systemAdmin, boolean purchaser) throws Exception {
        UserDAO user = UsersTestSetup.newUser(userName, "secret");
        user.setSystemAdmin(systemAdmin);
        user.setPurchaser(purchaser);
        UserManager.createUser(UserDAO.getSystemUser(), user, false);
    }

    @Test
    public void aConfigurationComesFirstThenItsPagesAreClosed() throws Exception {
        ConfigurationFilter filter = new ConfigurationFilter();
        assertFalse(BackupPaths.isServerConfigured());
        assertEquals(CONFIGURATION, filter(filter, DASHBOARD));
        assertEquals(CONFIGURATION, filter(filter, WELCOME));
        assertNull(filter(filter, CONFIGURATION));
        assertNull(filter(filter, "/ubersvn/images/greenlight.png"));
        assertNull(filter(filter, "/ubersvn/javax.faces.resource/primefaces.js.jsf"));

        createUser("firstadmin", true, true);
        assertEquals(WELCOME, filter(filter, CONFIGURATION));
        assertNull(filter(filter, DASHBOARD));
    }

    @Test
    public void signInIsRequiredAndTheRequestedPageIsRemembered() throws Exception {
        AuthenticationFilter filter = new AuthenticationFilter();
        assertEquals(WELCOME, filter(filter, "/ubersvn/views/platform/users/viewUsers.jsf?page=2"));
        assertEquals("/ubersvn/views/platform/users/viewUsers.jsf?page=2", session.get("from"));
        assertNull(filter(filter, WELCOME));
        assertNull(filter(filter, "/ubersvn/views/platform/shared/welcomeReset.jsf"));
        assertNull(filter(filter, "/ubersvn/commithook"));
        assertNull(filter(filter, "/ubersvn/images/redlight.png"));
        assertEquals(WELCOME, filter(filter, "/ubersvn/views/platform/users/viewUsers.jsf;x.png"));
        assertEquals(WELCOME, filter(filter, "/ubersvn/views/platform/users/viewUsers.jsf;javax.faces.resource"));
    }

    @Test
    public void administrationPagesAreForSystemAdministratorsOnly() throws Exception {
        AuthenticationFilter filter = new AuthenticationFilter();
        createUser("plainuser", false, false);
        signIn("plainuser", false);
        assertEquals(DASHBOARD, filter(filter, "/ubersvn/views/platform/administration/administrationStatus.jsf"));
        assertNull(filter(filter, "/ubersvn/views/platform/repository/viewRepositories.jsf"));
        assertEquals("a signed-in user goes past the sign-in page", DASHBOARD, filter(filter, WELCOME));

        createUser("adminuser", true, false);
        signIn("adminuser", true);
        assertNull(filter(filter, "/ubersvn/views/platform/administration/administrationStatus.jsf"));
    }

    @Test
    public void anUpdateInProgressShowsItsPageToSignedInUsers() throws Exception {
        AuthenticationFilter filter = new AuthenticationFilter();
        createUser("updateuser", false, false);
        signIn("updateuser", false);
        Constants.updateInProgress = true;
        assertEquals("/ubersvn/updateInProgress.jsf", filter(filter, DASHBOARD));
        assertNull(filter(filter, "/ubersvn/updateInProgress.jsf"));
    }

    @Test
    public void backupAndRestoreShowTheirPages() throws Exception {
        MaintenanceFilter filter = new MaintenanceFilter();
        assertNull(filter(filter, DASHBOARD));
        Constants.backupInProgress = true;
        assertEquals("/ubersvn/backupInProgress.jsf", filter(filter, DASHBOARD));
        assertNull(filter(filter, "/ubersvn/backupInProgress.jsf"));
        assertNull(filter(filter, "/ubersvn/views/welcome.jsf"));
        assertNull(filter(filter, WELCOME)); // the sign-in page, where a visitor is sent from the page above
        Constants.backupInProgress = false;
        Constants.restoreInProgress = true;
        assertEquals("/ubersvn/restoreInProgress.jsf", filter(filter, DASHBOARD));
        assertNull(filter(filter, "/ubersvn/restoreInProgress.jsf"));
    }

    @Test
    public void noProtocolSwitchWithoutSsl() throws Exception {
        ProtocolSwitchFilter filter = new ProtocolSwitchFilter();
        filter.init(null);
        assertNull(filter(filter, DASHBOARD));
    }

    @Test
    public void storePagesFollowTheRoles() throws Exception {
        StoreAccessFilter filter = new StoreAccessFilter();
        String configuration = "/ubersvn/views/platform/uberApps/productConfiguration.jsf";
        String account = "/ubersvn/views/platform/uberApps/viewAppsAccount.jsf";
        String purchase = "/ubersvn/views/platform/uberApps/productPurchase.jsf";

        createUser("buyer", false, true);
        signIn("buyer", false);
        assertEquals(STORE, filter(filter, configuration));
        assertNull(filter(filter, account));
        assertNull(filter(filter, purchase));

        createUser("storeadmin", true, false);
        signIn("storeadmin", true);
        assertEquals(STORE, filter(filter, account));
        assertNull(filter(filter, configuration));

        createUser("nobody", false, false);
        signIn("nobody", false);
        assertEquals(STORE, filter(filter, purchase));
        assertNull(filter(filter, STORE));
    }

    @Test
    public void eachStorePageIsOpenToTheRolesThatUseIt() throws Exception {
        createUser("shopadmin", true, true);
        assertStorePagesClosed("shopadmin", true);
        createUser("shopper", false, true);
        assertStorePagesClosed("shopper", false, "productConfiguration", "viewInstalledApps");
        createUser("appadmin", true, false);
        assertStorePagesClosed("appadmin", true, "storeRegistration", "viewAppsAccount", "editAppsAccount");
        createUser("visitor", false, false);
        assertStorePagesClosed("visitor", false, "productPurchase", "productActivation", "productConfiguration",
                "storeRegistration", "viewAppsAccount", "editAppsAccount", "viewInstalledApps", "viewRequestedApps");
    }

    /** Signs the user in and checks that exactly the given store pages send them back to the store. */
    private void assertStorePagesClosed(String userName, boolean systemAdmin, String... closed) throws Exception {
        signIn(userName, systemAdmin);
        List<String> closedPages = Arrays.asList(closed);
        for (String page : new String[] { "viewStore", "productProfile", "requestProduct", "productPurchase",
                "productActivation", "productConfiguration", "storeRegistration", "viewAppsAccount", "editAppsAccount",
                "viewInstalledApps", "viewRequestedApps" }) {
            assertEquals(userName + " opens " + page, closedPages.contains(page) ? STORE : null,
                    filter(new StoreAccessFilter(), "/ubersvn/views/platform/uberApps/" + page + ".jsf"));
        }
    }
}
