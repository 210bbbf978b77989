package com.dalbetra.ubersvn.ump.common.dto;

import java.util.List;

public interface ProductRatePlanChargeDTO extends UmpDTO {
	public String getZid();

	public void setZid(String zid);

	public String getProductRatePlanZid();

	public void setProductRatePlanZid(String productRatePlanZid);

	public String getName();

	public void setName(String name);

	public String getDescription();

	public void setDescription(String description);

	public int getBillCycleDay();

	public void setBillCycleDay(int billCycleDay);

	public String getBillCycleType();

	public void setBillCycleType(String billCycleType);

	public String getBillingPeriod();

	public void setBillingPeriod(String billingPeriod);

	public String getBillingPeriodAlignment();

	public void setBillingPeriodAlignment(String billingPeriodAlignment);

	public String getChargeModel();

	public void setChargeModel(String chargeModel);

	public String getChargeType();

	public void setChargeType(String chargeType);

	public String getTriggerEvent();

	public void setTriggerEvent(String triggerEvent);

	public java.util.Calendar getUpdatedDate();

	public void setUpdatedDate(java.util.Calendar updatedDate);

	public List<ProductRatePlanChargeTierDTO> getRatePlanChargeTiers();

	public void setRatePlanChargeTiers(List<ProductRatePlanChargeTierDTO> ratePlanChargeTiers);
}
