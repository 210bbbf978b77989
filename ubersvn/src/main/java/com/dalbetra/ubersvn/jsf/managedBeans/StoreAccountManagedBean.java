package com.dalbetra.ubersvn.jsf.managedBeans;

import com.dalbetra.ubersvn.admin.PaymentMethodService;
import com.dalbetra.ubersvn.admin.UserManager;
import com.dalbetra.ubersvn.admin.exception.BillingException;
import com.dalbetra.ubersvn.admin.exceptions.UmpServiceException;
import com.dalbetra.ubersvn.common.FacesMessages;
import com.dalbetra.ubersvn.common.ServiceException;
import com.dalbetra.ubersvn.persistence.exception.UserNotFoundException;
import com.dalbetra.ubersvn.integration.ump.exceptions.ManagedPaymentsException;
import com.dalbetra.ubersvn.store.subscription.exceptions.SubscriptionServiceException;
import com.dalbetra.ubersvn.subscription.UmpSubscriptionClient;
import com.dalbetra.ubersvn.dao.PaymentMethodDAO;
import com.dalbetra.ubersvn.dao.UserDAO;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;

/**
 * Supports MPP, credit card forms.
 * 
 */
@ManagedBean(name = "storeAccountManagedBean")
@ViewScoped
public class StoreAccountManagedBean extends BasePage {

	private static final long serialVersionUID = 1356158236168250235L;

	/**
	 * Current user.
	 */
	private UserDAO user;

	/**
	 * Selected payment method.
	 */
	private PaymentMethodDAO selectedPaymentMethod;

	/**
	 * User card details.
	 */
	private String cardType;
	private String cardNumber;
	private String cardExpiryMonth;
	private String cardExpiryYear;
	private String cvs;

	/**
	 * MPP
	 */
	private String mppUrl;
	private boolean paymentMode = false;

	/**
	 * Constructor.
	 */
	public StoreAccountManagedBean() {
		loadUser();
	}

