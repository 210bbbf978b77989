package com.dalbetra.ubersvn.admin;

import com.dalbetra.ubersvn.admin.exception.ActiveAppException;
import com.dalbetra.ubersvn.admin.exceptions.UmpServiceException;
import com.dalbetra.ubersvn.common.AccessChecker;
import com.dalbetra.ubersvn.common.ServiceException;
import com.dalbetra.ubersvn.constants.Constants;
import com.dalbetra.ubersvn.constants.Constants.SubscriptionState;
import com.dalbetra.ubersvn.dao.ProductDAO;
import com.dalbetra.ubersvn.dao.ProductRequestDAO;
import com.dalbetra.ubersvn.dao.UserDAO;
import com.dalbetra.ubersvn.entities.ProductEntity;
import com.dalbetra.ubersvn.entities.ProductRequestEntity;
import com.dalbetra.ubersvn.entities.UserEntity;
import com.dalbetra.ubersvn.integration.ump.exceptions.ManagedPaymentsException;
import com.dalbetra.ubersvn.persistence.BaseDAO;
import com.dalbetra.ubersvn.repository.exception.ProductRequestException;
import com.dalbetra.ubersvn.services.license.ExtensionVisibility;
import com.dalbetra.ubersvn.services.license.ProductLicenseThread;
import com.dalbetra.ubersvn.store.subscription.exceptions.SubscriptionServiceException;
import com.dalbetra.ubersvn.subscription.UmpSubscriptionClient;
import com.dalbetra.ubersvn.ump.common.dto.SubscriptionDTO;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceException;

import org.apache.log4j.Logger;

/**
 * The state of the uberApps products installed on this server.
 * <p>
 * Each product this server has dealt with is kept as a ProductEntity: its state (AVAILABLE,
 * PENDING_ACTIVE once downloaded, ACTIVE once installed, PAID_INACTIVE when its licence no longer
 * holds), its UMP subscription, whether every user sees it and its named users. A product can only be
 * downloaded or installed while it has a subscription and a licence that holds (see
 * {@link ProductLicenseThread}). Users' requests for products are kept as ProductRequestEntity.
 */
public class FeatureFlags {

    private static final Logger logger = Logger.getLogger(FeatureFlags.class.getPackage().getName());

    /**
     * @param productName the name of a product, e.g. "Jenkins" or "Multisite"
     * @return true when that product is installed and active
     */
    public static boolean isEnabled(String productName) {
        EntityManager em = BaseDAO.getInstance().getEntityManager();
        try {
            Number count = (Number) em.createQuery(
                    "select count(p) from ProductEntity p where p.name = :name and p.state = :state")
                    .setParameter("name", productName).setParameter("state", SubscriptionState.ACTIVE)
                    .getSingleResult();
            return count.longValue() > 0;
        } finally {
            em.close();
        }
    }

    /**
     * Moves a product to a new state. Downloading (PENDING_ACTIVE) and installing (ACTIVE) need the
     * product's subscription and a licence that holds.
     *
     * @throws ActiveAppException if the product is not licensed to this server
     * @throws ServiceException if there is no acting user
     */
    public static void setProductState(UserDAO user, ProductDAO product, SubscriptionState state)
            throws ActiveAppException, ServiceException {
        if (user == null) {
            throw new ServiceException();
        }
        UUID auditId = AccessChecker.begin(user, "setProductState", product.getId(), state);
        EntityManager em = BaseDAO.getInstance().getEntityManager();
        try {
            em.getTransaction().begin();
            ProductEntity entity = findProduct(em, product.getId());
            if (entity == null) {
                entity = new ProductEntity();
                entity.setProductId(product.getId());
                entity.setName(product.getName());
                entity.setVisibleToAll(product.isVisibleToAll());
                em.persist(entity);
            }
            if ((state == SubscriptionState.PENDING_ACTIVE || state == SubscriptionState.ACTIVE)
                    && ProductLicenseThread.readValidLicense(entity) == null) {
                String reason = product.getName() + " is not licensed to this server: it has to be bought first";
                AccessChecker.finish(auditId, false, reason);
                throw new ActiveAppException(reason);
            }
            entity.setState(state);
            em.getTransaction().commit();
        } finally {
            rollbackAndClose(em);
        }
        product.setState(state);
        AccessChecker.finish(auditId, true, null);
    }

