package com.dalbetra.ubersvn.jsf.managedBeans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dalbetra.ubersvn.admin.BackupPaths;
import com.dalbetra.ubersvn.admin.ProductService;
import com.dalbetra.ubersvn.admin.UserManager;
import com.dalbetra.ubersvn.admin.UsersTestSetup;
import com.dalbetra.ubersvn.constants.Constants;
import com.dalbetra.ubersvn.dao.ConfigurationsDAO;
import com.dalbetra.ubersvn.dao.UserDAO;
import com.dalbetra.ubersvn.jsf.listeners.MultiPageMessagesListener;
import com.dalbetra.ubersvn.persistence.UserRepository;
import com.dalbetra.ubersvn.services.email.EmailSender;
import com.dalbetra.ubersvn.stubs.ump.UmpServer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.faces.application.FacesMessage;
import javax.faces.context.FacesContext;
import javax.mail.internet.MimeMessage;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.icegreen.greenmail.junit.GreenMailRule;
import com.icegreen.greenmail.util.ServerSetupTest;

/**
 * The uberApps store's rules as its page beans drive them against the UMP stand-in: where the product
 * page sends a user to buy or activate an app, a purchase that the store answers unpaid, and the
 * licence's limit on an app's named users. (Which roles may open which store page is StoreAccessFilter's
 * rule, tested in FiltersTest.)
 */
public class StoreBeansTest {

    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    private static final String PRODUCT_PAGE = "/views/platform/uberApps/productProfile.jsf?faces-redirect=true";

    @Rule
    public GreenMailRule smtp = new GreenMailRule(ServerSetupTest.SMTP.dynamicPort());

    private static UmpServer ump;
    private static int users;

    /** The session of the signed-in user. */
    private final Map<String, Object> session = new HashMap<String, Object>();

    /** The messages shown on the current page. */
    private List<FacesMessage> shown;

    @BeforeClass
    public static void start() throws Exception {
        UsersTestSetup.start(folder.newFolder("home"));
        for (String name : new String[] { "u1", "u2", "u3", "u4" }) {
            UserManager.createUser(UserDAO.getSystemUser(), UsersTestSetup.newUser(name, "secret"), false);
        }
        ump = UmpServer.start(0);
        Constants.setUmpServerOverride("http://localhost:" + ump.getPort() + "/ump");
    }

    @AfterClass
    public static void stop() {
        ump.stop();
        Constants.setUmpServerOverride("");
    }

    @After
    public void leavePage() {
        FacesContext context = FacesContext.getCurrentInstance();
        if (context != null) {
            context.release();
        }
    }

    /** Creates a user with a name of its own and signs in as that user. */
    private UserDAO signIn(String name, boolean systemAdmin) throws Exception {
        UserDAO user = UsersTestSetup.newUser(name + (++users), "secret");
        user.setSystemAdmin(systemAdmin);
        user.setPurchaser(true);
        UserManager.createUser(UserDAO.getSystemUser(), user, false);
        LoginBean login = new LoginBean();
        login.updateUser(UserManager.getUserById(UserRepository.getInstance().findUserByName(user.getUserName())
                .getId()));
        session.put("login", login);
        shown = new TestFacesContext(session).open().messages;
        return login.getUser();
    }

    /** Registers the signed-in user with the store and adds a card, on the registration and account pages. */
    private void registerWithCard() {
        StoreRegistrationManagedBean registration = new StoreRegistrationManagedBean();
        registration.setCountry("Ireland");
        registration.setBillingAddress1("1 Main Street");
        assertEquals("/views/platform/uberApps/viewAppsAccount.jsf?faces-redirect=true", registration.register());
        StoreAccountManagedBean account = new StoreAccountManagedBean();
        account.setCardType("Visa");
        account.setCardNumber("4111111111111111");
        account.setCardExpiryMonth("12");
        account.setCardExpiryYear("2030");
        account.addPaymentMethod();
    }

    /** Opens the product page of the app, as its productId view parameter does. */
    private StoreProductManagedBean productPage(String productId) {
        StoreProductManagedBean page = new StoreProductManagedBean();
        page.setProductId(productId);
        page.loadProduct();
        return page;
    }

    /** Opens a purchase, activation or configuration page of the app with the plan and the user's first card. */
    private StorePurchaseManagedBean purchasePage(String productId) {
        StorePurchaseManagedBean page = new StorePurchaseManagedBean();
        page.setProductId(productId);
        page.loadProduct();
        page.setSelectedPaymentMethod(new PaymentMethodsManagedBean().getPaymentMethods().get(0));
        return page;
    }

    /** @return the texts of the messages kept for the next page */
    @SuppressWarnings("unchecked")
    private List<String> keptMessages() {
        List<String> texts = new ArrayList<String>();
        List<FacesMessage> kept = (List<FacesMessage>) session.get(MultiPageMessagesListener.SESSION_KEY);
        for (FacesMessage message : kept == null ? new ArrayList<FacesMessage>() : kept) {
            texts.add(message.getSummary());
        }
        return texts;
    }

