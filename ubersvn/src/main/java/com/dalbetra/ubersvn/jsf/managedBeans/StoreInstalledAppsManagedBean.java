/*
 * Backs the installed apps view. The constructor loads installed products from FeatureFlags, and a
 * page-set product decides which product the navigation actions and cancelSubscription act on.
 * Activation is open only to system admins, and download only to purchasers who have a payment
 * method. Other users get the appsRegister message and are sent to store registration. Each
 * redirect carries the product id as a query parameter when a product is set.
 */
package com.dalbetra.ubersvn.jsf.managedBeans;

import com.dalbetra.ubersvn.admin.FeatureFlags;
import com.dalbetra.ubersvn.admin.PaymentMethodService;
import com.dalbetra.ubersvn.admin.exception.ActiveAppException;
import com.dalbetra.ubersvn.admin.exception.BillingException;
import com.dalbetra.ubersvn.common.FacesMessages;
import com.dalbetra.ubersvn.common.ServiceException;
import com.dalbetra.ubersvn.dao.ProductDAO;

import java.util.List;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;

/**
 * Installed Apps page.
 * 
 */
@ManagedBean(name = "storeInstalledAppsManagedBean")
@ViewScoped
public class StoreInstalledAppsManagedBean extends BasePage {

	private static final long serialVersionUID = -7906853608790946372L;

	/**
	 * Installed products.
	 */
	private List<ProductDAO> installedProducts = null;

	/**
	 * Current product.
	 */
	private ProductDAO product = null;

	/**
	 * Constructor.
	 */
	public StoreInstalledAppsManagedBean() {
		loadInstalledApps();
	}

	/**
	 * Load installed apps.
	 */
	private void loadInstalledApps() {
		try {
			this.installedProducts = FeatureFlags.listInstalledProducts();
		} catch (ActiveAppException e) {
			// On failure installedProducts stays null, so the view receives null rather than a
			// list.
			e.printStackTrace();
		}
	}

	/**
	 * @return the installedProducts
	 */
	public List<ProductDAO> getInstalledProducts() {
		return installedProducts;
	}

	/**
	 * @param installedProducts
	 *            the installedProducts to set
	 */
	public void setInstalledProducts(List<ProductDAO> installedProducts) {
		this.installedProducts = installedProducts;
	}

	/**
	 * Go to product activation page.
	 */
	public String viewProductActivate() {
		
		// Non-admins are never sent to activation; they get the appsRegister message and the
		// registration page instead.
		if (isSystemAdmin()) {
			String productQuery = "";
			if (this.product != null) {
				productQuery = "&productId=" + this.product.getId();
			}
			return "/views/platform/uberApps/productActivation.jsf?faces-redirect=true"
					+ productQuery;
		} else {
			FacesMessages.addInfoMessage("appsRegister", new Object[0], true);
			return "/views/platform/uberApps/storeRegistration.jsf?faces-redirect=true";
		}
	}

	/**
	 * Go to product download page.
	 */
	public String viewProductDownload() {

		// do they have a payment method?
		try {
			// Short-circuit evaluation means hasPaymentMethods is only called for purchasers, and
			// both conditions must hold.
			if (isPurchaser()
					&& PaymentMethodService
							.hasPaymentMethods(getCurrentUser())) {
				String productQuery = "";
				if (this.product != null) {
					productQuery = "&productId=" + this.product.getId();
				}
				return "/views/platform/uberApps/productActivation.jsf?faces-redirect=true"
						+ productQuery;
			}
		} catch (BillingException e) {
			// A billing or service failure is printed and falls through to the registration
			// redirect below, the same outcome as a user with no payment method.
			e.printStackTrace();
		} catch (ServiceException e) {
			e.printStackTrace();
		}
		FacesMessages.addInfoMessage("appsRegister", new Object[0], true);
		return "/views/platform/uberApps/storeRegistration.jsf?faces-redirect=true";
	}

	/**
	 * Go to product configuration page.
	 */
	public String viewProductConfigure() {

		// Unlike activation and download, configuration applies no role or payment check.
		String productQuery = "";
		if (this.product != null) {
			productQuery = "&productId=" + this.product.getId();
		}
		return "/views/platform/uberApps/productConfiguration.jsf?faces-redirect=true"
				+ productQuery;
	}

	/**
	 * Cancel subscription.
	 */
	public void cancelSubscription() {

		// Acts on whichever product was last set, and returns no outcome, so JSF stays on the
		// current view.
		FeatureFlags.cancelProductSubscription(getCurrentUser(), this.product);
	}

	/**
	 * @param product
	 *            the product to set
	 */
	public void setProduct(ProductDAO product) {
		this.product = product;
	}

	/**
	 * @return the product
	 */
	public ProductDAO getProduct() {
		return product;
	}
}
