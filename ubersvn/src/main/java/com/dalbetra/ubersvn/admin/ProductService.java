package com.dalbetra.ubersvn.admin;

import com.dalbetra.ubersvn.admin.exception.ProductLoadException;
import com.dalbetra.ubersvn.admin.exceptions.UmpServiceException;
import com.dalbetra.ubersvn.common.ServiceException;
import com.dalbetra.ubersvn.constants.Constants;
import com.dalbetra.ubersvn.dao.PackageDAO;
import com.dalbetra.ubersvn.dao.ProductDAO;
import com.dalbetra.ubersvn.dao.UserDAO;
import com.dalbetra.ubersvn.entities.PackageEntity;
import com.dalbetra.ubersvn.entities.ProductEntity;
import com.dalbetra.ubersvn.integration.ump.exceptions.ManagedPaymentsException;
import com.dalbetra.ubersvn.persistence.BaseDAO;
import com.dalbetra.ubersvn.services.license.ProductLicenseThread;
import com.dalbetra.ubersvn.store.subscription.exceptions.SubscriptionServiceException;
import com.dalbetra.ubersvn.subscription.UmpSubscriptionClient;
import com.dalbetra.ubersvn.ump.common.dto.ProductCatalogueDTO;
import com.dalbetra.ubersvn.ump.common.dto.ProductCatalogueDTO.PayloadDTO;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

/**
 * The uberApps store as this server sees it: the products of the UMP server's catalogue for this
 * installation, each with its state here (see {@link FeatureFlags}). A product with a payload is
 * installed by a component package of the update server, which goes the way of a component update
 * ({@link PackageService}): downloaded into the home, then installed by the package tool.
 */
public class ProductService {

    private static final Logger logger = Logger.getLogger(ProductService.class.getPackage().getName());

    /**
     * @return the store's products, each with its state here
     * @throws ProductLoadException if the store is not available
     */
    public static List<ProductDAO> listProducts() throws ProductLoadException {
        List<ProductDAO> products = readCatalogue().getProducts();
        EntityManager em = BaseDAO.getInstance().getEntityManager();
        try {
            for (ProductDAO product : products) {
                ProductEntity local = FeatureFlags.findProduct(em, product.getId());
                if (local != null) {
                    product.setState(local.getState());
                    product.setSubscriptionId(local.getSubscriptionId());
                    product.setVisibleToAll(local.isVisibleToAll());
                }
            }
        } finally {
            em.close();
        }
        return products;
    }

    /**
     * @return the store's product with this id, with its state here; null when the store has none
     * @throws ProductLoadException if the store is not available
     */
    public static ProductDAO fetchProduct(String productId) throws ProductLoadException {
        for (ProductDAO product : listProducts()) {
            if (product.getId().equals(productId)) {
                return product;
            }
        }
        return null;
    }

    /**
     * @return the user names of the product's named users
     */
    public static Collection<String> getProductUsers(String productId) {
        EntityManager em = BaseDAO.getInstance().getEntityManager();
        try {
            return em.createQuery("select u.userName from UserEntity u join u.products p where p.productId = :id"
                    + " order by u.userName", String.class).setParameter("id", productId).getResultList();
        } finally {
            em.close();
        }
    }

    /**
     * Downloads the package that installs the product into the home, when the product is licensed to
     * this server.
     *
     * @return true when the package is downloaded
     */
    public static boolean canDownload(UserDAO user, ProductDAO product) {
        if (user == null || !isLicensed(product.getId())) {
            return false;
        }
        PayloadDTO payload;
        try {
            payload = readCatalogue().getPayloads().get(product.getId());
        } catch (ProductLoadException e) {
            logger.error(e.getMessage());
            return false;
        }
        if (payload == null) {
            logger.error("The store names no package for " + product.getName());
            return false;
        }
        EntityManager em = BaseDAO.getInstance().getEntityManager();
        try {
            em.getTransaction().begin();
            PackageEntity entity = em.find(PackageEntity.class, payload.getPackageName());
            if (entity == null) {
                entity = new PackageEntity();
                entity.setName(payload.getPackageName());
                em.persist(entity);
            }
            if (!PackageService.INSTALLING.equals(entity.getStatus())) {
                entity.setAvailableVersion(payload.getVersion());
                entity.setStatus(PackageService.AVAILABLE);
            }
            em.getTransaction().commit();
        } finally {
            if (em.getTransaction().isActive()) {
                em.getTransaction().rollback();
            }
            em.close();
        }
        return PackageService.downloadPackage(user, packageOf(payload));
    }

    /**
     * Hands the downloaded package of a product with a payload to the package tool; a product without
     * one has nothing to install.
     *
     * @throws ProductLoadException if the product is not licensed to this server, or its package is not
     *             downloaded or cannot be installed
     */
    public static void installProduct(UserDAO user, ProductDAO product) throws ProductLoadException {
        if (!product.isUberPayload()) {
            return;
        }
        if (!isLicensed(product.getId())) {
            throw new ProductLoadException(product.getName() + " is not licensed to this server", null);
        }
        PayloadDTO payload = readCatalogue().getPayloads().get(product.getId());
        if (payload == null) {
            throw new ProductLoadException("The store names no package for " + product.getName(), null);
        }
        try {
            Constants.setUpdateInProgress(true);
            PackageService.installPackages(user, Collections.singletonList(packageOf(payload)));
        } catch (ServiceException | IOException e) {
            throw new ProductLoadException("Could not install " + product.getName() + ": " + e.getMessage(), e);
        }
    }

    private static boolean isLicensed(String productId) {
        EntityManager em = BaseDAO.getInstance().getEntityManager();
        try {
            ProductEntity local = FeatureFlags.findProduct(em, productId);
            return local != null && ProductLicenseThread.readValidLicense(local) != null;
        } finally {
            em.close();
        }
    }

    private static PackageDAO packageOf(PayloadDTO payload) {
        PackageDAO pkg = new PackageDAO();
        pkg.setName(payload.getPackageName());
        pkg.setAvailableVersion(payload.getVersion());
        return pkg;
    }

    private static ProductCatalogueDTO readCatalogue() throws ProductLoadException {
        ProductCatalogueDTO catalogue;
        try {
            catalogue = UmpSubscriptionClient.getProductCatalogue();
        } catch (ManagedPaymentsException | UmpServiceException e) {
            Throwable reason = e.getCause() != null ? e.getCause() : e;
            throw new ProductLoadException("The uberApps store is not available: " + reason.getMessage(), e);
        } catch (SubscriptionServiceException e) {
            throw new ProductLoadException("The uberApps store refused to send its catalogue", e);
        }
        if (catalogue == null) {
            throw new ProductLoadException("The uberApps store sent no catalogue", null);
        }
        return catalogue;
    }
}
