package com.dalbetra.ubersvn.admin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dalbetra.ubersvn.admin.exception.ActiveAppException;
import com.dalbetra.ubersvn.admin.exception.ProductLoadException;
import com.dalbetra.ubersvn.admin.exceptions.UmpServiceException;
import com.dalbetra.ubersvn.constants.Constants;
import com.dalbetra.ubersvn.constants.Constants.SubscriptionState;
import com.dalbetra.ubersvn.dao.PaymentMethodDAO;
import com.dalbetra.ubersvn.dao.ProductDAO;
import com.dalbetra.ubersvn.dao.UserDAO;
import com.dalbetra.ubersvn.entities.PackageEntity;
import com.dalbetra.ubersvn.entities.UserEntity;
import com.dalbetra.ubersvn.persistence.BaseDAO;
import com.dalbetra.ubersvn.persistence.UserRepository;
import com.dalbetra.ubersvn.services.license.ExtensionVisibility;
import com.dalbetra.ubersvn.services.license.ProductLicenseThread;
import com.dalbetra.ubersvn.services.ump.UmpPollerThread;
import com.dalbetra.ubersvn.store.subscription.exceptions.SubscriptionServiceException;
import com.dalbetra.ubersvn.stubs.ump.UmpServer;
import com.dalbetra.ubersvn.stubs.updates.UpdateServer;
import com.dalbetra.ubersvn.subscription.UmpSubscriptionClient;
import com.dalbetra.ubersvn.ump.common.dto.SubscriptionDTO;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import javax.persistence.EntityManager;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

/**
 * The uberApps store against the UMP stand-in: accounts and cards, the catalogue, purchases that are
 * declined unless the test marks the product paid, refused licence checks, and a store that is down.
 */
public class UberAppsStoreTest {

    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    private static final UserDAO admin = UserDAO.getSystemUser();
    private static int users;

    private UmpServer ump;
    private HttpServer updates;

    @BeforeClass
    public static void startServer() throws Exception {
        UsersTestSetup.start(folder.newFolder("home"));
        for (String name : new String[] { "u1", "u2", "u3", "u4" }) {
            UserManager.createUser(admin, UsersTestSetup.newUser(name, "pw"), false);
        }
    }

    @Before
    public void startStandIns() throws Exception {
        EntityManager em = BaseDAO.getInstance().getEntityManager();
        em.getTransaction().begin();
        em.createNativeQuery("delete from product_users").executeUpdate();
        em.createQuery("delete from ProductEntity").executeUpdate();
        em.createQuery("delete from PackageEntity").executeUpdate();
        em.getTransaction().commit();
        em.close();
        FileUtils.deleteDirectory(new File(BackupPaths.getConfigDirectory(), "licenses"));
        Constants.refreshLicenseInfo();

        ump = UmpServer.start(0);
        Constants.setUmpServerOverride("http://localhost:" + ump.getPort() + "/ump");
        File packages = folder.newFolder();
        FileUtils.writeStringToFile(new File(packages, "jenkins-1.424-1.tar.bz2"), "payload", "UTF-8");
        updates = UpdateServer.start(0, packages);
        Constants.setUpdateServerOverride("http://localhost:" + updates.getAddress().getPort() + "/updates");
    }

    @After
    public void stopStandIns() {
        ump.stop();
        updates.stop(0);
        Constants.setUmpServerOverride("");
        Constants.setUpdateServerOverride("");
    }

    /** A new user registered with the store, with a card. */
    private static UserDAO buyer() throws Exception {
        String name = "buyer" + (++users);
        UserManager.createUser(admin, UsersTestSetup.newUser(name, "pw"), false);
        UserDAO user = UserManager.getUserByName(name);
        UserEntity entity = UserRepository.getInstance().findUserByName(name);
        entity.setBillingFirstName("Bea");
        entity.setBillingCountry("Ireland");
        entity.setUmpContactId(UmpSubscriptionClient.registerUser(user, entity));
        entity.setRegisteredStore(true);
        UserRepository.getInstance().updateUser(entity);

        PaymentMethodDAO card = new PaymentMethodDAO();
        card.setProvider("Visa");
        card.setObfuscatedAccNumber("xxxx-xxxx-xxxx-1111");
        card.setUmpId(UmpSubscriptionClient.registerPaymentMethod(user, "12", "2030", "4111111111111111", "Visa"));
        PaymentMethodService.addPaymentMethod(user, card);
        return user;
    }

    private static ProductDAO product(String id) throws Exception {
        return ProductService.fetchProduct(id);
    }

    /** Subscribes, then records the subscription as StorePurchaseManagedBean.buy() does. */
    private static SubscriptionDTO buy(UserDAO user, ProductDAO product) throws Exception {
        SubscriptionDTO subscription = UmpSubscriptionClient.subscribeToProduct(user,
                PaymentMethodService.getPaymentMethods(user).get(0), product.getPriceOptions().get(0));
        FeatureFlags.setProductState(user, product, SubscriptionState.AVAILABLE);
        FeatureFlags.applySubscription(user, product, subscription);
        return subscription;
    }

    @Test
    public void aStoreAccountAndACardAreRegistered() throws Exception {
        UserDAO user = buyer();

        assertTrue(UserRepository.getInstance().findUserByName(user.getUserName()).getUmpContactId().startsWith("A"));
        assertTrue(PaymentMethodService.hasBillingAccount(user));
        assertTrue(PaymentMethodService.hasPaymentMethods(user));
        assertTrue(PaymentMethodService.hasValidPaymentMethod(user));
        assertEquals("xxxx-xxxx-xxxx-1111",
                PaymentMethodService.getPaymentMethods(user).get(0).getObfuscatedAccNumber());
        assertFalse(PaymentMethodService.hasBillingAccount(UserManager.getUserByName("u1")));
    }

