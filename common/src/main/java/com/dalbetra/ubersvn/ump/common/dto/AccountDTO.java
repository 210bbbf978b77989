package com.dalbetra.ubersvn.ump.common.dto;

public interface AccountDTO extends BaseDTO {

	public String getZid();

	public void setZid(String zid);

	public String getHardwareId();

	public void setHardwareId(String hardwareId);

	public String getUberUser();

	public void setUberUser(String uberUser);

	public String getUberKey();

	public void setUberKey(String uberKey);

	public byte[] getUmpAccountKey();

	public void setUmpAccountKey(byte[] umpAccountKey);

	public String getUmpAccountKeyHash(); 
	
	public void setUmpAccountKeyHash(String umpAccountKeyHash);
	
	public String getStatus();

	public void setStatus(String status);

	public String getDefaultPaymentMethodZid();

	public void setDefaultPaymentMethodZid(String defaultPaymentMethodZid);

	public String getContactZid();

	public void setContactZid(String contactZid);

	public String getFirstName();

	public void setFirstName(String firstName);

	public String getLastName();

	public void setLastName(String lastName);

	public String getAddress1();

	public void setAddress1(String address1);

	public String getAddress2();

	public void setAddress2(String address2);

	public String getCity();

	public void setCity(String city);

	public String getPostalCode();

	public void setPostalCode(String postalCode);

	public String getStateProvince();

	public void setStateProvince(String stateProvince);

	public String getCountry();

	public void setCountry(String country);

	public String getEmail();

	public void setEmail(String email);

	public String getSecurityQuestion();

	public void setSecurityQuestion(String securityQuestion);

	public String getSecurityAnswer();

	public void setSecurityAnswer(String securityAnswer);
	
}