    /**
     * Records the subscription the UMP server made for a product bought by the user, and keeps the
     * licence that came with it.
     *
     * @throws ActiveAppException if there is no subscription with a licence, or it cannot be kept
     */
    public static void applySubscription(UserDAO user, ProductDAO product, SubscriptionDTO subscription)
            throws ActiveAppException {
        if (user == null || subscription == null || subscription.getSubscriptionId() == null
                || subscription.getProductLicense() == null) {
            throw new ActiveAppException("The uberApps store made no subscription to " + product.getName());
        }
        UUID auditId = AccessChecker.begin(user, "applySubscription", product.getId(),
                subscription.getSubscriptionId());
        try {
            ProductLicenseThread.storeLicense(product.getId(), subscription.getProductLicense());
        } catch (IOException e) {
            AccessChecker.finish(auditId, false, e.getMessage());
            throw new ActiveAppException("The licence of " + product.getName() + " cannot be kept: " + e.getMessage());
        }
        EntityManager em = BaseDAO.getInstance().getEntityManager();
        try {
            em.getTransaction().begin();
            ProductEntity entity = findProduct(em, product.getId());
            if (entity == null) {
                entity = new ProductEntity();
                entity.setProductId(product.getId());
                entity.setName(product.getName());
                entity.setState(SubscriptionState.AVAILABLE);
                entity.setVisibleToAll(product.isVisibleToAll());
                em.persist(entity);
            }
            entity.setSubscriptionId(subscription.getSubscriptionId());
            entity.setPurchaseUser(em.find(UserEntity.class, user.getId()));
            em.getTransaction().commit();
        } finally {
            rollbackAndClose(em);
        }
        product.setSubscriptionId(subscription.getSubscriptionId());
        AccessChecker.finish(auditId, true, null);
        ProductLicenseThread.readLicenses();
    }

    /**
     * Makes these users the product's named users, the only ones who see it unless it is visible to
     * all. The product's licence may limit how many there are.
     *
     * @throws ActiveAppException if the product is unknown here, a user is unknown or there are more
     *             users than the licence allows
     * @throws ServiceException if there is no acting user
     */
    public static void updateProductUsers(UserDAO user, String productId, List<String> userNames)
            throws ActiveAppException, ServiceException {
        if (user == null) {
            throw new ServiceException();
        }
        UUID auditId = AccessChecker.begin(user, "updateProductUsers", productId, userNames);
        EntityManager em = BaseDAO.getInstance().getEntityManager();
        try {
            em.getTransaction().begin();
            ProductEntity product = findProduct(em, productId);
            if (product == null) {
                throw failed(auditId, "The product " + productId + " has not been bought here");
            }
            Properties license = ProductLicenseThread.readValidLicense(product);
            if (license != null) {
                Constants.licenseInfo.put(product.getName(), license);
            }
            Integer limit = ExtensionVisibility.getUserLimit(product.getName());
            if (limit != null && limit > 0 && userNames.size() > limit) {
                throw failed(auditId, product.getName() + " is licensed for " + limit + " users only");
            }
            for (UserEntity named : em.createQuery("select u from UserEntity u join u.products p where p.id = :id",
                    UserEntity.class).setParameter("id", product.getId()).getResultList()) {
                named.getProducts().removeIf(p -> p.getId() == product.getId());
            }
            for (String userName : userNames) {
                List<UserEntity> found = em.createQuery("select u from UserEntity u where u.userName = :name",
                        UserEntity.class).setParameter("name", userName).getResultList();
                if (found.isEmpty()) {
                    throw failed(auditId, "There is no user " + userName);
                }
                found.get(0).getProducts().add(product);
            }
            em.getTransaction().commit();
        } finally {
            rollbackAndClose(em);
        }
        AccessChecker.finish(auditId, true, null);
        ExtensionVisibility.refresh();
    }

    /**
     * Stores whether every user sees the product.
     *
     * @throws ActiveAppException if the product is unknown here
     * @throws ServiceException if there is no acting user
     */
    public static void saveProduct(UserDAO user, ProductDAO product) throws ActiveAppException, ServiceException {
        if (user == null) {
            throw new ServiceException();
        }
        UUID auditId = AccessChecker.begin(user, "saveProduct", product.getId(), product.isVisibleToAll());
        EntityManager em = BaseDAO.getInstance().getEntityManager();
        try {
            em.getTransaction().begin();
            ProductEntity entity = findProduct(em, product.getId());
            if (entity == null) {
                throw failed(auditId, "The product " + product.getName() + " has not been bought here");
            }
            entity.setVisibleToAll(product.isVisibleToAll());
            em.getTransaction().commit();
        } finally {
            rollbackAndClose(em);
        }
        AccessChecker.finish(auditId, true, null);
        ExtensionVisibility.refresh();
    }

    /**
     * @return the products bought or installed here, by name
     */
    public static List<ProductDAO> listInstalledProducts() throws ActiveAppException {
        List<ProductDAO> products = new ArrayList<ProductDAO>();
        EntityManager em = BaseDAO.getInstance().getEntityManager();
        try {
            for (ProductEntity entity : em.createQuery("select p from ProductEntity p where p.subscriptionId"
                    + " is not null or p.state <> :available order by p.name", ProductEntity.class)
                    .setParameter("available", SubscriptionState.AVAILABLE).getResultList()) {
                products.add(new ProductDAO(entity));
            }
        } catch (PersistenceException e) {
            throw new ActiveAppException("The installed apps cannot be read: " + e.getMessage());
        } finally {
            em.close();
        }
        return products;
    }

