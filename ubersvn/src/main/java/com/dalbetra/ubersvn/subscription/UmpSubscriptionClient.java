/*
 * Wraps the UMP REST endpoints used for billing: each public static method builds a URL from
 * Constants.resolveUmpUrl() plus a resource path, calls UmpHttpClient with a GET, a form POST, a
 * form send or a DELETE, and then casts or returns the reply. Failures are mostly translated the
 * same way. Connection errors become UmpServiceException, auth errors become
 * SubscriptionServiceException, ManagedPaymentsException is rewrapped, and parse errors are
 * printed, leaving the method's default result of null or an empty string. Methods taking a
 * UserDAO reject a null one with ServiceException, and most of them call AccessChecker.checkAccess
 * first. The install ID read through BackupPaths is the shared value: it is the product catalogue
 * key, the named users' uberKey and the suffix of the account uberKey.
 */
package com.dalbetra.ubersvn.subscription;

import com.dalbetra.ubersvn.admin.BackupPaths;
import com.dalbetra.ubersvn.admin.exceptions.UmpServiceException;
import com.dalbetra.ubersvn.store.subscription.exceptions.SubscriptionServiceException;
import com.dalbetra.ubersvn.common.AccessChecker;
import com.dalbetra.ubersvn.common.ServiceException;
import com.dalbetra.ubersvn.persistence.exception.UserNotFoundException;
import com.dalbetra.ubersvn.persistence.UserRepository;
import com.dalbetra.ubersvn.integration.ump.HardwareIdProvider;
import com.dalbetra.ubersvn.integration.ump.UmpHttpClient;
import com.dalbetra.ubersvn.integration.ump.UmpJsonSerializer;
import com.dalbetra.ubersvn.integration.ump.exceptions.ManagedPaymentsException;
import com.dalbetra.ubersvn.integration.ump.exceptions.UmpAuthException;
import com.dalbetra.ubersvn.integration.ump.exceptions.UmpConnectionException;
import com.dalbetra.ubersvn.integration.ump.exceptions.UmpParseException;
import com.dalbetra.ubersvn.constants.Constants;
import com.dalbetra.ubersvn.dao.PaymentMethodDAO;
import com.dalbetra.ubersvn.dao.ProductPriceOptionDAO;
import com.dalbetra.ubersvn.dao.UserDAO;
import com.dalbetra.ubersvn.entities.UserEntity;
import com.dalbetra.ubersvn.ump.common.dto.LicenseDTO;
import com.dalbetra.ubersvn.ump.common.dto.MppDTO;
import com.dalbetra.ubersvn.ump.common.dto.NamedUserDTO;
import com.dalbetra.ubersvn.ump.common.dto.NamedUsersDTO;
import com.dalbetra.ubersvn.ump.common.dto.PaymentMethodsDTO;
import com.dalbetra.ubersvn.ump.common.dto.ProductCatalogueDTO;
import com.dalbetra.ubersvn.ump.common.dto.SubscriptionCheckDTO;
import com.dalbetra.ubersvn.ump.common.dto.SubscriptionDTO;
import com.dalbetra.ubersvn.ump.common.dto.UmpDTO;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.apache.log4j.Logger;

/**
 * Client-side UMP integration helper which talks to the REST web services exposed by UMP to provide access to <br>
 * data and services such as: payment methods, current subscriptions and available product catalogue.
 */
public class UmpSubscriptionClient {

    /**
     * The logger is looked up by package name rather than class name, so its level and appenders
     * follow the package's log4j category.
     */
    private static final Logger log = Logger.getLogger(UmpSubscriptionClient.class.getPackage().getName());

    /**
     * Re-reads the install ID on every call and caches nothing here, so each method sees whatever
     * BackupPaths currently returns.
     */
    private static String getInstallId(){
        return BackupPaths.readInstallId();
    }

    /**
     * Builds the account key that createAccount sends as uberKey: a user name "admin" and install
     * ID "abc" give "admin-abc". A null install ID would appear as the text "null" through Java
     * string concatenation.
     */
    private static String buildUberKey(UserDAO userDAO){
        return userDAO.getUserName() + "-" + getInstallId();
    }

