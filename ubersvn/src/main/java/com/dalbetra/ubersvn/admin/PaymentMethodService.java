package com.dalbetra.ubersvn.admin;

import com.dalbetra.ubersvn.admin.exception.BillingException;
import com.dalbetra.ubersvn.admin.exceptions.UmpServiceException;
import com.dalbetra.ubersvn.common.AccessChecker;
import com.dalbetra.ubersvn.common.ServiceException;
import com.dalbetra.ubersvn.dao.PaymentMethodDAO;
import com.dalbetra.ubersvn.dao.UserDAO;
import com.dalbetra.ubersvn.entities.PaymentMethodEntity;
import com.dalbetra.ubersvn.entities.UserEntity;
import com.dalbetra.ubersvn.integration.ump.exceptions.ManagedPaymentsException;
import com.dalbetra.ubersvn.persistence.BaseDAO;
import com.dalbetra.ubersvn.persistence.UserRepository;
import com.dalbetra.ubersvn.persistence.exception.UserNotFoundException;
import com.dalbetra.ubersvn.store.subscription.exceptions.SubscriptionServiceException;
import com.dalbetra.ubersvn.subscription.UmpSubscriptionClient;
import com.dalbetra.ubersvn.ump.common.dto.PaymentMethodDTO;
import com.dalbetra.ubersvn.ump.common.dto.PaymentMethodsDTO;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.persistence.EntityManager;

/**
 * The payment cards of the users. A card is registered with the UMP server first
 * ({@link UmpSubscriptionClient#registerPaymentMethod}); the record here keeps its type, its masked
 * number and the key the UMP server gave it.
 */
public class PaymentMethodService {

    /**
     * @return the user's cards; none when the user is unknown
     */
    public static List<PaymentMethodDAO> getPaymentMethods(UserDAO user) {
        try {
            UserEntity entity = user == null ? null : UserRepository.getInstance().getUserById(user.getId());
            if (entity != null) {
                return new UserDAO(entity).getPaymentMethods();
            }
        } catch (UserNotFoundException e) {
            // none
        }
        return new ArrayList<PaymentMethodDAO>();
    }

    /**
     * Keeps the record of a card the UMP server registered for the user.
     *
     * @throws BillingException if the UMP server gave the card no key
     * @throws ServiceException if the user is unknown
     */
    public static void addPaymentMethod(UserDAO user, PaymentMethodDAO paymentMethod)
            throws BillingException, ServiceException {
        AccessChecker.checkAccess(user, "addPaymentMethod");
        UUID auditId = AccessChecker.begin(user, "addPaymentMethod", paymentMethod);
        if (paymentMethod.getUmpId() == null || paymentMethod.getUmpId().isEmpty()) {
            AccessChecker.finish(auditId, false, "no UMP key");
            throw new BillingException("The card is not registered with the uberApps store", null);
        }
        EntityManager em = BaseDAO.getInstance().getEntityManager();
        try {
            em.getTransaction().begin();
            PaymentMethodEntity entity = new PaymentMethodEntity();
            entity.setUser(em.find(UserEntity.class, user.getId()));
            entity.setProvider(paymentMethod.getProvider());
            entity.setObfuscatedAccNumber(paymentMethod.getObfuscatedAccNumber());
            entity.setUmpId(paymentMethod.getUmpId());
            em.persist(entity);
            em.getTransaction().commit();
        } finally {
            if (em.getTransaction().isActive()) {
                em.getTransaction().rollback();
            }
            em.close();
        }
        AccessChecker.finish(auditId, true, null);
    }

    /**
     * Removes the record of one of the user's cards.
     *
     * @throws BillingException if the user has no such card
     * @throws ServiceException if the user is unknown
     */
    public static void deletePaymentMethod(UserDAO user, PaymentMethodDAO paymentMethod)
            throws BillingException, ServiceException {
        AccessChecker.checkAccess(user, "deletePaymentMethod");
        UUID auditId = AccessChecker.begin(user, "deletePaymentMethod", paymentMethod);
        EntityManager em = BaseDAO.getInstance().getEntityManager();
        try {
            em.getTransaction().begin();
            List<PaymentMethodEntity> found = em.createQuery("select m from PaymentMethodEntity m"
                    + " where m.user.id = :user and m.umpId = :umpId", PaymentMethodEntity.class)
                    .setParameter("user", user.getId()).setParameter("umpId", paymentMethod.getUmpId())
                    .getResultList();
            if (found.isEmpty()) {
                AccessChecker.finish(auditId, false, "no such card");
                throw new BillingException("The user has no card " + paymentMethod.getObfuscatedAccNumber(), null);
            }
            PaymentMethodEntity entity = found.get(0);
            entity.getUser().getPaymentMethods().remove(entity);
            em.remove(entity);
            em.getTransaction().commit();
        } finally {
            if (em.getTransaction().isActive()) {
                em.getTransaction().rollback();
            }
            em.close();
        }
        AccessChecker.finish(auditId, true, null);
    }

    /**
     * @return whether the user has a card
     * @throws ServiceException if the user is unknown
     */
    public static boolean hasPaymentMethods(UserDAO user) throws BillingException, ServiceException {
        AccessChecker.checkAccess(user, "hasPaymentMethods");
        return !getPaymentMethods(user).isEmpty();
    }

    /** Same as {@link #hasPaymentMethods(UserDAO)}. */
    public static boolean hasPaymentMethod(UserDAO user) throws BillingException, ServiceException {
        return hasPaymentMethods(user);
    }

    /**
     * @return whether one of the user's cards is still known to the UMP server
     * @throws BillingException if the UMP server cannot be asked
     * @throws ServiceException if the user is unknown
     */
    public static boolean hasValidPaymentMethod(UserDAO user) throws BillingException, ServiceException {
        AccessChecker.checkAccess(user, "hasValidPaymentMethod");
        PaymentMethodsDTO remote;
        try {
            remote = UmpSubscriptionClient.getPaymentMethods(umpContactId(user));
        } catch (ManagedPaymentsException | UmpServiceException | SubscriptionServiceException e) {
            throw new BillingException("The uberApps store cannot check the cards: " + e, e);
        }
        if (remote == null) {
            return false;
        }
        for (PaymentMethodDTO card : remote.getPms()) {
            for (PaymentMethodDAO local : getPaymentMethods(user)) {
                if (card.getPmId().equals(local.getUmpId())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * @return whether the user is registered with the uberApps store
     * @throws ServiceException if the user is unknown
     */
    public static boolean hasBillingAccount(UserDAO user) throws BillingException, ServiceException {
        AccessChecker.checkAccess(user, "hasBillingAccount");
        try {
            UserEntity entity = UserRepository.getInstance().getUserById(user.getId());
            return entity.isRegisteredStore() && entity.getUmpContactId() != null
                    && !entity.getUmpContactId().isEmpty();
        } catch (UserNotFoundException e) {
            throw new ServiceException();
        }
    }

    private static String umpContactId(UserDAO user) throws ServiceException {
        try {
            return UserRepository.getInstance().getUserById(user.getId()).getUmpContactId();
        } catch (UserNotFoundException e) {
            throw new ServiceException();
        }
    }
}
