package com.dalbetra.ubersvn.jsf.managedBeans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dalbetra.ubersvn.admin.UserManager;
import com.dalbetra.ubersvn.admin.UsersTestSetup;
import com.dalbetra.ubersvn.common.Messages;
import com.dalbetra.ubersvn.constants.Constants.SubscriptionState;
import com.dalbetra.ubersvn.dao.UserDAO;
import com.dalbetra.ubersvn.entities.ProductEntity;
import com.dalbetra.ubersvn.entities.UserEntity;
import com.dalbetra.ubersvn.jsf.listeners.MultiPageMessagesListener;
import com.dalbetra.ubersvn.persistence.BaseDAO;
import com.dalbetra.ubersvn.persistence.UserRepository;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.faces.application.FacesMessage;
import javax.faces.component.html.HtmlPanelGroup;
import javax.faces.context.FacesContext;
import javax.persistence.EntityManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.primefaces.event.FileUploadEvent;
import org.primefaces.model.UploadedFile;

/**
 * The users page: an uploaded CSV or htpasswd file makes a user of each good line and shows each bad
 * line with its reason; of the checked users, those who may not be deleted are kept and named.
 */
public class UserBeansTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Map<String, Object> session = new HashMap<String, Object>();

    private Map<String, String[]> parameters;

    private static int run = 0;

    private String admin;

    @Before
    public void signInAnAdministrator() throws Exception {
        UsersTestSetup.start(folder.getRoot());
        admin = "admin" + (++run);
        UserDAO user = UsersTestSetup.newUser(admin, "secret");
        user.setSystemAdmin(true);
        UserManager.createUser(UserDAO.getSystemUser(), user, false);
        parameters = new TestFacesContext(session).open().parameterValues;
        LoginBean login = new LoginBean();
        login.updateUser(UserManager.getUserByName(admin));
        session.put("login", login);
    }

    @After
    public void signOut() {
        TestFacesContext.clear();
    }

    /** What the file upload component hands to the page's listener. */
    private static void upload(UserManagedBean bean, String fileName, String content) {
        byte[] bytes = content.getBytes(StandardCharsets.UTF_8);
        UploadedFile file = (UploadedFile) Proxy.newProxyInstance(UserBeansTest.class.getClassLoader(),
                new Class<?>[] { UploadedFile.class }, (proxy, method, args) -> {
                    switch (method.getName()) {
                    case "getFileName":
                        return fileName;
                    case "getInputstream":
                        return new ByteArrayInputStream(bytes);
                    case "getSize":
                        return (long) bytes.length;
                    case "getContents":
                        return bytes;
                    default:
                        return null;
                    }
                });
        bean.handleFileUpload(new FileUploadEvent(new HtmlPanelGroup(), file));
    }

    /** The texts of the messages shown now and of those kept for the next page. */
    @SuppressWarnings("unchecked")
    private List<String> shown() {
        List<String> texts = new ArrayList<String>();
        List<FacesMessage> messages = new ArrayList<FacesMessage>(((TestFacesContext) FacesContext.getCurrentInstance()).messages);
        if (session.get(MultiPageMessagesListener.SESSION_KEY) != null) {
            messages.addAll((List<FacesMessage>) session.get(MultiPageMessagesListener.SESSION_KEY));
        }
        for (FacesMessage message : messages) {
            texts.add(message.getSummary());
        }
        return texts;
    }

    @Test
    public void csvUploadImportsTheGoodLinesAndShowsEachBadOneWithItsReason() throws Exception {
        UserManager.createUser(UserDAO.getSystemUser(), UsersTestSetup.newUser("takencsv", "pw"), false);
        UserManagedBean bean = new UserManagedBean();

        upload(bean, "users.csv", "\uFEFFgood1,Good One,good1@example.org,pw1\n"
                + "a-name-of-more-than-25-chars,Long,long@example.org,pw\n"
                + "bad:name,Colon,colon@example.org,pw\n"
                + "takencsv,Taken Again,taken@example.org,pw\n"
                + ",No Name,noname@example.org,pw\n"
                + "too,few,fields\n");

        List<String> shown = shown();
        assertTrue(shown.contains(Messages.getMessage("UsersImportedDetail", 1, 5)));
        assertTrue(shown.contains(Messages.getMessage("UserImportFailedExcedeLength", "a-name-of-more-than-25-chars", 25)));
        assertTrue(shown.contains(Messages.getMessage("UserImportFailedInvalidChar", "bad:name")));
        assertTrue(shown.contains(Messages.getMessage("UserImportFailedUsernameExists", "takencsv")));
        assertTrue(shown.contains(Messages.getMessage("UserImportFailedInvalidUsername", "")));
        assertTrue(shown.contains(Messages.getMessage("CSVUserImportFailedInvalidFormat", "too,few,fields")));
        assertEquals("Good One", UserManager.authenticate("good1", "pw1").getRealName());
        assertEquals("takencsv Real", UserManager.getUserByName("takencsv").getRealName());
        assertEquals("/views/platform/users/viewUsers?faces-redirect=true", bean.uploadRedirect());
        assertFalse(shown().contains(Messages.getMessage("NoFileSpecifiedForUpload")));
    }

    @Test
    public void htpasswdUploadImportsTheGoodLinesAndShowsEachBadOneWithItsReason() throws Exception {
        UserManager.createUser(UserDAO.getSystemUser(), UsersTestSetup.newUser("takenht", "pw"), false);
        UserManagedBean bean = new UserManagedBean();

        upload(bean, "svn.htpasswd", "good2:{SHA}+lRLOJ7zm22PceMc3aXYUXeyOyk=\n"
                + "takenht:{SHA}+lRLOJ7zm22PceMc3aXYUXeyOyk=\n"
                + "no hash here\n");

        List<String> shown = shown();
        assertTrue(shown.contains(Messages.getMessage("UsersImportedDetail", 1, 2)));
        assertTrue(shown.contains(Messages.getMessage("UserImportFailedUsernameExists", "takenht")));
        assertTrue(shown.contains(Messages.getMessage("PasswordUserImportFailedInvalidFormat", "no hash here")));
        assertEquals("good2", UserManager.authenticate("good2", "imported2").getUserName());
        UserManager.authenticate("takenht", "pw");
    }

    @Test
    public void checkedUsersWhoMayNotBeDeletedAreKept() throws Exception {
        UserDAO system = UserDAO.getSystemUser();
        UserManager.createUser(system, UsersTestSetup.newUser("plain" + run, "pw"), false);
        UserManager.createUser(system, UsersTestSetup.newUser("buyer" + run, "pw"), false);
        EntityManager em = BaseDAO.getInstance().getEntityManager();
        try {
            em.getTransaction().begin();
            ProductEntity app = new ProductEntity();
            app.setProductId("jenkins");
            app.setName("Jenkins");
            app.setState(SubscriptionState.ACTIVE);
            app.setPurchaseUser(em.find(UserEntity.class,
                    UserRepository.getInstance().findUserByName("buyer" + run).getId()));
            em.persist(app);
            em.getTransaction().commit();
        } finally {
            em.close();
        }
        parameters.put("del", new String[] { admin, "buyer" + run, "plain" + run });
        UserManagedBean bean = new UserManagedBean();

        bean.setUsersToDelete();
        assertEquals("/views/platform/users/viewUsers?faces-redirect=true", bean.deleteUsers());

        List<String> shown = shown();
        assertTrue(shown.contains(Messages.getMessage("usersDeletedPermissionFailure", admin,
                Messages.getMessage("userCannotDeleteSelf"))));
        assertTrue(shown.contains(Messages.getMessage("usersDeletedPermissionFailure", "buyer" + run,
                "This user has an active uberApps app associated with them.")));
        assertTrue(shown.contains(Messages.getMessage("usersDeleted", 1)));
        assertTrue(UserManager.userExists(admin));
        assertTrue(UserManager.userExists("buyer" + run));
        assertFalse(UserManager.userExists("plain" + run));
    }
}