    /**
     * Asks UMP whether subscriptions exist for the price option's charge key, passed as the
     * chargeKey query parameter. The reply is cast to SubscriptionCheckDTO, so a different DTO
     * type from UmpHttpClient.get would raise ClassCastException. Returns null when the reply is
     * null or fails to parse.
     */
    public static SubscriptionCheckDTO checkSubscriptions(ProductPriceOptionDAO ppo)
            throws ManagedPaymentsException, UmpServiceException, SubscriptionServiceException {

        SubscriptionCheckDTO subscriptionCheckDTO = null;
        // The charge ID is appended to the query string exactly as returned by getChargeId.
        String checkSubscriptionsUri = Constants.resolveUmpUrl() + "/check-subscriptions"
                + "?chargeKey=" + ppo.getChargeId();
        try {
            final UmpDTO result = UmpHttpClient.get(checkSubscriptionsUri);
            if (result != null) {
                subscriptionCheckDTO = (SubscriptionCheckDTO) result;
            }
        } catch (ManagedPaymentsException eMP) {
            throw new ManagedPaymentsException(eMP);
        } catch (UmpConnectionException eUC) {
            throw new UmpServiceException(eUC);
        } catch (UmpParseException eUP) {
            // A parse failure is printed and not rethrown, so execution falls through and the
            // caller receives null.
            eUP.printStackTrace();
        } catch (UmpAuthException eUA) {
            // Auth failures surface as a SubscriptionServiceException constructed without
            // arguments.
            throw new SubscriptionServiceException();
        }
        return subscriptionCheckDTO;
    }

    /**
     * Creates a subscription in two calls. A form POST to /subscriptions/ returns the new
     * subscription key, then a GET on /subscriptions/{key} fetches the full SubscriptionDTO. The
     * contact key comes from the stored user entity, not from the UserDAO, so the user must exist
     * in UserRepository.
     */
    public static SubscriptionDTO subscribeToProduct(final UserDAO userDAO,
                                                     final PaymentMethodDAO pm,
                                                     final ProductPriceOptionDAO ppo)
            throws ServiceException, UmpServiceException, SubscriptionServiceException {
        SubscriptionDTO subscriptionDTO = null;
        String umpContactId = "";
        // get logged in userDAO entity...
        if (userDAO != null) {
            // Access is checked before any lookup or request is made; the outcome on refusal is
            // decided by AccessChecker.
            AccessChecker.checkAccess(userDAO, "subscribeToProduct");
            UserEntity userEntity = null;
            try {
                // The repository entity supplies the UMP contact ID. A missing user aborts with
                // UmpServiceException before anything is sent to UMP.
                userEntity = UserRepository.getInstance().getUserByIdWithPermissions(userDAO.getId());
            } catch (UserNotFoundException unf) {
                throw new UmpServiceException(unf);
            }
            String createSubscriptionUri = Constants.resolveUmpUrl() + "/subscriptions/";
            List<NameValuePair> formParams = new ArrayList<NameValuePair>();
            formParams.add(new BasicNameValuePair("contactKey", userEntity.getUmpContactId()));
            formParams.add(new BasicNameValuePair("paymentKey", pm.getUmpId()));
            formParams.add(new BasicNameValuePair("chargeKey", ppo.getChargeId()));
            // The hardware ID is sent with the contact, payment and charge keys, so UMP receives
            // it along with the new subscription.
            formParams.add(new BasicNameValuePair("hwId", HardwareIdProvider.getHardwareId()));

            try {
                // The POST's response body is used directly as the subscription key in the
                // follow-up URL.
                final String subscriptionKey = UmpHttpClient.postForm(
                        createSubscriptionUri, formParams);

                String subscribeUri = Constants.resolveUmpUrl() + "/subscriptions/" + subscriptionKey;
                try {
                    final UmpDTO result = UmpHttpClient.get(subscribeUri);
                    if (result != null) {
                        subscriptionDTO = (SubscriptionDTO) result;
                    }
                } catch (ManagedPaymentsException eMP) {
                    // A ManagedPaymentsException on the follow-up GET is only printed. The POST
                    // has already succeeded by then, yet the method returns null.
                    eMP.printStackTrace();
                }
            } catch (UmpConnectionException eUC) {
                throw new UmpServiceException(eUC);
            } catch (UmpParseException eUP) {
                eUP.printStackTrace();
            } catch (UmpAuthException eUA) {
                throw new SubscriptionServiceException();
            }
        } else {
            // A null UserDAO is rejected before any request is made.
            throw new ServiceException();
        }
        return subscriptionDTO;
    }

