/*
 * Copies the seven pricing fields of one ZuoraServiceStub.ProductRatePlanChargeTier (active flag,
 * currency, starting and ending unit, price, price format and overage flag) into a serializable
 * object, then exposes each through a getter and setter.
 */
package com.dalbetra.ubersvn.ump.common.dto;

import com.zuora.api.axis2.ZuoraServiceStub;

import java.io.Serializable;
import java.math.BigDecimal;

public class RatePlanChargeTierDTO implements Serializable, UmpDTO {

	private boolean active;
	private String currency;
	private BigDecimal endingUnit;
	private boolean isOveragePrice;
	private BigDecimal price;
	private String priceFormat;
	private BigDecimal startingUnit;
	private static final long serialVersionUID = -9155259173503131187L;

	/**
	 * The only constructor needs a stub tier, so an empty instance cannot be built; values are
	 * copied once, and later reassignments on the stub are not seen here.
	 */
	public RatePlanChargeTierDTO(ZuoraServiceStub.ProductRatePlanChargeTier chargeTier) {

		this.active = chargeTier.getActive();
		this.currency = chargeTier.getCurrency();
		this.endingUnit = chargeTier.getEndingUnit();
		this.isOveragePrice = chargeTier.getIsOveragePrice();
		this.price = chargeTier.getPrice();
		this.priceFormat = chargeTier.getPriceFormat();
		this.startingUnit = chargeTier.getStartingUnit();

	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public String getCurrency() {
		return currency;
	}

	public void setCurrency(String currency) {
		this.currency = currency;
	}

	public BigDecimal getEndingUnit() {
		return endingUnit;
	}

	public void setEndingUnit(BigDecimal endingUnit) {
		this.endingUnit = endingUnit;
	}

	/**
	 * The accessors drop the "is" prefix of the field, so JavaBeans tools report this as a
	 * property named overagePrice.
	 */
	public boolean isOveragePrice() {
		return isOveragePrice;
	}

	public void setOveragePrice(boolean isOveragePrice) {
		this.isOveragePrice = isOveragePrice;
	}

	public BigDecimal getPrice() {
		return price;
	}

	public void setPrice(BigDecimal price) {
		this.price = price;
	}

	public String getPriceFormat() {
		return priceFormat;
	}

	public void setPriceFormat(String priceFormat) {
		this.priceFormat = priceFormat;
	}

	public BigDecimal getStartingUnit() {
		return startingUnit;
	}

	public void setStartingUnit(BigDecimal startingUnit) {
		this.startingUnit = startingUnit;
	}

}
