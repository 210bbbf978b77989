package com.dalbetra.ubersvn.ump.common.dto;

import java.util.Map;

public interface SubscriptionDTO extends BaseDTO {

	public String getZid();

	public void setZid(String zid); 

	public String getProductZid(); 

	public void setProductZid(String productZid); 

	public String getContactZid();

	public void setContactZid(String contactZid); 

	public String getState(); 

	public void setState(String state);

	public String getHwid();

	public void setHwid(String hwid);

	public int getHardwareChanges();

	public void setHardwareChanges(int hardwareChanges);
	
	public byte[] getLicenseKey();

	public void setLicenseKey(byte[] licenseKey);

	public Map<String, String> getConfigs();

	public void setConfigs(Map<String, String> configs);
}
