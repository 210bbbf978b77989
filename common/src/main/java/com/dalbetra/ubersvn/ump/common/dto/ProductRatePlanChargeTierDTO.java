package com.dalbetra.ubersvn.ump.common.dto;

public interface ProductRatePlanChargeTierDTO extends UmpDTO {
	public String getZid();

	public void setZid(String zid);

	public String getProductRatePlanChargeZid();

	public void setProductRatePlanChargeZid(String productRatePlanChargeZid);

	public int getTier();

	public void setTier(int tier);

	public boolean isActive();

	public void setActive(boolean active);

	public String getCurrency();

	public void setCurrency(String currency);

	public boolean isOveragePrice();

	public void setOveragePrice(boolean overagePrice);

	public java.math.BigDecimal getPrice();

	public void setPrice(java.math.BigDecimal price);

	public String getPriceFormat();

	public void setPriceFormat(String priceFormat);

	public java.math.BigDecimal getStartingUnit();

	public void setStartingUnit(java.math.BigDecimal startingUnit);

	public java.math.BigDecimal getEndingUnit();

	public void setEndingUnit(java.math.BigDecimal endingUnit);

	public java.util.Calendar getUpdatedDate();

	public void setUpdatedDate(java.util.Calendar updatedDate);
}
