package com.dalbetra.ubersvn.services.license;

import com.dalbetra.ubersvn.admin.BackupPaths;
import com.dalbetra.ubersvn.constants.Constants;
import com.dalbetra.ubersvn.constants.Constants.SubscriptionState;
import com.dalbetra.ubersvn.entities.ProductEntity;
import com.dalbetra.ubersvn.integration.ump.HardwareIdProvider;
import com.dalbetra.ubersvn.persistence.BaseDAO;
import com.dalbetra.ubersvn.ump.common.UmpConstants;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

/**
 * Reads the licences of the uberApps products. A licence is what the UMP server issued with a
 * product's subscription, kept in {@code <home>/conf/licenses/<product id>.lic}: a properties text
 * with the keys {@code UmpConstants.LIC_KEY_*}. A licence holds for the product it names, until its
 * renewal date, on the hardware it names (or on any, for {@code "OPEN"}). Every few minutes the
 * licences that hold go to {@link Constants#licenseInfo}; a product without one that holds can no
 * longer be used: it becomes PAID_INACTIVE (AVAILABLE if it was never subscribed to).
 */
public class ProductLicenseThread extends Thread {

    private static final Logger logger = Logger.getLogger(ProductLicenseThread.class.getPackage().getName());

    private static final long READ_INTERVAL_MILLIS = 5 * 60 * 1000;

    private volatile boolean running = true;

    public ProductLicenseThread(String name) {
        super(name);
        setDaemon(true);
    }

    @Override
    public void run() {
        while (running) {
            try {
                readLicenses();
            } catch (RuntimeException e) {
                logger.error("Could not read the product licences: " + e.getMessage());
            }
            try {
                Thread.sleep(READ_INTERVAL_MILLIS);
            } catch (InterruptedException e) {
                break;
            }
        }
    }

    /**
     * Ends the reading after the current pass; interrupt the thread to end its wait.
     */
    public void shutdown() {
        running = false;
    }

    /**
     * Reads every product's licence into {@link Constants#licenseInfo} and takes out of use the
     * products whose licence does not hold.
     */
    public static synchronized void readLicenses() {
        EntityManager em = BaseDAO.getInstance().getEntityManager();
        try {
            em.getTransaction().begin();
            for (ProductEntity product : em.createQuery("select p from ProductEntity p", ProductEntity.class)
                    .getResultList()) {
                Properties license = readValidLicense(product);
                if (license != null) {
                    Constants.licenseInfo.put(product.getName(), license);
                    continue;
                }
                Constants.licenseInfo.remove(product.getName());
                SubscriptionState state = product.getState();
                if (state == SubscriptionState.ACTIVE || state == SubscriptionState.PENDING_ACTIVE
                        || (state == SubscriptionState.AVAILABLE && product.getSubscriptionId() != null)) {
                    product.setState(product.getSubscriptionId() != null ? SubscriptionState.PAID_INACTIVE
                            : SubscriptionState.AVAILABLE);
                    logger.warn(product.getName() + " has no valid licence and is now " + product.getState());
                }
            }
            em.getTransaction().commit();
        } finally {
            if (em.getTransaction().isActive()) {
                em.getTransaction().rollback();
            }
            em.close();
        }
        ExtensionVisibility.refresh();
    }

    /**
     * @return the product's licence when it has a subscription and a licence that holds, else null
     */
    public static Properties readValidLicense(ProductEntity product) {
        byte[] data = readLicense(product.getProductId());
        if (product.getSubscriptionId() == null || data == null) {
            return null;
        }
        Properties license = parse(data);
        String hardwareId = license.getProperty(UmpConstants.LIC_KEY_HWID, "");
        try {
            Date renewal = new SimpleDateFormat(UmpConstants.DATE_FORMAT, Locale.ENGLISH)
                    .parse(license.getProperty(UmpConstants.LIC_KEY_PRODUCT_RENEWAL_DATE, ""));
            if (product.getName().equals(license.getProperty(UmpConstants.LIC_KEY_PRODUCT_NAME))
                    && renewal.after(new Date())
                    && (hardwareId.equals(UmpConstants.LIC_FREE_HARDWARE_VALUE)
                            || hardwareId.equals(HardwareIdProvider.getHardwareId()))) {
                return license;
            }
        } catch (ParseException e) {
            logger.warn("The licence of " + product.getName() + " has no readable renewal date");
        }
        return null;
    }

    /**
     * @return the licence as issued, or null when the product has none
     */
    public static byte[] readLicense(String productId) {
        File file = getLicenseFile(productId);
        try {
            return file.isFile() ? Files.readAllBytes(file.toPath()) : null;
        } catch (IOException e) {
            logger.error("Could not read " + file + ": " + e.getMessage());
            return null;
        }
    }

    /**
     * Keeps the licence the UMP server issued for the product, in place of the one before.
     */
    public static void storeLicense(String productId, byte[] license) throws IOException {
        File file = getLicenseFile(productId);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), license);
    }

    public static void deleteLicense(String productId) {
        getLicenseFile(productId).delete();
    }

    /**
     * @return the keys and values of a licence
     */
    public static Properties parse(byte[] license) {
        Properties properties = new Properties();
        try {
            properties.load(new ByteArrayInputStream(license));
        } catch (IOException | IllegalArgumentException e) {
            logger.warn("Unreadable licence: " + e.getMessage());
        }
        return properties;
    }

    private static File getLicenseFile(String productId) {
        return new File(BackupPaths.getConfigDirectory() + File.separator + "licenses",
                new File(productId).getName() + ".lic");
    }
}
