package com.dalbetra.ubersvn.services.ump;

import com.dalbetra.ubersvn.admin.exceptions.UmpServiceException;
import com.dalbetra.ubersvn.entities.ProductEntity;
import com.dalbetra.ubersvn.integration.ump.HardwareIdProvider;
import com.dalbetra.ubersvn.integration.ump.exceptions.ManagedPaymentsException;
import com.dalbetra.ubersvn.persistence.BaseDAO;
import com.dalbetra.ubersvn.services.license.ProductLicenseThread;
import com.dalbetra.ubersvn.store.subscription.exceptions.SubscriptionServiceException;
import com.dalbetra.ubersvn.subscription.UmpSubscriptionClient;
import com.dalbetra.ubersvn.ump.common.UmpConstants;

import java.io.IOException;
import java.util.List;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

/**
 * Asks the UMP server every few hours about the licence of each subscribed product: for a licence
 * bound to other hardware than this machine's whether it may move here
 * ({@link UmpSubscriptionClient#checkHardwareKeyChange}), else whether it has been renewed
 * ({@link UmpSubscriptionClient#checkLicenseExpiry}). A new licence replaces the old one and the
 * licences are read again ({@link ProductLicenseThread#readLicenses()}); a check that is refused or
 * fails leaves the licence as it was.
 */
public class UmpPollerThread extends Thread {

    private static final Logger logger = Logger.getLogger(UmpPollerThread.class.getPackage().getName());

    private static final long POLL_INTERVAL_MILLIS = 6 * 60 * 60 * 1000;

    private volatile boolean running = true;

    public UmpPollerThread(String name) {
        super(name);
        setDaemon(true);
    }

    @Override
    public void run() {
        while (running) {
            try {
                checkLicenses();
            } catch (RuntimeException e) {
                logger.error("Could not check the product licences: " + e.getMessage());
            }
            try {
                Thread.sleep(POLL_INTERVAL_MILLIS);
            } catch (InterruptedException e) {
                break;
            }
        }
    }

    /**
     * Ends the polling after the current poll; interrupt the thread to end its wait.
     */
    public void shutdown() {
        running = false;
    }

    /**
     * Checks the licence of every subscribed product with the UMP server once.
     */
    public static void checkLicenses() {
        List<ProductEntity> products;
        EntityManager em = BaseDAO.getInstance().getEntityManager();
        try {
            products = em.createQuery("select p from ProductEntity p where p.subscriptionId is not null",
                    ProductEntity.class).getResultList();
        } finally {
            em.close();
        }
        String hardwareId = HardwareIdProvider.getHardwareId();
        for (ProductEntity product : products) {
            byte[] license = ProductLicenseThread.readLicense(product.getProductId());
            if (license == null) {
                continue;
            }
            String licensed = ProductLicenseThread.parse(license).getProperty(UmpConstants.LIC_KEY_HWID, "");
            try {
                byte[] renewed;
                if (licensed.equals(UmpConstants.LIC_FREE_HARDWARE_VALUE) || licensed.equals(hardwareId)) {
                    renewed = UmpSubscriptionClient.checkLicenseExpiry(product.getSubscriptionId(), license);
                } else {
                    renewed = UmpSubscriptionClient.checkHardwareKeyChange(product.getSubscriptionId(), license,
                            hardwareId);
                }
                if (renewed != null) {
                    ProductLicenseThread.storeLicense(product.getProductId(), renewed);
                    logger.info("The licence of " + product.getName() + " was renewed");
                }
            } catch (SubscriptionServiceException e) {
                logger.warn("The UMP server refused the licence check of " + product.getName());
            } catch (UmpServiceException | ManagedPaymentsException | IOException e) {
                logger.warn("The licence check of " + product.getName() + " failed: " + e.getMessage());
            }
        }
        ProductLicenseThread.readLicenses();
    }
}