    /**
     * Fetches the product catalogue whose key is the install ID. With a null or empty install ID,
     * no request is made and null is returned.
     */
    public static ProductCatalogueDTO getProductCatalogue()
            throws ManagedPaymentsException, UmpServiceException, SubscriptionServiceException {

        ProductCatalogueDTO productCatalogue = null;

        // In UMP a product catalogue is defined by a product catalogue key...
        log.debug("Getting UMP catalogue");
        String productCatalogueKey = getInstallId();

        if (productCatalogueKey != null && !productCatalogueKey.isEmpty()) {
            String getProductCatalogueUri = Constants.resolveUmpUrl() + "/product-catalogues/" + productCatalogueKey;

            try {
                final UmpDTO result = UmpHttpClient.get(getProductCatalogueUri);
                if (result != null) {
                    // The cast assumes UMP answers this path with a ProductCatalogueDTO.
                    productCatalogue = (ProductCatalogueDTO) result;
                }
            } catch (ManagedPaymentsException eMP) {
                throw new ManagedPaymentsException(eMP);
            } catch (UmpConnectionException eUC) {
                throw new UmpServiceException(eUC);
            } catch (UmpParseException eUP) {
                eUP.printStackTrace();
            } catch (UmpAuthException eUA) {
                throw new SubscriptionServiceException();
            }
        }
        return productCatalogue;
    }

    /**
     * Resolves an MPP ID to its key through GET /mpp/{id}. A null or empty ID, a null reply or a
     * parse failure all return the empty string initialised below.
     */
    public static String getMppKey(String mppId)
            throws ManagedPaymentsException, UmpServiceException, SubscriptionServiceException {
        String mppKey = "";

        if (mppId != null && !mppId.isEmpty()) {
            String getMppUri = Constants.resolveUmpUrl() + "/mpp/" + mppId;

            try {
                final UmpDTO result = UmpHttpClient.get(getMppUri);
                if (result != null) {
                    MppDTO mppDTO = (MppDTO) result;
                    // Only the key is taken from the MppDTO; the rest of the DTO is dropped.
                    mppKey = mppDTO.getMppKey();
                }
            } catch (ManagedPaymentsException eMP) {
                throw new ManagedPaymentsException(eMP);
            } catch (UmpConnectionException eUC) {
                throw new UmpServiceException(eUC);
            } catch (UmpParseException eUP) {
                eUP.printStackTrace();
            } catch (UmpAuthException eUA) {
                throw new SubscriptionServiceException();
            }
        }
        return mppKey;
    }

    /**
     * Lists the payment methods held for a UMP contact. A null or empty contact ID returns null
     * without contacting UMP.
     */
    public static PaymentMethodsDTO getPaymentMethods(String umpContactId)
            throws ManagedPaymentsException, UmpServiceException, SubscriptionServiceException {
        PaymentMethodsDTO paymentMethodsDTO = null;
        if (umpContactId != null && !umpContactId.isEmpty()) {
            String getSubscriptionUri = Constants.resolveUmpUrl() + "/payment-methods/" + umpContactId;
            try {
                final UmpDTO result = UmpHttpClient.get(getSubscriptionUri);
                if (result != null) {
                    paymentMethodsDTO = (PaymentMethodsDTO) result;
                }
            } catch (ManagedPaymentsException eMP) {
                throw new ManagedPaymentsException(eMP);
            } catch (UmpConnectionException eUC) {
                throw new UmpServiceException(eUC);
            } catch (UmpParseException eUP) {
                eUP.printStackTrace();
            } catch (UmpAuthException eUA) {
                throw new SubscriptionServiceException();
            }
        }
        return paymentMethodsDTO;
    }

