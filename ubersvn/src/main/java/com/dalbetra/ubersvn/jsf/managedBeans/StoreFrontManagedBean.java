/*
 * Backs the store front view. On construction it fills the product list from ProductService, then
 * exposes the list, its size and a page-chosen selected product. viewProduct turns that selection
 * into a redirect to the product profile page carrying a productId query parameter.
 */
package com.dalbetra.ubersvn.jsf.managedBeans;

import com.dalbetra.ubersvn.admin.ProductService;
import com.dalbetra.ubersvn.admin.exception.ProductLoadException;
import com.dalbetra.ubersvn.dao.ProductDAO;

import java.util.ArrayList;
import java.util.List;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;

/**
 * Store Front page.
 * 
 */
@ManagedBean(name = "storeFrontManagedBean")
@ViewScoped
public class StoreFrontManagedBean extends BasePage {

	private static final long serialVersionUID = 4202100667177527337L;

	/**
	 * All products.
	 */
	private List<ProductDAO> products = new ArrayList<ProductDAO>();

	/**
	 * Selected product.
	 */
	private ProductDAO selectedProduct;

	/**
	 * Constructor.
	 */
	public StoreFrontManagedBean() {
		loadProducts();
	}

	/**
	 * Load all products.
	 */
	private void loadProducts() {

		try {
			this.products = ProductService.listProducts();
		} catch (ProductLoadException e) {
			// If listing fails, the exception is only printed and products keeps its initial empty
			// list, so getProductSize reports 0 instead of failing.
			e.printStackTrace();
		}
	}

	/**
	 * Go to product profile page.
	 */
	public String viewProduct() {
		
		// With no selection the query stays empty and the profile page opens without a productId;
		// a selected product with id 7 gives "...faces-redirect=true&productId=7".
		String productQuery = "";
		if (this.selectedProduct != null) {
			productQuery = "&productId=" + this.selectedProduct.getId();
		}
		return "/views/platform/uberApps/productProfile.jsf?faces-redirect=true"
				+ productQuery;
	}
	
	public int getProductSize() {
		return products.size();
	}

	/**
	 * @param products
	 *            the products to set
	 */
	public void setProducts(List<ProductDAO> products) {
		this.products = products;
	}

	/**
	 * @return the products
	 */
	public List<ProductDAO> getProducts() {
		return products;
	}

	/**
	 * @param selectedProduct
	 *            the selectedProduct to set
	 */
	public void setSelectedProduct(ProductDAO selectedProduct) {
		this.selectedProduct = selectedProduct;
	}

	/**
	 * @return the selectedProduct
	 */
	public ProductDAO getSelectedProduct() {
		return selectedProduct;
	}
}
