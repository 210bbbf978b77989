package com.dalbetra.ubersvn.jsf.managedBeans;

import com.dalbetra.ubersvn.admin.ProductService;
import com.dalbetra.ubersvn.admin.PaymentMethodService;
import com.dalbetra.ubersvn.admin.exception.BillingException;
import com.dalbetra.ubersvn.admin.exception.ProductLoadException;
import com.dalbetra.ubersvn.common.FacesMessages;
import com.dalbetra.ubersvn.common.ServiceException;
import com.dalbetra.ubersvn.dao.ProductDAO;

import java.io.IOException;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;
import javax.faces.context.FacesContext;

/**
 * Store product main page.
 * 
 */
@ManagedBean(name = "storeProductManagedBean")
@ViewScoped
public class StoreProductManagedBean extends BasePage {

	private static final long serialVersionUID = -4843177001679493347L;

	/**
	 * Product id.
	 */
	private String productId;

	/**
	 * Current product.
	 */
	private ProductDAO product;

	/**
	 * Load the product by id, or go back to the store.
	 */
	public void loadProduct() {

		if (getProductId() != null) {
			
			// get product by id
			try {
				this.product = ProductService.fetchProduct(getProductId());
			} catch (ProductLoadException e) {
				redirectToStore();
				return;
			}
			if (this.product == null) {
				redirectToStore();
			}
		} else {
			redirectToStore();
		}
	}
	
	/**
	 * Redirect to store.
	 */
	private void redirectToStore() {
		try {
			FacesContext.getCurrentInstance().getExternalContext().redirect("viewStore.jsf?faces-redirect=true");
		} catch (IOException e) {
		}
	}

	/**
	 * @param productId
	 *            the productId to set
	 */
	public void setProductId(String productId) {
		this.productId = productId;
	}

	/**
	 * @return the productId
	 */
	public String getProductId() {
		return productId;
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

	/**
	 * Go to product purchase page.
	 */
	public String viewProductPurchase() {

		// do they have a payment method?
		try {
			if (PaymentMethodService
					.hasPaymentMethods(getCurrentUser())) {
				// do they have a valid pay method?
				if (PaymentMethodService
						.hasValidPaymentMethod(getCurrentUser())) {
					String productQuery = "";
					if (this.product != null) {
						productQuery = "&productId=" + this.product.getId();
					}
					return "/views/platform/uberApps/productPurchase.jsf?faces-redirect=true"
							+ productQuery;
				} else {
					getSession().setAttribute("productLastSelectedId",
							this.product.getId());
					getSession().setAttribute("productLastSelectedState",
							this.product.getState());
					FacesMessages.addInfoMessage("appsAccountCard", new Object[0], true);
					return "/views/platform/uberApps/viewAppsAccount.jsf?faces-redirect=true";
				}
			}
		} catch (BillingException e) {
			e.printStackTrace();
		} catch (ServiceException e) {
			e.printStackTrace();
		}

		// save session info
		getSession().setAttribute("productLastSelectedId", this.product.getId());
		getSession().setAttribute("productLastSelectedState",
				this.product.getState());

		FacesMessages.addInfoMessage("appsRegister", new Object[0], true);
		return "/views/platform/uberApps/storeRegistration.jsf?faces-redirect=true";
	}

	/**
	 * Go to product request page.
	 */
	public String viewRequest() {

		// store product in session
		setProductPurchaseInSession(this.product);
		return "/views/platform/uberApps/requestProduct.jsf?faces-redirect=true";
	}

	/**
	 * Go to product activation page.
	 */
	public String viewProductActivate() {
		
		if (this.isSystemAdmin()) {
			String productQuery = "";
			if (this.product != null) {
				productQuery = "&productId=" + this.product.getId();
			}
			return "/views/platform/uberApps/productActivation.jsf?faces-redirect=true"
					+ productQuery;
		}
		return "";
	}

	/**
	 * Go to product download page.
	 */
	public String viewProductDownload() {

		// do they have a payment method?
		try {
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
			e.printStackTrace();
		} catch (ServiceException e) {
			e.printStackTrace();
		}
		
		// save session info
		getSession().setAttribute("productLastSelectedId", this.product.getId());
		getSession().setAttribute("productLastSelectedState",
				this.product.getState());

		FacesMessages.addInfoMessage("appsRegister", new Object[0], true);
		return "/views/platform/uberApps/storeRegistration.jsf?faces-redirect=true";
	}

	/**
	 * Go to product configure page.
	 */
	public String viewConfigure() {

		String productQuery = "";
		if (this.product != null) {
			productQuery = "&productId=" + this.product.getId();
		}
		return "/views/platform/uberApps/productConfiguration.jsf?faces-redirect=true"
				+ productQuery;
	}

	/**
	 * Check if product supported.
	 */
	public boolean isProductSupported() {
		
		// supported when the product's required version is not newer than 11.07
		boolean supported = false;
		if (this.product.getSupportedUberVersion().compareTo("11.07") <= 0) {
			supported = true;
		}
		return supported;
	}
}