    /**
     * Makes sure a UMP account exists for the billing contact. A GET on /accounts/{contactId}
     * serves as the existence test, and only a ManagedPaymentsException from it leads to
     * createAccount. The returned number is set only on that creation path; when the lookup
     * succeeds, the result stays the empty string.
     */
    public static String registerUser(final UserDAO userDAO,
                                      final UserEntity billingEntity)
            throws ServiceException, UmpServiceException, SubscriptionServiceException {

        String accountNumber = "";

        if (userDAO != null) {
            // The permission name checked here is also the one updateContact uses.
            AccessChecker.checkAccess(userDAO, "registerUser");

            // First we must determine if the user has an existing account.
            String getAccountUri = Constants.resolveUmpUrl() + "/accounts/" + billingEntity.getUmpContactId();
            try {
                // Only whether this call throws matters; the returned DTO is never read.
                if (UmpHttpClient.get(getAccountUri) != null) {
                }
            } catch (ManagedPaymentsException eMP) {
                // no account found, so create one
                accountNumber = createAccount(userDAO, billingEntity);
            } catch (UmpConnectionException eUC) {
                // A connection failure during the lookup ends registration without attempting to
                // create an account.
                throw new UmpServiceException(eUC);
            } catch (UmpParseException eUP) {
                eUP.printStackTrace();
            } catch (UmpAuthException eUA) {
                throw new SubscriptionServiceException();
            }
        } else {
            throw new ServiceException();
        }
        return accountNumber;
    }

    /**
     * Registers a card against the logged-in user's UMP contact with a form POST to
     * /payment-methods/, and returns the card key from the response body. Expiry month and year,
     * account number and card type are forwarded exactly as given, with no checks in this method.
     */
    public static String registerPaymentMethod(final UserDAO userDAO,
                                               final String expiryMonth,
                                               final String expiryYear,
                                               final String accountNumber,
                                               final String cardType)
            throws ServiceException, UmpServiceException, SubscriptionServiceException {

        String creditCardKey = "";

        // get logged in userDAO entity...
        if (userDAO != null) {
            AccessChecker.checkAccess(userDAO, "registerPaymentMethod");

            UserEntity userEntity = null;
            try {
                userEntity = UserRepository.getInstance().getUserByIdWithPermissions(userDAO.getId());
            } catch (UserNotFoundException e) {
                e.printStackTrace();
            }

            String registerPaymentMethodUri = Constants.resolveUmpUrl() + "/payment-methods/";
            List<NameValuePair> formParams = new ArrayList<NameValuePair>();

            // The contact key is read from the repository entity, so the card is tied to the
            // stored user rather than to anything supplied by the caller.
            formParams.add(new BasicNameValuePair("contactKey", userEntity.getUmpContactId()));
            formParams.add(new BasicNameValuePair("expiresMonth", expiryMonth));
            formParams.add(new BasicNameValuePair("expiresYear", expiryYear));
            formParams.add(new BasicNameValuePair("accountNumber", accountNumber));
            formParams.add(new BasicNameValuePair("cardType", cardType));

            try {
                // The response body is the credit card key; a parse failure leaves it as the empty
                // string.
                creditCardKey = UmpHttpClient.postForm(registerPaymentMethodUri, formParams);
            } catch (UmpConnectionException eUC) {
                throw new UmpServiceException(eUC);
            } catch (UmpParseException eUP) {
                eUP.printStackTrace();
            } catch (UmpAuthException eUA) {
                throw new SubscriptionServiceException();
            }
        } else {
            throw new ServiceException();
        }
        return creditCardKey;
    }

    /**
     * Overwrites the UMP contact's billing details by sending the form to /contacts/{contactId}.
     * The access check uses the "registerUser" operation name, so the same permission governs both
     * methods.
     */
    public static void updateContact(final UserDAO userDAO, UserEntity billingEntity)
            throws ServiceException, ManagedPaymentsException ,UmpServiceException, SubscriptionServiceException {
        if (userDAO != null) {
            AccessChecker.checkAccess(userDAO, "registerUser");
            String updateContactUri = Constants.resolveUmpUrl() + "/contacts/" + billingEntity.getUmpContactId();
            // The string returned by sendBillingContact is discarded, so the caller learns of
            // success only through the absence of an exception.
            sendBillingContact(billingEntity, updateContactUri);
        } else {
            throw new ServiceException();
        }
    }


    /**
     * Deletes a subscription by key. The UserDAO is only tested for null here, and UMP's reply to
     * the DELETE is not examined.
     */
    public static void deleteSubscription(final UserDAO userDAO, String subscriptionKey)
            throws ServiceException, ManagedPaymentsException ,UmpServiceException, SubscriptionServiceException {
        if (userDAO != null) {
            String deleteSubscriptionUri = Constants.resolveUmpUrl() + "/subscriptions/" + subscriptionKey;
            try {
                // The subscription key is appended to the path unchanged; an empty key would
                // target the /subscriptions/ collection URL itself.
                UmpHttpClient.delete(deleteSubscriptionUri);
            } catch (UmpConnectionException eUC) {
                throw new UmpServiceException(eUC);
            } catch (UmpParseException eUP) {
                eUP.printStackTrace();
            } catch (UmpAuthException eUA) {
                throw new SubscriptionServiceException();
            }
        } else {
            throw new ServiceException();
        }
    }