    /**
     * Cancels the product's subscription with the UMP server; once it is cancelled the product is
     * AVAILABLE again and its licence is gone. When the UMP server does not cancel it, nothing changes.
     */
    public static void cancelProductSubscription(UserDAO user, ProductDAO product) {
        if (product == null || product.getSubscriptionId() == null) {
            return;
        }
        try {
            UmpSubscriptionClient.deleteSubscription(user, product.getSubscriptionId());
        } catch (ServiceException | ManagedPaymentsException | UmpServiceException | SubscriptionServiceException e) {
            logger.error("The subscription to " + product.getName() + " was not cancelled: " + e);
            return;
        }
        EntityManager em = BaseDAO.getInstance().getEntityManager();
        try {
            em.getTransaction().begin();
            ProductEntity entity = findProduct(em, product.getId());
            if (entity != null) {
                entity.setSubscriptionId(null);
                entity.setState(SubscriptionState.AVAILABLE);
            }
            em.getTransaction().commit();
        } finally {
            rollbackAndClose(em);
        }
        ProductLicenseThread.deleteLicense(product.getId());
        Constants.licenseInfo.remove(product.getName());
        product.setSubscriptionId(null);
        product.setState(SubscriptionState.AVAILABLE);
        ExtensionVisibility.refresh();
    }

    /**
     * Keeps a user's request that the product be bought, or that they be given access to it.
     *
     * @throws ActiveAppException if the request cannot be stored
     * @throws ServiceException if there is no acting user
     */
    public static void submitProductRequest(UserDAO user, ProductDAO product, String notes, String requestFor)
            throws ActiveAppException, ServiceException {
        if (user == null) {
            throw new ServiceException();
        }
        UUID auditId = AccessChecker.begin(user, "submitProductRequest", product.getId(), requestFor);
        ProductRequestEntity request = new ProductRequestEntity();
        request.setProductId(product.getId());
        request.setProductName(product.getName());
        request.setRequester(user.getUserName());
        request.setNotes(notes);
        request.setRequestFor(requestFor);
        EntityManager em = BaseDAO.getInstance().getEntityManager();
        try {
            em.getTransaction().begin();
            em.persist(request);
            em.getTransaction().commit();
        } catch (PersistenceException e) {
            throw failed(auditId, "The request cannot be stored: " + e.getMessage());
        } finally {
            rollbackAndClose(em);
        }
        AccessChecker.finish(auditId, true, null);
    }

    /**
     * @return the users' requests for products, oldest first, each with the product's state here
     */
    public static List<ProductRequestDAO> getRequestedProducts() throws ActiveAppException {
        List<ProductRequestDAO> requests = new ArrayList<ProductRequestDAO>();
        EntityManager em = BaseDAO.getInstance().getEntityManager();
        try {
            for (ProductRequestEntity entity : em.createQuery("select r from ProductRequestEntity r order by r.id",
                    ProductRequestEntity.class).getResultList()) {
                ProductEntity local = findProduct(em, entity.getProductId());
                ProductDAO product = local != null ? new ProductDAO(local) : new ProductDAO();
                product.setId(entity.getProductId());
                product.setName(entity.getProductName());
                ProductRequestDAO request = new ProductRequestDAO();
                request.setId(entity.getId());
                request.setProduct(product);
                request.setRequester(entity.getRequester());
                request.setNotes(entity.getNotes());
                request.setRequestFor(entity.getRequestFor());
                requests.add(request);
            }
        } catch (PersistenceException e) {
            throw new ActiveAppException("The requested apps cannot be read: " + e.getMessage());
        } finally {
            em.close();
        }
        return requests;
    }

    /**
     * @throws ProductRequestException if there is no such request
     */
    public static void removeProductRequest(ProductRequestDAO request) throws ProductRequestException {
        EntityManager em = BaseDAO.getInstance().getEntityManager();
        try {
            em.getTransaction().begin();
            ProductRequestEntity entity = em.find(ProductRequestEntity.class, request.getId());
            if (entity == null) {
                throw new ProductRequestException();
            }
            em.remove(entity);
            em.getTransaction().commit();
        } finally {
            rollbackAndClose(em);
        }
    }

    /**
     * @return the product kept here under the store's product id, or null
     */
    static ProductEntity findProduct(EntityManager em, String productId) {
        List<ProductEntity> found = em.createQuery("select p from ProductEntity p where p.productId = :id",
                ProductEntity.class).setParameter("id", productId).getResultList();
        return found.isEmpty() ? null : found.get(0);
    }

    private static ActiveAppException failed(UUID auditId, String reason) {
        AccessChecker.finish(auditId, false, reason);
        return new ActiveAppException(reason);
    }

    private static void rollbackAndClose(EntityManager em) {
        if (em.getTransaction().isActive()) {
            em.getTransaction().rollback();
        }
        em.close();
    }
}
