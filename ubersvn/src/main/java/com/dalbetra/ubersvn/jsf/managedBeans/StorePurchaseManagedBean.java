/*
 * Runs a store page that loads one product by id and lets the user pick a price option and a list
 * of named users. The user can then buy, download, install or reconfigure the product. loadProduct
 * must run first: it sets product, the default price option, the user limit, the existing users
 * and the visible-to-all flag, and the action methods read product without a null check. checkBuy
 * fills the confirmation fields from a subscription check. buy subscribes, downloadNow marks the
 * product pending, and installNow and updateConfiguration store the user list through updateUsers.
 * Each action returns a redirect to the product profile page for the product id.
 */
package com.dalbetra.ubersvn.jsf.managedBeans;

import com.dalbetra.ubersvn.admin.FeatureFlags;
import com.dalbetra.ubersvn.admin.ProductService;
import com.dalbetra.ubersvn.admin.BackupPaths;
import com.dalbetra.ubersvn.admin.UserManager;
import com.dalbetra.ubersvn.admin.exception.ActiveAppException;
import com.dalbetra.ubersvn.admin.exception.ProductLoadException;
import com.dalbetra.ubersvn.admin.exceptions.UmpServiceException;
import com.dalbetra.ubersvn.common.FacesMessages;
import com.dalbetra.ubersvn.common.Messages;
import com.dalbetra.ubersvn.common.ServiceException;
import com.dalbetra.ubersvn.util.PlatformUtils;
import com.dalbetra.ubersvn.services.license.ExtensionVisibility;
import com.dalbetra.ubersvn.integration.ump.exceptions.ManagedPaymentsException;
import com.dalbetra.ubersvn.store.subscription.exceptions.SubscriptionServiceException;
import com.dalbetra.ubersvn.subscription.UmpSubscriptionClient;
import com.dalbetra.ubersvn.constants.Constants;
import com.dalbetra.ubersvn.persistence.exception.UserNotFoundException;
import com.dalbetra.ubersvn.dao.PaymentMethodDAO;
import com.dalbetra.ubersvn.dao.ProductDAO;
import com.dalbetra.ubersvn.dao.ProductPriceOptionDAO;
import com.dalbetra.ubersvn.dao.UserDAO;
import com.dalbetra.ubersvn.ump.common.dto.SubscriptionCheckDTO;
import com.dalbetra.ubersvn.ump.common.dto.SubscriptionDTO;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;
import javax.faces.context.FacesContext;

@ManagedBean(name = "storePurchaseManagedBean")
@ViewScoped
public class StorePurchaseManagedBean extends BasePage {
	private static final long serialVersionUID = -4063138877259887143L;

	/**
	 * Stays null until loadProduct succeeds; loadProduct only fetches while it is null, so each
	 * bean instance keeps the first product it loads.
	 */
	private ProductDAO product;
	private String productId;
	private String selectedPriceOption;
	private PaymentMethodDAO selectedPaymentMethod;
	/**
	 * Text typed into the add-user field; reset to "" after each accepted add.
	 */
	private String wizardUserName = "";
	/**
	 * Named users for the product: seeded with the existing users by loadProduct, grown by
	 * addWizardUser, shrunk by removeWizardUser and written out by updateUsers.
	 */
	private List<String> usersToAdd = new ArrayList<>();
	private String userToRemove;
	/**
	 * Number of newest users getLastVisibleUsersToAdd returns, and the threshold
	 * isMoreThanVisibleUsers compares against.
	 */
	private int lastUserDisplaySize = 3;
	private boolean visibleToAll = false;
	/**
	 * User cap from ExtensionVisibility; null or a value of zero or less lets addWizardUser add
	 * without limit.
	 */
	private Integer numberOfUsers;
	/**
	 * Set by checkBuy from the subscription check result for the confirmation step.
	 */
	private String confirmProduct;
	private String confirmVarient;
	private String confirmPrice;