    /**
     * Sends the nine billing fields with UmpHttpClient.sendForm, not the postForm used for
     * creation, and returns the response body, which is empty on a parse failure. The field set
     * matches createAccount's, minus the key, user name, hardware ID and security question fields.
     */
    private static String sendBillingContact(final UserEntity billingEntity,
                                             String url)
            throws UmpServiceException, SubscriptionServiceException {
        String accountNumber = "";
        List<NameValuePair> formParams = new ArrayList<NameValuePair>();
        formParams.add(new BasicNameValuePair("firstName", billingEntity.getBillingFirstName()));
        formParams.add(new BasicNameValuePair("lastName", billingEntity.getBillingLastName()));
        formParams.add(new BasicNameValuePair("address1", billingEntity.getBillingAddress1()));
        formParams.add(new BasicNameValuePair("address2", billingEntity.getBillingAddress2()));
        formParams.add(new BasicNameValuePair("city", billingEntity.getBillingTownCity()));
        formParams.add(new BasicNameValuePair("postalCode", billingEntity.getBillingZipPostCode()));
        formParams.add(new BasicNameValuePair("country", billingEntity.getBillingCountry()));
        formParams.add(new BasicNameValuePair("stateProvince", billingEntity.getBillingStateProvince()));
        formParams.add(new BasicNameValuePair("email", billingEntity.getBillingEmail()));
        try {
            // The target URL is chosen by the caller; updateContact passes the contact's own
            // resource path.
            accountNumber = UmpHttpClient.sendForm(url, formParams);
        } catch (UmpConnectionException eUC) {
            throw new UmpServiceException(eUC);
        } catch (UmpParseException eUP) {
            eUP.printStackTrace();
        } catch (UmpAuthException eUA) {
            throw new SubscriptionServiceException();
        }
        return accountNumber;
    }

    /**
     * Creates a UMP account with a POST to /accounts/, keyed by buildUberKey and carrying the user
     * name, hardware ID, billing address and security question and answer. The response body is
     * returned as the account number. Within this class, only registerUser calls it, once its
     * account lookup has thrown ManagedPaymentsException.
     */
    private static String createAccount(final UserDAO userDAO,
                                        final UserEntity billingEntity)
            throws UmpServiceException, SubscriptionServiceException {
        String accountNumber = "";

        String createAccountUri = Constants.resolveUmpUrl() + "/accounts/";
        List<NameValuePair> formParams = new ArrayList<NameValuePair>();

        formParams.add(new BasicNameValuePair("uberKey", buildUberKey(userDAO)));
        // The user name sent comes from the billing entity, while the uberKey prefix comes from
        // the UserDAO, so the two can differ if different users are passed.
        formParams.add(new BasicNameValuePair("uberUserName", billingEntity.getUserName()));
        formParams.add(new BasicNameValuePair("hwId", HardwareIdProvider.getHardwareId()));
        formParams.add(new BasicNameValuePair("firstName", billingEntity.getBillingFirstName()));
        formParams.add(new BasicNameValuePair("lastName", billingEntity.getBillingLastName()));
        formParams.add(new BasicNameValuePair("address1", billingEntity.getBillingAddress1()));
        formParams.add(new BasicNameValuePair("address2", billingEntity.getBillingAddress2()));
        formParams.add(new BasicNameValuePair("city", billingEntity.getBillingTownCity()));
        formParams.add(new BasicNameValuePair("postalCode", billingEntity.getBillingZipPostCode()));
        formParams.add(new BasicNameValuePair("country", billingEntity.getBillingCountry()));
        formParams.add(new BasicNameValuePair("stateProvince", billingEntity.getBillingStateProvince()));
        formParams.add(new BasicNameValuePair("email", billingEntity.getBillingEmail()));
        formParams.add(new BasicNameValuePair("secQ", billingEntity.getBillingSecurityQuestion()));
        formParams.add(new BasicNameValuePair("secA", billingEntity.getBillingSecurityAnswer()));

        try {
            accountNumber = UmpHttpClient.postForm(createAccountUri, formParams);
        } catch (UmpConnectionException eUC) {
            throw new UmpServiceException(eUC);
        } catch (UmpParseException eUP) {
            eUP.printStackTrace();
        } catch (UmpAuthException eUA) {
            throw new SubscriptionServiceException();
        }
        return accountNumber;
    }

