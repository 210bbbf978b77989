/*
 * Holds a product name, a rate plan name and a price as one serializable value with plain
 * accessors; both names start as empty strings, while price stays null until setPrice is called.
 */
package com.dalbetra.ubersvn.ump.common.dto;

import java.io.Serializable;
import java.math.BigDecimal;

public class SubscriptionCheckDTO implements Serializable, UmpDTO {
	private static final long serialVersionUID = 6371000058568253371L;

	private String productName = "";
	private String productRatePlanName = "";
	private BigDecimal price;
	
    public void setProductName(String productName) {
		this.productName = productName;
	}

	public String getProductName() {
		return productName;
	}

	public void setProductRatePlanName(String productRatePlanName) {
		this.productRatePlanName = productRatePlanName;
	}

	public String getProductRatePlanName() {
		return productRatePlanName;
	}

	public void setPrice(BigDecimal price) {
		this.price = price;
	}

	public BigDecimal getPrice() {
		return price;
	}
	
}