	/**
	 * The product == null guard means repeat calls neither refetch nor append the existing users
	 * to usersToAdd a second time. A missing id, a null fetch result or a ProductLoadException
	 * each redirect to the store.
	 */
	public void loadProduct() {
		if (product == null) {
			if (getProductId() != null) {
				try {
					product = ProductService.fetchProduct(getProductId());

					if (product != null) {
						// Set the default selected price option.
						List<ProductPriceOptionDAO> priceOptions = product
								.getPriceOptions();

						if (priceOptions != null && priceOptions.size() > 0) {
							// Keeps a price option that is already chosen and falls back to the
							// first option only when none is set.
							if (selectedPriceOption == null
									|| selectedPriceOption.equals("")) {
								selectedPriceOption = priceOptions.get(0)
										.getName();
							}
						}

						numberOfUsers = ExtensionVisibility
								.getUserLimit(product.getName());

						// Get existing users of the product.
						usersToAdd.addAll(ProductService
								.getProductUsers(getProductId()));

						visibleToAll = product.isVisibleToAll();
					}
				} catch (ProductLoadException e) {
					// Returning here skips the null check below, so the redirect is issued only
					// once.
					redirectToStore();
					return;
				}

				if (product == null) {
					redirectToStore();
				}
			} else {
				redirectToStore();
			}
		}
	}

	/**
	 * Redirect failures are swallowed, so the caller carries on with product still null.
	 */
	private void redirectToStore() {
		try {
			FacesContext.getCurrentInstance().getExternalContext()
					.redirect("viewStore.jsf?faces-redirect=true");
		} catch (IOException e) {
			// Ignore.
		}
	}

	public void setProduct(ProductDAO product) {
		this.product = product;
	}

	public ProductDAO getProduct() {
		return product;
	}