    @Test
    public void theCatalogueIsListedWithTheLocalState() throws Exception {
        FeatureFlags.setProductState(buyer(), product("multisite"), SubscriptionState.PAID_INACTIVE);

        List<ProductDAO> products = ProductService.listProducts();
        assertEquals("Jenkins", products.get(0).getName());
        assertEquals(SubscriptionState.AVAILABLE, products.get(0).getState());
        assertEquals("jenkins-monthly", products.get(0).getPriceOptions().get(0).getChargeId());
        assertEquals("9.99", products.get(0).getPriceOptions().get(0).getPrice().toString());
        assertEquals(SubscriptionState.PAID_INACTIVE, products.get(1).getState());
    }

    @Test
    public void anUnpaidPurchaseLeavesTheProductNotBoughtAndSaysWhy() throws Exception {
        UserDAO user = buyer();
        ProductDAO jenkins = product("jenkins");
        try {
            buy(user, jenkins);
            fail("bought without paying");
        } catch (UmpServiceException e) {
            assertTrue(e.getCause().getMessage(), e.getCause().getMessage().contains("Payment declined: Jenkins"));
        }
        assertEquals(null, product("jenkins").getSubscriptionId());
        assertFalse(ProductService.canDownload(user, jenkins));
        try {
            FeatureFlags.setProductState(user, jenkins, SubscriptionState.ACTIVE);
            fail("activated without paying");
        } catch (ActiveAppException e) {
            assertTrue(e.getMessage().contains("has to be bought first"));
        }
        assertFalse(FeatureFlags.isEnabled("Jenkins"));
    }

    @Test
    public void aRefusedLicenceCheckLeavesTheLicenceAsItWas() throws Exception {
        ump.markPaid("jenkins");
        SubscriptionDTO subscription = buy(buyer(), product("jenkins"));
        byte[] license = ProductLicenseThread.readLicense("jenkins");

        try {
            UmpSubscriptionClient.checkLicenseExpiry(subscription.getSubscriptionId(), license);
            fail("licence check passed");
        } catch (SubscriptionServiceException expected) {
        }
        UmpPollerThread.checkLicenses();

        assertArrayEquals(license, ProductLicenseThread.readLicense("jenkins"));
        assertEquals("3", Constants.licenseInfo.get("Jenkins").getProperty("uberApps.numberOfUsers"));
    }

    @Test
    public void aPaidProductIsBoughtDownloadedAndInstalledAndLimitsItsNamedUsers() throws Exception {
        ump.markPaid("jenkins");
        UserDAO user = buyer();
        ProductDAO jenkins = product("jenkins");
        assertEquals("9.99", UmpSubscriptionClient.checkSubscriptions(jenkins.getPriceOptions().get(0)).getPrice()
                .toString());

        buy(user, jenkins);
        assertTrue(ProductService.canDownload(user, jenkins));
        FeatureFlags.setProductState(user, jenkins, SubscriptionState.PENDING_ACTIVE);
        jenkins.setVisibleToAll(false);
        FeatureFlags.updateProductUsers(user, "jenkins", Arrays.asList("u1", "u2", "u3"));
        FeatureFlags.saveProduct(user, jenkins);
        FeatureFlags.setProductState(user, jenkins, SubscriptionState.ACTIVE);
        ExtensionVisibility.applyVisibility();
        FileUtils.writeStringToFile(new File(BackupPaths.getInstallPath(), "bin/pkgtool.jar"), "", "UTF-8");
        ProductService.installProduct(user, jenkins);
        Constants.setUpdateInProgress(false);

        assertTrue(new File(BackupPaths.getInstallPath(), "downloads/jenkins-1.424-1.tar.bz2").isFile());
        EntityManager em = BaseDAO.getInstance().getEntityManager();
        assertEquals(PackageService.INSTALLING, em.find(PackageEntity.class, "jenkins").getStatus());
        em.close();
        assertEquals(SubscriptionState.ACTIVE, product("jenkins").getState());
        assertTrue(FeatureFlags.isEnabled("Jenkins"));
        assertEquals(Integer.valueOf(3), ExtensionVisibility.getUserLimit("Jenkins"));
        assertTrue(ExtensionVisibility.isVisible("Jenkins", "u3"));
        assertFalse(ExtensionVisibility.isVisible("Jenkins", "u4"));
        try {
            FeatureFlags.updateProductUsers(user, "jenkins", Arrays.asList("u1", "u2", "u3", "u4"));
            fail("more named users than the licence allows");
        } catch (ActiveAppException e) {
            assertTrue(e.getMessage().contains("licensed for 3 users"));
        }
        assertEquals(Arrays.asList("u1", "u2", "u3"), ProductService.getProductUsers("jenkins"));
    }

    @Test
    public void aStoppedStoreIsNotAvailable() throws Exception {
        UserDAO user = buyer();
        ump.stop();

        try {
            ProductService.listProducts();
            fail("catalogue without a store");
        } catch (ProductLoadException e) {
            assertTrue(e.getMessage().contains("not available"));
        }
        try {
            UmpSubscriptionClient.getMppKey(UserRepository.getInstance().findUserByName(user.getUserName())
                    .getUmpContactId());
            fail("payment pages without a store");
        } catch (UmpServiceException expected) {
        }
    }
}