	/**
	 * Load user.
	 */
	public void loadUser() {
		try {
			setUser(UserManager.getUserByName(getCurrentUser().getUserName()));
		} catch (UserNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * @param user
	 *            the user to set
	 */
	public void setUser(UserDAO user) {
		this.user = user;
	}

	/**
	 * @return the user
	 */
	public UserDAO getUser() {
		return user;
	}

	/**
	 * Update user account with credit card.
	 */
	public String addPaymentMethod() {

		try {
			String umpId = UmpSubscriptionClient.registerPaymentMethod(
					getCurrentUser(), this.cardExpiryMonth,
					this.cardExpiryYear, this.cardNumber, this.cardType);

			// if successful, create the payment method record
			PaymentMethodDAO dao = new PaymentMethodDAO();
			dao.setProvider(this.cardType);
			dao.setObfuscatedAccNumber("xxxx-xxxx-xxxx-"
					+ this.cardNumber.substring(this.cardNumber.length() - 4));
			dao.setUmpId(umpId);

			try {
				PaymentMethodService.addPaymentMethod(getCurrentUser(), dao);
				loadUser();
			} catch (BillingException e) {
				e.printStackTrace();
			} catch (ServiceException e) {
				e.printStackTrace();
			}
		} catch (ServiceException e) {
			e.printStackTrace();
		} catch (UmpServiceException e) {
			e.printStackTrace();
		} catch (SubscriptionServiceException e) {
			FacesMessages.addInfoMessage("umpNotAvailable", new Object[0], false);
		}
		return "/views/platform/uberApps/viewAppsAccount.jsf?faces-redirect=true";
	}

	/**
	 * Remove the selected payment method.
	 */
	public void deletePaymentMethod() {

		if (this.selectedPaymentMethod != null) {
			try {
				PaymentMethodService.deletePaymentMethod(getCurrentUser(),
						this.selectedPaymentMethod);
				loadUser();
			} catch (BillingException e) {
				e.printStackTrace();
			} catch (ServiceException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * @return the cardType
	 */
	public String getCardType() {
		return cardType;
	}

	/**
	 * @param cardType
	 *            the cardType to set
	 */
	public void setCardType(String cardType) {
		this.cardType = cardType;
	}

	/**
	 * @return the cardNumber
	 */
	public String getCardNumber() {
		return cardNumber;
	}

	/**
	 * @param cardNumber
	 *            the cardNumber to set
	 */
	public void setCardNumber(String cardNumber) {
		this.cardNumber = cardNumber;
	}

	/**
	 * @return the cvs
	 */
	public String getCvs() {
		return cvs;
	}

	/**
	 * @param cvs
	 *            the cvs to set
	 */
	public void setCvs(String cvs) {
		this.cvs = cvs;
	}

	/**
	 * @param selectedPaymentMethod
	 *            the selectedPaymentMethod to set
	 */
	public void setSelectedPaymentMethod(
			PaymentMethodDAO selectedPaymentMethod) {
		this.selectedPaymentMethod = selectedPaymentMethod;
	}

	/**
	 * @return the selectedPaymentMethod
	 */
	public PaymentMethodDAO getSelectedPaymentMethod() {
		return selectedPaymentMethod;
	}

	/**
	 * Check if user registered.
	 */
	public boolean isRegistered() {

		boolean registered = false;

		try {
			registered = PaymentMethodService
					.hasPaymentMethods(getCurrentUser());
		} catch (BillingException e) {
			e.printStackTrace();
		} catch (ServiceException e) {
			e.printStackTrace();
		}
		return registered;
	}

	/**
	 * Go to edit account page.
	 */
	public String viewEditAccount() {
		return "/views/platform/uberApps/editAppsAccount.jsf?faces-redirect=true";
	}

	/**
	 * @param cardExpiryMonth
	 *            the cardExpiryMonth to set
	 */
	public void setCardExpiryMonth(String cardExpiryMonth) {
		this.cardExpiryMonth = cardExpiryMonth;
	}

	/**
	 * @return the cardExpiryMonth
	 */
	public String getCardExpiryMonth() {
		return cardExpiryMonth;
	}

	/**
	 * @param cardExpiryYear the cardExpiryYear to set
	 */
	public void setCardExpiryYear(String cardExpiryYear) {
		this.cardExpiryYear = cardExpiryYear;
	}

	/**
	 * @return the cardExpiryYear
	 */
	public String getCardExpiryYear() {
		return cardExpiryYear;
	}
	
	/**
	 * Load the MPP page.
	 */
	public void viewManagedPaymentsPage() {

		try {
			String mppKey = UmpSubscriptionClient.getMppKey(UserManager
					.getUserById(getCurrentUser().getId()).getUmpContactId());
			if(mppKey!=null && !mppKey.equals("")) {
				this.mppUrl = "https://billing.store.example/ManagePaymentMethod.aspx?token="
						+ mppKey;
				paymentMode = true;
			} else {
				FacesMessages.addInfoMessage("mppNotAvailable", new Object[0], false);
			}
		} catch (ManagedPaymentsException e) {
			FacesMessages.addInfoMessage("umpNotAvailable", new Object[0], false);
		} catch (UmpServiceException e) {
			FacesMessages.addInfoMessage("umpNotAvailable", new Object[0], false);
		} catch (SubscriptionServiceException e) {
			FacesMessages.addInfoMessage("umpNotAvailable", new Object[0], false);
		} catch (UserNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * @param mppUrl
	 *            the mppUrl to set
	 */
	public void setMppUrl(String mppUrl) {
		this.mppUrl = mppUrl;
	}

	/**
	 * @return the mppUrl
	 */
	public String getMppUrl() {
		return mppUrl;
	}
	
	/**
	 * @param paymentMode
	 *            the paymentMode to set
	 */
	public void setPaymentMode(boolean paymentMode) {
		this.paymentMode = paymentMode;
	}

	/**
	 * @return the paymentMode
	 */
	public boolean isPaymentMode() {
		return paymentMode;
	}
	
	/**
	 * Get complete billing address.
	 */
	public String getCompleteBillingAddress() {
		return this.user.getBillingAddress1() + ","
				+ this.user.getBillingAddress2() + ","
				+ this.user.getBillingTownCity() + ","
				+ this.user.getBillingStateProvince() + ","
				+ this.user.getBillingZipPostCode() + ","
				+ this.user.getBillingCountry();
	}
}