	/**
	 * Finds the price option whose name equals selectedPriceOption by a linear scan; if none
	 * matches, null is passed to checkSubscriptions. Subscription errors are only printed, and the
	 * confirm fields keep their previous values.
	 */
	public void checkBuy() {

		ProductPriceOptionDAO priceOption = null;
		for (ProductPriceOptionDAO curPriceOption : product.getPriceOptions()) {
			if (curPriceOption.getName().equals(selectedPriceOption)) {
				priceOption = curPriceOption;
				break;
			}
		}

		try {
			SubscriptionCheckDTO subscriptionCheckDto = UmpSubscriptionClient
					.checkSubscriptions(priceOption);

			confirmPrice = subscriptionCheckDto.getPrice().toString();
			confirmProduct = subscriptionCheckDto
					.getProductName();
			confirmVarient = subscriptionCheckDto.getProductRatePlanName();

		} catch (ManagedPaymentsException e) {
			e.printStackTrace();
		} catch (UmpServiceException e) {
			e.printStackTrace();
		} catch (SubscriptionServiceException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Uses the same name lookup as checkBuy, then subscribes the current user with the selected
	 * payment method. The product is set AVAILABLE before applySubscription records the
	 * subscription details; installNow later sets it ACTIVE. A UmpServiceException adds a
	 * bad-request warning and a SubscriptionServiceException adds an unavailable error, and in
	 * every case the method still redirects to the profile page.
	 */
	public String buy() {
		ProductPriceOptionDAO priceOption = null;
		for (ProductPriceOptionDAO curPriceOption : product.getPriceOptions()) {
			if (curPriceOption.getName().equals(selectedPriceOption)) {
				priceOption = curPriceOption;
				break;
			}
		}

		try {
			SubscriptionDTO subscriptionDTO = UmpSubscriptionClient
					.subscribeToProduct(getCurrentUser(),
							selectedPaymentMethod, priceOption);
			// This inner try means an ActiveAppException while updating local state still reaches
			// the redirect, and the subscription already made stays in place.
			try {
				// Make available until actually installed
				FeatureFlags.setProductState(getCurrentUser(), product,
						Constants.SubscriptionState.AVAILABLE);

				// Update the product with subscription id details.
				FeatureFlags.applySubscription(getCurrentUser(), product,
						subscriptionDTO);

				ExtensionVisibility.applyVisibility();
			} catch (ActiveAppException e) {
				e.printStackTrace();
			}
		} catch (ServiceException e) {
			e.printStackTrace();
		} catch (UmpServiceException e) {
			FacesMessages.addWarningMessage("unableToSubscribeBadRequest",
					new Object[] {}, true);
		} catch (SubscriptionServiceException e) {
			FacesMessages.addErrorMessage("umpNotAvailable", new Object[] {},
					true);
		}

		String paramString = "&productId=" + product.getId();

		return "/views/platform/uberApps/productProfile.jsf?faces-redirect=true"
				+ paramString;
	}

	/**
	 * Only products flagged isUberPayload are checked with ProductService.canDownload; any other
	 * product may be downloaded. When a download is allowed, the state moves to PENDING_ACTIVE.
	 */
	public String downloadNow() {
		boolean canDownload = false;
		
		if (product.isUberPayload()) {			
			canDownload = ProductService.canDownload(getCurrentUser(), product);				
		} else {
			canDownload = true;
		}

		if (canDownload) {
			try {
				// Mark the product as pending.
				FeatureFlags.setProductState(getCurrentUser(), product,
						Constants.SubscriptionState.PENDING_ACTIVE);

				// Apply visibility immediately.
				ExtensionVisibility.applyVisibility();

				
			} catch (ActiveAppException e) {
				e.printStackTrace();
			} catch (ServiceException e) {
				e.printStackTrace();
			}
		}

		String paramString = "&productId=" + product.getId();
		return "/views/platform/uberApps/productProfile.jsf?faces-redirect=true"
				+ paramString;
	}

	/**
	 * Steps run in this order: the Jenkins control script edit, updateUsers, the ACTIVE state and
	 * visibility, then ProductService.installProduct. An exception stops the remaining steps, so a
	 * failed script write leaves the users and the state unchanged.
	 */
	public String installNow() {
		try {
			// Check to see if this is jenkins and if we need to update the control script
			if (product.getName().equals("Jenkins") && !PlatformUtils.isJenkinsHomeConfigured()) {
				addJenkinsHomeToScript();
			}
			
			updateUsers();

			// Mark the product as active.
			FeatureFlags.setProductState(getCurrentUser(), product,
					Constants.SubscriptionState.ACTIVE);

			// Apply visibility immediately.
			ExtensionVisibility.applyVisibility();

			ProductService.installProduct(getCurrentUser(), product);

			FacesMessages.addInfoMessage("productInstalled", new Object[] {},
					true);
		} catch (ActiveAppException e) {
			e.printStackTrace();
		} catch (ServiceException e) {
			e.printStackTrace();
		} catch (ProductLoadException e) {
			e.printStackTrace();
			FacesMessages.addErrorMessage("productNotInstalled", new Object[] { e.getMessage() }, true);
		} catch (IOException e) {
			e.printStackTrace();
			FacesMessages.addErrorMessage("jenkinsControlScriptNotUpdated", new Object[] {}, true);
		}

		String paramString = "&productId=" + product.getId();
		return "/views/platform/uberApps/productProfile.jsf?faces-redirect=true"
				+ paramString;
	}

	public void setSelectedPriceOption(String priceOption) {
		this.selectedPriceOption = priceOption;
	}

	public String getSelectedPriceOption() {
		return selectedPriceOption;
	}

	public void setSelectedPaymentMethod(PaymentMethodDAO paymentMethod) {
		this.selectedPaymentMethod = paymentMethod;
	}

	public PaymentMethodDAO getSelectedPaymentMethod() {
		return selectedPaymentMethod;
	}

	public void setProductId(String productId) {
		this.productId = productId;
	}

	public String getProductId() {
		return productId;
	}

	/**
	 * Ignores null, empty input and the watermark text that the field shows when it is empty. With
	 * numberOfUsers = 3 and three users already listed, a fourth add is refused with an error and
	 * the typed name is kept in the field.
	 */
	public void addWizardUser() {
		if (wizardUserName != null
				&& (!wizardUserName.isEmpty() && !wizardUserName
						.equals(Messages
								.getMessage("uberAppsVisibilityWatermark")))) {
			
			if(numberOfUsers!=null && numberOfUsers>0 && (usersToAdd.size() >= numberOfUsers)){
				// Tell the user he only can add a certain amount of users
				if(numberOfUsers == 1){
					FacesMessages.addErrorMessage("numberOfAppUsersExceededOneUser", new Object[] { numberOfUsers }, false);
				}else{
					FacesMessages.addErrorMessage("numberOfAppUsersExceeded", new Object[] { numberOfUsers }, false);
				}
				
			}else{
				usersToAdd.add(wizardUserName);
				wizardUserName = "";
			}
		}
	}

	public void setWizardUserName(String wizardUserName) {
		this.wizardUserName = wizardUserName;
	}

	public String getWizardUserName() {
		return wizardUserName;
	}

	/**
	 * Returns the search matches minus the users already in usersToAdd. The result is null when
	 * the search throws UserNotFoundException or returns null.
	 */
	public List<String> autoCompleteUserName(String name) {
		List<String> matches = null;

		try {
			matches = UserManager.searchUserNames(name);
		} catch (UserNotFoundException e) {
			e.printStackTrace();
		}

		if (matches != null && matches.size() > 0) {
			// Make sure to filter out any users we may have already added.
			for (String user : usersToAdd) {
				if (matches.contains(user)) {
					// remove(Object) drops only the first occurrence of the name.
					matches.remove(user);
				}
			}
		}

		return matches;
	}

	public List<String> getUsersToAdd() {
		return usersToAdd;
	}

	/**
	 * Walks usersToAdd from the end, so the newest users come first. With [a,b,c,d,e] and
	 * lastUserDisplaySize 3 the result is [e,d,c]; with [a,b] it is [b,a]; an empty list gives an
	 * empty result.
	 */
	public List<String> getLastVisibleUsersToAdd() {
		List<String> returnList = new ArrayList<>();
		int totalSize = usersToAdd.size();

		if (totalSize >= 1) {
			// Traverse the list in reverse and strip out the last users.
			for (int i = (totalSize - 1); i >= 0; i--) {
				returnList.add(usersToAdd.get(i));
				if (returnList.size() == lastUserDisplaySize) {
					return returnList;
				}
			}

			return returnList;
		}

		return returnList;
	}

	/**
	 * Removes the first occurrence of userToRemove, then clears the field so a later call with no
	 * new value does nothing.
	 */
	public void removeWizardUser() {
		if (usersToAdd.contains(userToRemove)) {
			usersToAdd.remove(userToRemove);
		}
		userToRemove = "";
	}

	public String getUserToRemove() {
		return userToRemove;
	}

	public void setUserToRemove(String userToRemove) {
		this.userToRemove = userToRemove;
	}

	public int getUsersToAddCount() {
		int count = 0;

		if (usersToAdd != null) {
			count = usersToAdd.size();
		}

		return count;
	}

	/**
	 * Four users with lastUserDisplaySize 3 gives true, which tells the page that
	 * getLastVisibleUsersToAdd shows only part of the list.
	 */
	public boolean isMoreThanVisibleUsers() {
		boolean result = false;

		if (usersToAdd.size() > lastUserDisplaySize) {
			result = true;
		}

		return result;
	}

	public void setVisibleToAll(boolean visible) {
		this.visibleToAll = visible;
	}

	public boolean isVisibleToAll() {
		return visibleToAll;
	}

	/**
	 * getTotal, getTotalCurrency and getBillingPeriod each scan the price options for the name in
	 * selectedPriceOption and return "" when none matches.
	 */
	public String getTotal() {
		for (ProductPriceOptionDAO priceOption : product.getPriceOptions()) {
			if (priceOption.getName().equals(selectedPriceOption)) {
				return priceOption.getPrice().toString();
			}
		}
		return "";
	}

	public String getTotalCurrency() {
		for (ProductPriceOptionDAO priceOption : product.getPriceOptions()) {
			if (priceOption.getName().equals(selectedPriceOption)) {
				return priceOption.getCurrency();
			}
		}
		return "";
	}

	public String getBillingPeriod() {
		for (ProductPriceOptionDAO priceOption : product.getPriceOptions()) {
			if (priceOption.getName().equals(selectedPriceOption)) {
				return priceOption.getBillingPeriod();
			}
		}
		return "";
	}

	public void setNumbetOfUsers(int num) {
		this.numberOfUsers = num;
	}

	/**
	 * Returns 0 when no limit was loaded.
	 */
	public int getNumbetOfUsers() {
		return numberOfUsers == null ? 0 : numberOfUsers;
	}

	/**
	 * Saves user and visibility changes without changing the subscription state. Errors are only
	 * printed, and the success message is added only when updateUsers completes.
	 */
	public String updateConfiguration() {
		try {
			updateUsers();
			FacesMessages.addInfoMessage("productConfigured", new Object[] {},
					true);
		} catch (ServiceException e) {
			e.printStackTrace();
		} catch (ActiveAppException e) {
			e.printStackTrace();
		}

		String paramString = "&productId=" + product.getId();
		return "/views/platform/uberApps/productProfile.jsf?faces-redirect=true"
				+ paramString;
	}

	/**
	 * Copies visibleToAll onto the product first, so the check below reads the page value. When
	 * the product is not visible to all, the named list is saved through FeatureFlags. Products
	 * flagged isPerUserProductNotifyUmp also send the list to the subscription client against
	 * their subscription id; a failure there is printed and does not stop the save. The product is
	 * saved on every path that does not throw.
	 */
	private void updateUsers() throws ServiceException, ActiveAppException {
		UserDAO currentUser = this.getCurrentUser();

		// Apply the visible-to-all setting.
		product.setVisibleToAll(visibleToAll);

		if (!product.isVisibleToAll()) {
			// Update the users for the product.
			FeatureFlags.updateProductUsers(currentUser, product.getId(),
					usersToAdd);

			// Check if we have to notify ump of the user changes.
			if (product.isPerUserProductNotifyUmp()) {
				try {
					UmpSubscriptionClient.updateNamedUsers(currentUser,
							usersToAdd, product.getSubscriptionId());
				} catch (UmpServiceException e) {
					e.printStackTrace();
				} catch (SubscriptionServiceException e) {
					e.printStackTrace();
				}
			}
		}

		// Persist the product.
		FeatureFlags.saveProduct(getCurrentUser(), product);
	}

	public String getConfirmVarient() {
		return confirmVarient;
	}

	public void setConfirmVarient(String confirmVarient) {
		this.confirmVarient = confirmVarient;
	}

	public String getConfirmPrice() {
		return confirmPrice;
	}

	public void setConfirmPrice(String confirmPrice) {
		this.confirmPrice = confirmPrice;
	}

	public String getConfirmProduct() {
		return confirmProduct;
	}

	public void setConfirmProduct(String confirmProduct) {
		this.confirmProduct = confirmProduct;
	}
	
	/**
	 * Rewrites bin/ubersvncontrol under the install path through a .tmp copy. Each export
	 * JAVA_OPTS line containing SCRIPTPATH or UBER_HOME is kept and followed by a JENKINS_HOME
	 * export based on that variable. An export CATALINA_OPTS line is replaced with fixed heap
	 * settings. Other lines are copied unless they mention JENKINS_HOME, which drops earlier
	 * JENKINS_HOME exports so repeated runs do not stack them. Nothing happens when the script
	 * does not exist.
	 */
	public void addJenkinsHomeToScript() throws IOException {
		BufferedReader br = null;
		BufferedWriter bw = null;
		String ctrlPath = BackupPaths.getInstallPath() + "/bin/ubersvncontrol";
		String tmpCtrlPath = BackupPaths.getInstallPath() + "/bin/ubersvncontrol.tmp";
		File ctrlScript = new File(ctrlPath);
		File tmpCtrlScript = new File(tmpCtrlPath);
		String line = null;

		if (ctrlScript.exists()) {

			try {

				br = new BufferedReader(new FileReader(ctrlScript));
				bw = new BufferedWriter(new FileWriter(tmpCtrlScript));

				while ((line = br.readLine()) != null) {

					// The JAVA_OPTS branches are tested before the JENKINS_HOME filter, so these
					// lines are kept even if they mention JENKINS_HOME.
					if (line.startsWith("export JAVA_OPTS") && line.contains("SCRIPTPATH")) {
						bw.write(line);
						bw.newLine();
						bw.write("export JENKINS_HOME=\"$SCRIPTPATH/../jenkins\"");
						bw.newLine();
					} else if (line.startsWith("export JAVA_OPTS") && line.contains("UBER_HOME")) {
						bw.write(line);
						bw.newLine();
						bw.write("export JENKINS_HOME=\"$UBER_HOME/jenkins\"");
						bw.newLine();
					} else if (line.startsWith("export CATALINA_OPTS")) {
						bw.write("export CATALINA_OPTS=\"-Xms128m -Xmx1024m -XX:MaxPermSize=256m\"");
						bw.newLine();
					} else if (!line.contains("JENKINS_HOME")) {
						bw.write(line);
						bw.newLine();
					}
				}
			} catch (IOException ioe) {
				// On a read or write error the partial temp file is deleted and the error
				// rethrown; the rename below is never reached, so installNow reports the failure
				// and the original script is left in place.
				ioe.printStackTrace();
				tmpCtrlScript.delete();
				throw ioe;
			} finally {
				try {
					if (br != null)
						br.close();

					if (bw != null)
						bw.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			// Replace the content insert the new lines
			tmpCtrlScript.renameTo(ctrlScript);
			
			// After a successful rename the temp path no longer exists, so this delete only
			// removes a file when renameTo returned false.
			tmpCtrlScript.delete();
			// The script is now the newly written copy, which does not carry over the original
			// file's permissions, so the executable bit is set again.
			ctrlScript.setExecutable(true);
		}
	}
}