    /**
     * Replaces the named users on a subscription. Each login name is looked up and turned into a
     * NamedUserDTO carrying the subscription key and install ID. The list is serialized to JSON
     * and posted with action=updateUsers. Unknown names are printed and left out, so three names
     * with one unknown send two users; an empty list still makes the POST.
     */
    public static String updateNamedUsers(final UserDAO userDAO, List<String> loginNames, String subscriptionKey)
            throws UmpServiceException, SubscriptionServiceException {

        String uri;
        String result = "";

        uri = Constants.resolveUmpUrl() + "/subscriptions/" + subscriptionKey;


        // The install ID alone is the uberKey here, unlike the user-name-prefixed key that
        // createAccount sends.
        String uberKey = getInstallId();


        NamedUsersDTO namedUsersDTO = new NamedUsersDTO();

        List<NamedUserDTO> nus = new ArrayList<NamedUserDTO>();
        for (String uName : loginNames) {
            UserEntity ue = null;
            try {
                ue = UserRepository.getInstance().findUserByName(uName);
                NamedUserDTO nu = new NamedUserDTO();
                nu.setEmailAddress(ue.getEmailAddress());
                nu.setSubscriptionKey(subscriptionKey);
                nu.setUberKey(uberKey);
                nu.setUserName(ue.getUserName());
                nu.setRealName(ue.getRealName());
                // A user is added only after every field has been set, so a failed lookup
                // contributes nothing to the list.
                nus.add(nu);
            } catch (UserNotFoundException e) {
                e.printStackTrace();
            }

        }

        namedUsersDTO.setNamedUsers(nus);

        List<NameValuePair> formParams = new ArrayList<NameValuePair>();

        // The whole DTO travels as a single form field, usersDto, that holds JSON; the action
        // field tells UMP how to treat it.
        String jsonStr = UmpJsonSerializer.serialize(namedUsersDTO);

        formParams.add(new BasicNameValuePair("action", "updateUsers"));
        formParams.add(new BasicNameValuePair("usersDto", jsonStr));

        try {
            // The response body is returned as-is; a parse failure leaves it as the empty string.
            result = UmpHttpClient.postForm(uri, formParams);
        } catch (UmpConnectionException eUC) {
            throw new UmpServiceException(eUC);
        } catch (UmpParseException eUP) {
            eUP.printStackTrace();
        } catch (UmpAuthException eUA) {
            throw new SubscriptionServiceException();
        }
        return result;
    }

