package com.dalbetra.ubersvn.ump.common.dto;

import com.dalbetra.ubersvn.ump.common.UmpConstants;

import java.util.Map;

public interface ProductDTO extends BaseDTO {
	
	public String getZid();
	
	public void setZid(String zid);
	
	public String getCategory();

	public void setCategory(String category);
	
	public String getDescription();
	
	public void setDescription(String description);

	public String getSupportedUberVersion();

	public void setSupportedUberVersion(String supportedUberVersion);

	public String getUrl();

	public void setUrl(String url);

	public String getHeadlinePrice();

	public void setHeadlinePrice(String headlinePrice);
	
	public int getRating();

	public void setRating(int rating);
	
	public int getNumberOfRatings();

	public void setNumberOfRatings(int numberOfRatings);
	
	public boolean isPayload();

	public void setPayload(boolean payload);
	
	public boolean isUnique();

	public void setUnique(boolean unique);
	
	public String getName();

	public void setName(String name);
	
	public String getSku();
	
	public void setSku(String sku);
	
	public java.util.Calendar getEffectiveEndDate();
	
	public void setEffectiveEndDate(java.util.Calendar effectiveEndDate);
	
	public java.util.Calendar getEffectiveStartDate();
	
	public void setEffectiveStartDate(java.util.Calendar effectiveStartDate);
	
	public UmpConstants.ProductState getState();
	
	public void setState(UmpConstants.ProductState state);
	
	public java.util.Calendar getUpdatedDate();
	
	public void setUpdatedDate(java.util.Calendar updatedDate);
	
	public Map<String, String> getConfigs();
	
	public void setConfigs(Map<String, String> configs);
	
	public Map<String, String> getResources();

	public void setResources(Map<String, String> resources);
}
