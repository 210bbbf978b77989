package com.dalbetra.ubersvn.ump.common.dto;

/**
 * Contains the billing provider endpoint and credentials.
 */
public interface BillingProviderDTO extends BaseDTO {
	public String getName();

	public void setName(String name);

	public String getEndpoint();

	public void setEndpoint(String endpoint);

	public String getUsername();

	public void setUsername(String username);
	
	public String getPassword();

	public void setPassword(String password);
	
	public void setType(String type);
	
	public String getType();
}