    /**
     * Sends the current encrypted licence to UMP as JSON with action checkForLicenseExpiryChange.
     * Only a reply of exactly "updated" triggers a second GET of the subscription, whose product
     * licence bytes are returned. Any other reply, a parse failure or a null subscription returns
     * null.
     */
    public static byte[] checkLicenseExpiry(final String subscriptionKey, byte[] encryptedLicense)
            throws UmpServiceException, SubscriptionServiceException, ManagedPaymentsException {

        String uri = "";
        String result = "";
        String jsonStr = "";
        byte[] ubene = null;

        uri = Constants.resolveUmpUrl() + "/subscriptions/" + subscriptionKey;

        String uberKey = getInstallId();

        LicenseDTO licenseDTO = new LicenseDTO();
        // The licence bytes are wrapped in a LicenseDTO so they can be serialized to JSON and sent
        // as the single "lic" form field.
        licenseDTO.setLicenseKey(encryptedLicense);

        List<NameValuePair> formParams = new ArrayList<NameValuePair>();

        jsonStr = UmpJsonSerializer.serialize(licenseDTO);

        formParams.add(new BasicNameValuePair("action", "checkForLicenseExpiryChange"));
        formParams.add(new BasicNameValuePair("lic", jsonStr));

        try {
            result = UmpHttpClient.postForm(uri, formParams);
        } catch (UmpConnectionException eUC) {
            throw new UmpServiceException(eUC);
        } catch (UmpParseException eUP) {
            eUP.printStackTrace();
        } catch (UmpAuthException eUA) {
            throw new SubscriptionServiceException();
        }

        // The match is exact and case-sensitive: "Updated" or a reply with surrounding whitespace
        // counts as no change.
        if (result != null && result.equals("updated")) {

            String getSubscriptionUri = Constants.resolveUmpUrl() + "/subscriptions/" + subscriptionKey;

            UmpDTO resultDTO = null;

            try {
                // A fresh read of the subscription, so the returned licence reflects the change
                // UMP just reported.
                resultDTO = UmpHttpClient.get(getSubscriptionUri);
            } catch (ManagedPaymentsException eMP) {
                throw new ManagedPaymentsException(eMP);
            } catch (UmpConnectionException eUC) {
                throw new UmpServiceException(eUC);
            } catch (UmpParseException eUP) {
                eUP.printStackTrace();
            } catch (UmpAuthException eUA) {
                throw new SubscriptionServiceException();
            }

            SubscriptionDTO subscription = null;

            if (resultDTO != null) {
                subscription = (SubscriptionDTO) resultDTO;
            }

            if (subscription != null) {
                // The licence bytes are returned exactly as the SubscriptionDTO holds them;
                // nothing is decrypted or checked in this method.
                ubene = subscription.getProductLicense();
            }
        }
        return ubene;
    }

    /**
     * Follows the same two-step flow as checkLicenseExpiry, but uses action
     * checkForHardwareKeyChange and sends the new hardware ID in newHw alongside the licence JSON.
     * It returns the subscription's licence bytes only when UMP replies "updated", and null
     * otherwise.
     */
    public static byte[] checkHardwareKeyChange(final String subscriptionKey, byte[] encryptedLicense, String newHardwareId)
            throws UmpServiceException, SubscriptionServiceException, ManagedPaymentsException {

        String uri = "";
        String result = "";
        String jsonStr = "";
        byte[] ubene = null;

        uri = Constants.resolveUmpUrl() + "/subscriptions/" + subscriptionKey;


        String uberKey = getInstallId();

        LicenseDTO licenseDTO = new LicenseDTO();
        licenseDTO.setLicenseKey(encryptedLicense);

        List<NameValuePair> formParams = new ArrayList<NameValuePair>();

        jsonStr = UmpJsonSerializer.serialize(licenseDTO);

        formParams.add(new BasicNameValuePair("action", "checkForHardwareKeyChange"));
        // The new hardware ID is passed by the caller, not read from HardwareIdProvider as
        // subscribeToProduct and createAccount do.
        formParams.add(new BasicNameValuePair("newHw", newHardwareId));
        formParams.add(new BasicNameValuePair("lic", jsonStr));

        try {
            result = UmpHttpClient.postForm(uri, formParams);
        } catch (UmpConnectionException eUC) {
            throw new UmpServiceException(eUC);
        } catch (UmpParseException eUP) {
            eUP.printStackTrace();
        } catch (UmpAuthException eUA) {
            throw new SubscriptionServiceException();
        }

        // As in the expiry check, any reply other than exactly "updated" skips the second request
        // and returns null.
        if (result != null && result.equals("updated")) {

            String getSubscriptionUri = Constants.resolveUmpUrl() + "/subscriptions/" + subscriptionKey;

            UmpDTO resultDTO = null;

            try {
                // A ManagedPaymentsException here is rewrapped and thrown, unlike the follow-up
                // GET in subscribeToProduct, which only prints it.
                resultDTO = UmpHttpClient.get(getSubscriptionUri);
            } catch (ManagedPaymentsException eMP) {
                throw new ManagedPaymentsException(eMP);
            } catch (UmpConnectionException eUC) {
                throw new UmpServiceException(eUC);
            } catch (UmpParseException eUP) {
                eUP.printStackTrace();
            } catch (UmpAuthException eUA) {
                throw new SubscriptionServiceException();
            }

            SubscriptionDTO subscription = null;

            if (resultDTO != null) {
                subscription = (SubscriptionDTO) resultDTO;
            }

            if (subscription != null) {
                // A subscription without a product licence yields whatever getProductLicense
                // returns, which may itself be null.
                ubene = subscription.getProductLicense();
            }
        }
        return ubene;
    }

}
