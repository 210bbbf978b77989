/*
 * Builds a serializable snapshot of one ZuoraServiceStub.ProductRatePlanCharge. The constructor
 * copies the charge's scalar fields, then asks ZuoraProductApi for that charge's tiers and wraps
 * each one in a RatePlanChargeTierDTO inside chargeTiers. Construction is therefore not a pure
 * copy: it depends on that lookup and passes on its query, init and login exceptions. After
 * construction the getters and setters read and replace fields freely, and the tier list is shared
 * by reference with whoever calls getChargeTiers or setChargeTiers.
 */
package com.dalbetra.ubersvn.ump.common.dto;

import com.dalbetra.ubersvn.ump.zapi.ZuoraProductApi;
import com.dalbetra.ubersvn.ump.zapi.exception.ZuoraApiInitException;
import com.dalbetra.ubersvn.ump.zapi.exception.ZuoraApiLoginException;
import com.dalbetra.ubersvn.ump.zapi.exception.ZuoraApiQueryException;
import com.zuora.api.axis2.ZuoraServiceStub;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Wrapper class for holding relevant chargePlan data retrieved from a ZUORA
 * account.
 * 
 * 
 */
public class RatePlanChargeDTO implements Serializable, UmpDTO {

	private static final long serialVersionUID = 4890387957346856896L;

	private String name = "";

	private String accountingCode;

	private int billCycleDay;

	private String billCycleType;

	private String billingPeriod;

	private String billingPeriodAlignment;

	private String chargeModel;

	private String chargeType;

	private Calendar createdDate;

	private String description;

	private String chargeId;

	private BigDecimal includedUnits;

	/**
	 * Initialized here rather than in the constructor, so the list already exists when
	 * populateTierData appends to it; tiers are held in the order the lookup returned them.
	 */
	private List<RatePlanChargeTierDTO> chargeTiers = new ArrayList<RatePlanChargeTierDTO>();

	public List<RatePlanChargeTierDTO> getChargeTiers() {
		return chargeTiers;
	}

	public void setChargeTiers(List<RatePlanChargeTierDTO> chargeTiers) {
		this.chargeTiers = chargeTiers;
	}

	public RatePlanChargeDTO(ZuoraServiceStub.ProductRatePlanCharge charge)
			throws ZuoraApiQueryException, ZuoraApiInitException,
			ZuoraApiLoginException {
		// The charge id must be non-null, since toString is called on it here and again for the
		// tier lookup; a null id throws NullPointerException and no object is produced.
		this.chargeId = charge.getId().toString();
		this.accountingCode = charge.getAccountingCode();
		this.billCycleDay = charge.getBillCycleDay();
		this.billCycleType = charge.getBillCycleType();
		this.setBillingPeriod(charge.getBillingPeriod());
		this.billingPeriodAlignment = charge.getBillingPeriodAlignment();
		this.chargeModel = charge.getChargeModel();
		this.chargeType = charge.getChargeType();
		this.createdDate = charge.getCreatedDate();
		this.description = charge.getDescription();
		this.includedUnits = charge.getIncludedUnits();
		this.name = charge.getName();

		// Poll the rate plan charges to get the tier information
		List<ZuoraServiceStub.ProductRatePlanChargeTier> tierData = ZuoraProductApi
				.getProductRatePlanChargeTiersForRatePlanCharge(charge.getId()
						.toString());
		populateTierData(tierData);

	}

	/**
	 * Extract and populate the tier charge plan info on this charge
	 * 
	 */

	private void populateTierData(List<ZuoraServiceStub.ProductRatePlanChargeTier> tierData) {

		// A null result leaves chargeTiers empty instead of failing, and an empty list does the
		// same. Each tier is appended, so a charge with two tiers ends with a list of size two in
		// lookup order.
		if (tierData != null) {

			for (ZuoraServiceStub.ProductRatePlanChargeTier tier : tierData) {

				chargeTiers.add(new RatePlanChargeTierDTO(tier));
			}
		}
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAccountingCode() {
		return accountingCode;
	}

	public void setAccountingCode(String accountingCode) {
		this.accountingCode = accountingCode;
	}

	public int getBillCycleDay() {
		return billCycleDay;
	}

	public void setBillCycleDay(int billCycleDay) {
		this.billCycleDay = billCycleDay;
	}

	public String getBillCycleType() {
		return billCycleType;
	}

	public void setBillCycleType(String billCycleType) {
		this.billCycleType = billCycleType;
	}

	public String getBillingPeriodAlignment() {
		return billingPeriodAlignment;
	}

	public void setBillingPeriodAlignment(String billingPeriodAlignment) {
		this.billingPeriodAlignment = billingPeriodAlignment;
	}

	public String getChargeModel() {
		return chargeModel;
	}

	public void setChargeModel(String chargeModel) {
		this.chargeModel = chargeModel;
	}

	public String getChargeType() {
		return chargeType;
	}

	public void setChargeType(String chargeType) {
		this.chargeType = chargeType;
	}

	public Calendar getCreatedDate() {
		return createdDate;
	}

	public void setCreatedDate(Calendar createdDate) {
		this.createdDate = createdDate;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public BigDecimal getIncludedUnits() {
		return includedUnits;
	}

	public void setIncludedUnits(BigDecimal includedUnits) {
		this.includedUnits = includedUnits;
	}

	public void setBillingPeriod(String billingPeriod) {
		this.billingPeriod = billingPeriod;
	}

	public String getBillingPeriod() {
		return billingPeriod;
	}

	public void setChargeId(String chargeId) {
		this.chargeId = chargeId;
	}

	public String getChargeId() {
		return chargeId;
	}

}
