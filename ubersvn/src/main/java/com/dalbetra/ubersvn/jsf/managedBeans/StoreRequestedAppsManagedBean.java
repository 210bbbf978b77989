/*
 * Drives the page that lists users' app requests and routes a chosen request to its next step.
 * Because the bean is request scoped, the constructor reloads the request list on every request.
 * productRequest is set through its setter before an action runs. The view actions send the user
 * on by role and billing state. Administrators and purchasers with billing go to activation,
 * purchasers with a card go to purchase, and everyone else goes to registration. Before a redirect
 * to registration or to the account page, the chosen product's id and state are stored in the
 * session. The session carries them across the redirect, because this bean does not outlive the
 * request.
 */
package com.dalbetra.ubersvn.jsf.managedBeans;

import com.dalbetra.ubersvn.admin.exception.ActiveAppException;
import com.dalbetra.ubersvn.admin.exception.BillingException;
import com.dalbetra.ubersvn.admin.FeatureFlags;
import com.dalbetra.ubersvn.admin.PaymentMethodService;
import com.dalbetra.ubersvn.common.FacesMessages;
import com.dalbetra.ubersvn.common.ServiceException;
import com.dalbetra.ubersvn.repository.exception.ProductRequestException;
import com.dalbetra.ubersvn.dao.ProductRequestDAO;

import java.util.List;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.RequestScoped;

/**
 * Bean containing data and functional logic for the requested apps page.
 */
@ManagedBean(name = "storeRequestedAppsManagedBean")
@RequestScoped
public class StoreRequestedAppsManagedBean extends BasePage {

	private static final long serialVersionUID = 6024067629889981069L;

	private List<ProductRequestDAO> requestedProducts = null;
	private ProductRequestDAO productRequest = null;

	/**
	 * Creates the object and loads the requested apps.
	 */
	public StoreRequestedAppsManagedBean() {
		loadRequestedApps();
	}

	/**
	 * On ActiveAppException the list keeps its previous value, which is null right after
	 * construction.
	 */
	private void loadRequestedApps() {
		try {
			this.requestedProducts = FeatureFlags.getRequestedProducts();
		} catch (ActiveAppException e) {
			e.printStackTrace();
		}
	}

	public List<ProductRequestDAO> getRequestedProducts() {
		return requestedProducts;
	}

	public void setRequestedProducts(List<ProductRequestDAO> requestedProducts) {
		this.requestedProducts = requestedProducts;
	}

	/**
	 * Administrators go straight to activation, with productId added only when a request is
	 * selected. The non-administrator branch reads productRequest without a null check, so it
	 * needs a selection.
	 */
	public String viewProductActivate() {

		if (isSystemAdmin() == true) {

			String params = "";
			if (productRequest != null) {
				params = "&productId=" + productRequest.getProduct().getId();
			}

			return "/views/platform/uberApps/productActivation.jsf?faces-redirect=true" + params;
		} else {
			getSession().setAttribute("productLastSelectedId", productRequest.getProduct().getId());
			getSession().setAttribute("productLastSelectedState", productRequest.getProduct().getState());
			FacesMessages.addInfoMessage("appsRegister", new Object[0], true);
			return "/views/platform/uberApps/storeRegistration.jsf?faces-redirect=true";
		}

	}
	
	/**
	 * Activation requires both the purchaser role and a billing account. Any other case, including
	 * an exception from the billing check, falls through to registration, which needs
	 * productRequest to be set.
	 */
	public String viewProductDownload() {

		try {
			if (isPurchaser() && PaymentMethodService.hasBillingAccount(getCurrentUser())) {
					
				String params = "";
				if (productRequest != null) {
					params = "&productId=" + productRequest.getProduct().getId();
				}
				
				
				return "/views/platform/uberApps/productActivation.jsf?faces-redirect=true" + params;
			}
		} catch (BillingException e) {
			e.printStackTrace();
		} catch (ServiceException e) {
			e.printStackTrace();
		}

		getSession().setAttribute("productLastSelectedId", productRequest.getProduct().getId());
		getSession().setAttribute("productLastSelectedState", productRequest.getProduct().getState());
		FacesMessages.addInfoMessage("appsRegister", new Object[0], true);
		return "/views/platform/uberApps/storeRegistration.jsf?faces-redirect=true";

	}

	/**
	 * There are three outcomes. With no billing account the user goes to registration
	 * ("appsRegister"). With billing but no payment method the user goes to the account page
	 * ("appsAccountCard"). With both, the user goes to the purchase page. Billing or service
	 * exceptions fall back to registration.
	 */
	public String viewProductPurchase() {

		try {
			if (!PaymentMethodService.hasBillingAccount(getCurrentUser())) {
				getSession().setAttribute("productLastSelectedId", productRequest.getProduct().getId());
				getSession().setAttribute("productLastSelectedState", productRequest.getProduct().getState());
				FacesMessages.addInfoMessage("appsRegister", new Object[0], true);
				return "/views/platform/uberApps/storeRegistration.jsf?faces-redirect=true";
			} else {

				if (!PaymentMethodService.hasPaymentMethod(getCurrentUser())) {
					getSession().setAttribute("productLastSelectedId", productRequest.getProduct().getId());
					getSession().setAttribute("productLastSelectedState", productRequest.getProduct().getState());
					FacesMessages.addInfoMessage("appsAccountCard", new Object[0], true);
					return "/views/platform/uberApps/viewAppsAccount.jsf?faces-redirect=true";
				} else {

					String params = "";
					if (productRequest != null) {
						params = "&productId=" + productRequest.getProduct().getId();
					}

					return "/views/platform/uberApps/productPurchase.jsf?faces-redirect=true" + params;
				}

			}
		} catch (BillingException e) {
			e.printStackTrace();
		} catch (ServiceException e) {
			e.printStackTrace();
		}

		getSession().setAttribute("productLastSelectedId", productRequest.getProduct().getId());
		getSession().setAttribute("productLastSelectedState", productRequest.getProduct().getState());
		FacesMessages.addInfoMessage("appsRegister", new Object[0], true);
		return "/views/platform/uberApps/storeRegistration.jsf?faces-redirect=true";
	}

	/**
	 * Unlike the other actions, this one makes no role or billing check, and productId is omitted
	 * when no request is selected.
	 */
	public String viewProductConfigure() {

		String params = "";
		if (productRequest != null) {
			params = "&productId=" + productRequest.getProduct().getId();
		}

		return "/views/platform/uberApps/productConfiguration.jsf?faces-redirect=true" + params;
	}

	public ProductRequestDAO getProductRequest() {
		return productRequest;
	}

	public void setProductRequest(ProductRequestDAO productRequest) {
		this.productRequest = productRequest;
	}

	/**
	 * Does nothing when no request is selected. After a removal the list is reloaded, so the same
	 * response no longer shows the request. If the removal fails, the list is left as it was.
	 */
	public void removeRequest() {

		if (this.productRequest != null) {

			try {
				FeatureFlags.removeProductRequest(productRequest);
				loadRequestedApps();
			} catch (ProductRequestException e) {
				e.printStackTrace();
			}

		}

	}

}