    @Test
    public void theProductPageSendsAUserToRegisterToBuyAndOnlyAnAdministratorToActivate() throws Exception {
        signIn("buyer", false);
        StoreProductManagedBean page = productPage("jenkins");
        assertEquals("/views/platform/uberApps/storeRegistration.jsf?faces-redirect=true", page.viewProductPurchase());
        assertEquals("[Please register with the uberApps store first.]", keptMessages().toString());
        assertEquals("jenkins", session.get("productLastSelectedId"));

        registerWithCard();
        assertEquals("/views/platform/uberApps/productPurchase.jsf?faces-redirect=true&productId=jenkins",
                productPage("jenkins").viewProductPurchase());
        assertEquals("", page.viewProductActivate());

        signIn("admin", true);
        assertEquals("/views/platform/uberApps/productActivation.jsf?faces-redirect=true&productId=jenkins",
                productPage("jenkins").viewProductActivate());
    }

    @Test
    public void anUnpaidPurchaseIsDeclinedAndTheBuyerIsToldOnTheProductPage() throws Exception {
        signIn("buyer", false);
        registerWithCard();
        StorePurchaseManagedBean page = purchasePage("multisite");
        page.setSelectedPriceOption("Yearly");
        page.checkBuy();
        assertEquals("1500.00", page.getConfirmPrice());

        assertEquals(PRODUCT_PAGE + "&productId=multisite", page.buy());
        assertEquals("[The uberApps store refused the subscription: the payment was declined, the app is not paid for.]",
                keptMessages().toString());
        assertNull(ProductService.fetchProduct("multisite").getSubscriptionId());
    }

    @Test
    public void anAppTakesNoMoreNamedUsersThanItsLicenceAllows() throws Exception {
        ump.markPaid("jenkins");
        signIn("admin", true);
        registerWithCard();
        StorePurchaseManagedBean purchase = purchasePage("jenkins");
        purchase.setSelectedPriceOption("Monthly, 3 users");
        assertEquals(PRODUCT_PAGE + "&productId=jenkins", purchase.buy());
        assertTrue(keptMessages().isEmpty());

        StorePurchaseManagedBean configuration = purchasePage("jenkins");
        assertEquals(3, configuration.getNumbetOfUsers());
        for (String name : new String[] { "u1", "u2", "u3", "u4" }) {
            configuration.setWizardUserName(name);
            configuration.addWizardUser();
        }
        assertEquals("[u1, u2, u3]", configuration.getUsersToAdd().toString());
        assertEquals("This app can be used by 3 users only.", shown.get(shown.size() - 1).getSummary());
    }

    @Test
    public void aStorePageGoesBackToTheStoreOnceWhenTheStoreIsNotAvailable() throws Exception {
        signIn("buyer", false);
        TestFacesContext context = (TestFacesContext) FacesContext.getCurrentInstance();
        assertEquals(0, new StorePurchaseManagedBean().getNumbetOfUsers());
        Constants.setUmpServerOverride("http://localhost:1/ump");
        try {
            productPage("jenkins");
            assertEquals("[viewStore.jsf?faces-redirect=true]", context.redirects.toString());
            StorePurchaseManagedBean purchase = new StorePurchaseManagedBean();
            purchase.setProductId("jenkins");
            purchase.loadProduct();
            assertEquals(2, context.redirects.size());
        } finally {
            Constants.setUmpServerOverride("http://localhost:" + ump.getPort() + "/ump");
        }
    }

    @Test
    public void aRequestForAnAppIsMailedOnlyToTheAdministratorsAndPurchasers() throws Exception {
        Map<String, Object> settings = new HashMap<String, Object>();
        settings.put(ConfigurationsDAO.EMAIL_ENABLED, true);
        settings.put(ConfigurationsDAO.SMTP_HOST, "localhost");
        settings.put(ConfigurationsDAO.SMTP_PORT, String.valueOf(smtp.getSmtp().getPort()));
        settings.put(ConfigurationsDAO.SMTP_FROM_ADDRESS, "ubersvn@example.org");
        BackupPaths.saveConfigurations(new UserDAO(), settings);
        EmailSender sender = new EmailSender();
        sender.initialize();
        try {
            signIn("asker", false);
            session.put("productToPurchase", ProductService.fetchProduct("multisite"));
            assertEquals("/views/platform/uberApps/viewStore.jsf?faces-redirect=true",
                    new StoreRequestManagedBean().request());
            // The mails go out in turn: this one comes after every mail of the request.
            EmailSender.sendEmail("last@example.org", "last", "last");

            Set<String> handlers = new TreeSet<String>(Set.of("last@example.org"));
            for (UserDAO user : UserManager.getAllUsers()) {
                if (user.isSystemAdmin() || user.isPurchaser()) {
                    handlers.add(user.getEmailAddress());
                }
            }
            assertTrue(smtp.waitForIncomingEmail(10000, handlers.size()));
            Set<String> recipients = new TreeSet<String>();
            for (MimeMessage mail : smtp.getReceivedMessages()) {
                recipients.add(mail.getAllRecipients()[0].toString());
            }
            assertFalse(recipients.contains("u1@example.org"));
            assertEquals(handlers, recipients);
        } finally {
            sender.shutdown();
        }
    }
}
