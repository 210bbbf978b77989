package com.dalbetra.ubersvn.jsf.managedBeans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dalbetra.ubersvn.admin.QuicklinkService;
import com.dalbetra.ubersvn.admin.UserManager;
import com.dalbetra.ubersvn.admin.UsersTestSetup;
import com.dalbetra.ubersvn.common.Messages;
import com.dalbetra.ubersvn.dao.QuicklinkDAO;
import com.dalbetra.ubersvn.dao.UserDAO;
import com.dalbetra.ubersvn.persistence.UserRepository;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.faces.component.UIViewRoot;
import javax.faces.context.ExternalContext;
import javax.faces.context.ExternalContextWrapper;
import javax.faces.context.FacesContext;
import javax.faces.context.FacesContextWrapper;
import javax.faces.validator.ValidatorException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Rules of the administration pages: the dashboard has at most eight quick links (the preferences page
 * offers to add one only below eight), and the default LDAP URL is refused while it is the example text.
 */
public class AdministrationBeansTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Map<String, Object> session = new HashMap<String, Object>();

    private static int admins = 0;

    @Before
    public void signInAnAdministrator() throws Exception {
        UsersTestSetup.start(folder.getRoot());
        UserDAO system = UserDAO.getSystemUser();
        QuicklinkService.clearQuicklinks(system);
        for (int i = 1; i <= 8; i++) {
            QuicklinkService.addQuicklink(system, new QuicklinkDAO("Link " + i, "http://link" + i + ".example.org/"), false);
        }
        UserDAO admin = UsersTestSetup.newUser("admin" + (++admins), "secret");
        admin.setSystemAdmin(true);
        UserManager.createUser(system, admin, false);
        new Context(session);
        LoginBean login = new LoginBean();
        login.updateUser(UserManager.getUserById(UserRepository.getInstance().findUserByName(admin.getUserName()).getId()));
        session.put("login", login);
    }

    @After
    public void signOut() {
        Context.clear();
    }

    private static List<String> names(List<QuicklinkDAO> quicklinks) {
        List<String> names = new ArrayList<String>();
        for (QuicklinkDAO quicklink : quicklinks) {
            names.add(quicklink.getName());
        }
        return names;
    }

    @Test
    public void quickLinksAreCappedAtEight() throws Exception {
        AdministrationManagedBean bean = new AdministrationManagedBean();
        assertEquals(8, bean.getQuicklinks().size());
        assertTrue(bean.isQuicklinksMaxReached());

        bean.getQuicklinks().remove(0);
        assertFalse(bean.isQuicklinksMaxReached());
        // what the page's Add button does: the new link joins the list, and a blank one is offered
        bean.getQuicklink().setName("Build server");
        bean.getQuicklink().setLink("http://build.example.org/");
        bean.getQuicklinks().add(bean.getQuicklink());
        bean.quicklinkReInit();
        assertTrue(bean.isQuicklinksMaxReached());

        bean.saveUberPrefSettings();
        assertEquals(names(bean.getQuicklinks()), names(QuicklinkService.getQuicklinks()));
        assertEquals("Build server", QuicklinkService.getQuicklinks().get(7).getName());
    }

    @Test
    public void theLdapUrlIsRefusedWhileItIsTheExampleText() throws Exception {
        AdministrationManagedBean bean = new AdministrationManagedBean();
        bean.validateLDAPUrl(FacesContext.getCurrentInstance(), null,
                "ldap://ldap.example.org:389/dc=example,dc=org?uid?sub?(objectClass=*)");
        try {
            bean.validateLDAPUrl(FacesContext.getCurrentInstance(), null,
                    "enter in the form : LDAP://host:port/basedn?attribute?scope?filter");
            fail("the example text was taken as the LDAP URL");
        } catch (ValidatorException e) {
            assertEquals(Messages.get("ldapUrlMatchesDefault"), e.getFacesMessage().getSummary());
        }
    }

    /** The faces context of a request of a signed-in user: its session, and nothing else. */
    private static class Context extends FacesContextWrapper {

        private final ExternalContext external;

        Context(Map<String, Object> attributes) {
            HttpSession httpSession = (HttpSession) Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class<?>[] { HttpSession.class }, (proxy, method, args) -> {
                        if (method.getName().equals("getAttribute")) {
                            return attributes.get(args[0]);
                        } else if (method.getName().equals("setAttribute")) {
                            attributes.put((String) args[0], args[1]);
                        }
                        return null;
                    });
            HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class<?>[] { HttpServletRequest.class },
                    (proxy, method, args) -> method.getName().equals("getSession") ? httpSession : null);
            external = new ExternalContextWrapper() {
                @Override
                public ExternalContext getWrapped() {
                    return null;
                }

                @Override
                public Object getRequest() {
                    return request;
                }

                @Override
                public Object getSession(boolean create) {
                    return httpSession;
                }

                @Override
                public Map<String, Object> getSessionMap() {
                    return attributes;
                }
            };
            setCurrentInstance(this);
        }

        static void clear() {
            setCurrentInstance(null);
        }

        @Override
        public FacesContext getWrapped() {
            return null;
        }

        @Override
        public UIViewRoot getViewRoot() {
            return null;
        }

        @Override
        public ExternalContext getExternalContext() {
            return external;
        }
    }
}
