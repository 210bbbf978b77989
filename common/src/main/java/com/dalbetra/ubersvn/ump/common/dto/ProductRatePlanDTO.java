package com.dalbetra.ubersvn.ump.common.dto;

import java.util.List;

public interface ProductRatePlanDTO extends UmpDTO {

	public String getZid();

	public void setZid(String zid);

	public String getProductZid();

	public void setProductZid(String productZid);

	public String getName();

	public void setName(String name);

	public String getDescription();

	public void setDescription(String description);

	public int getNumUsers();

	public void setNumUsers(int numUsers);

	public java.util.Calendar getEffectiveEndDate();

	public void setEffectiveEndDate(java.util.Calendar effectiveEndDate);

	public java.util.Calendar getEffectiveStartDate();

	public void setEffectiveStartDate(java.util.Calendar effectiveStartDate);

	public java.util.Calendar getUpdatedDate();

	public void setUpdatedDate(java.util.Calendar updatedDate);

	public List<ProductRatePlanChargeDTO> getRatePlanCharges();

	public void setRatePlanCharges(List<ProductRatePlanChargeDTO> ratePlanCharges);
}
