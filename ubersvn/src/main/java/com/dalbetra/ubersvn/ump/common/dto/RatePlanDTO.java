/*
 * Combines one ZuoraServiceStub.ProductRatePlan with its charges. The constructor copies the
 * plan's name, description and effective dates, then turns each stub charge into a
 * RatePlanChargeDTO, which in turn fetches that charge's tiers. The result is a serializable tree
 * of plan, charges and tiers.
 */
package com.dalbetra.ubersvn.ump.common.dto;

import com.dalbetra.ubersvn.ump.zapi.exception.ZuoraApiInitException;
import com.dalbetra.ubersvn.ump.zapi.exception.ZuoraApiLoginException;
import com.dalbetra.ubersvn.ump.zapi.exception.ZuoraApiQueryException;
import com.zuora.api.axis2.ZuoraServiceStub;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Wrapper for holding chargeplan data along with it's chargePlanCharge data.
 * 
 *
 */
public class RatePlanDTO implements Serializable, UmpDTO {

	private String name = "";
	private String description = "";
	private Calendar effectiveEndDate;
    private Calendar effectiveStartDate;

	private List<RatePlanChargeDTO> charges = new ArrayList<RatePlanChargeDTO>();

	private static final long serialVersionUID = 2431762441262423104L;

	public RatePlanDTO(ZuoraServiceStub.ProductRatePlan prp,
			List<ZuoraServiceStub.ProductRatePlanCharge> planCharges)
			throws ZuoraApiQueryException, ZuoraApiInitException,
			ZuoraApiLoginException {

		// Going through the setters means a null name or description from the stub replaces the
		// empty-string defaults.
		this.setName(prp.getName());
		this.setDescription(prp.getDescription());
        this.effectiveEndDate = prp.getEffectiveEndDate();
        this.effectiveStartDate = prp.getEffectiveStartDate();
		// planCharges must not be null. Charges keep their input order, and with n charges the
		// tier lookup runs n times; an exception from any charge abandons the whole plan object.
		for (ZuoraServiceStub.ProductRatePlanCharge charge : planCharges) {
			RatePlanChargeDTO rpc = new RatePlanChargeDTO(charge);
			this.charges.add(rpc);
		}
	}

	public Calendar getEffectiveEndDate() {
		return effectiveEndDate;
	}

	public void setEffectiveEndDate(Calendar effectiveEndDate) {
		this.effectiveEndDate = effectiveEndDate;
	}

	public Calendar getEffectiveStartDate() {
		return effectiveStartDate;
	}

	public void setEffectiveStartDate(Calendar effectiveStartDate) {
		this.effectiveStartDate = effectiveStartDate;
	}

	public List<RatePlanChargeDTO> getCharges() {
		return charges;
	}

	public void setCharges(List<RatePlanChargeDTO> charges) {
		this.charges = charges;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getDescription() {
		return description;
	}
}
