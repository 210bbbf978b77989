/*
 * Lets a user ask for a store product that they cannot take themselves. The constructor reads the
 * product from the session. request submits the request through FeatureFlags, confirms it to the
 * user and emails the people who can act on it. Whether the product is active decides which users
 * get an email. The user is redirected to the store page whether or not the submission succeeded.
 */
package com.dalbetra.ubersvn.jsf.managedBeans;

import com.dalbetra.ubersvn.admin.BackupPaths;
import com.dalbetra.ubersvn.admin.FeatureFlags;
import com.dalbetra.ubersvn.admin.UserManager;
import com.dalbetra.ubersvn.admin.exception.ActiveAppException;
import com.dalbetra.ubersvn.common.FacesMessages;
import com.dalbetra.ubersvn.common.Messages;
import com.dalbetra.ubersvn.common.ServiceException;
import com.dalbetra.ubersvn.services.email.EmailSender;
import com.dalbetra.ubersvn.dao.ProductDAO;
import com.dalbetra.ubersvn.dao.UserDAO;

import java.util.HashSet;
import java.util.Set;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;

@ManagedBean(name = "storeRequestManagedBean")
@ViewScoped
public class StoreRequestManagedBean extends BasePage {

	private static final long serialVersionUID = -2158763800706694048L;

	private ProductDAO product;
	private String notes;
	private String requestFor;

	public StoreRequestManagedBean() {
		loadProduct();
	}

	private void loadProduct() {
		this.product = getProductPurchaseFromSession();
	}

	public void setProduct(ProductDAO product) {
		this.product = product;
	}

	public ProductDAO getProduct() {
		return product;
	}

	/**
	 * If the submission throws, only the stack trace is printed: no confirmation is shown, no
	 * email is sent, and the same store redirect is still returned.
	 */
	public String request() {

		System.out.println("Product: " + this.product.getName() + " requested.");

		try {
			FeatureFlags.submitProductRequest(getCurrentUser(), product, notes, requestFor);
			// The confirmation is added only after submitProductRequest returns, so it never
			// appears for a request that failed.
			FacesMessages.addInfoMessage("requestSubmitted", new Object[0], true);

			// For an active product, only system administrators get the access email. For an
			// inactive product, administrators and purchasers get the purchase request email.
			if (this.product.isActive()) {
				sendRequestAccessEmails();
			} else {
				sendRequestEmails();
			}

		} catch (ActiveAppException e) {
			e.printStackTrace();
		} catch (ServiceException e) {
			e.printStackTrace();
		}

		return "/views/platform/uberApps/viewStore.jsf?faces-redirect=true";

	}

	private void sendRequestEmails() {
		String subject = Messages.getMessage("requestEmailSubject", new Object[0]);

		// The set merges all users and active users. Whether duplicates collapse into one email
		// depends on how UserDAO defines equals and hashCode.
		Set<UserDAO> users = new HashSet<>();
		users.addAll(UserManager.getAllUsers());
		users.addAll(UserManager.getActiveUsers());

		for (UserDAO usr : users) {
			// Those who may buy or activate the app handle the request.
			if (usr.isSystemAdmin() || usr.isPurchaser()) {
				// The message arguments are, in order: the recipient's name, the requester's name,
				// the product name and the base URL.
				EmailSender.sendEmail(usr.getEmailAddress(), subject,
						Messages.getMessage("requestEmailMessage", usr.getRealName(), getCurrentUser().getRealName(), product.getName(), BackupPaths.getBaseUrl()));
			}
		}

	}

	private void sendRequestAccessEmails() {
		String subject = Messages.getMessage("requestAccessEmailSubject", new Object[0]);

		Set<UserDAO> users = new HashSet<>();
		users.addAll(UserManager.getAllUsers());
		users.addAll(UserManager.getActiveUsers());

		for (UserDAO usr : users) {
			// Only system administrators configure who may use an active app.
			if (usr.isSystemAdmin()) {
				EmailSender.sendEmail(usr.getEmailAddress(), subject,
						Messages.getMessage("requestAccessEmailMessage", usr.getRealName(), getCurrentUser().getRealName(), product.getName(), BackupPaths.getBaseUrl()));
			}
		}
	}

	public void setNotes(String notes) {
		this.notes = notes;
	}

	public String getNotes() {
		return notes;
	}

	public void setRequestFor(String requestFor) {
		this.requestFor = requestFor;
	}

	public String getRequestFor() {
		return requestFor;
	}

}
