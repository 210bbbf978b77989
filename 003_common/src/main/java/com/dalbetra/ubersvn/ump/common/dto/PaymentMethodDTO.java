package com.dalbetra.ubersvn.ump.common.dto;

public interface PaymentMethodDTO extends UmpDTO {

	public String getZid();

	public void setZid(String zid);

	public String getAccountZid();

	public void setAccountZid(String accountZid);

	public String getCreditCardNumber();

	public void setCreditCardNumber(String creditCardNumber);

	public String getCreditCardType();

	public void setCreditCardType(String creditCardType);

	public int getCreditCardExpireYear();

	public void setCreditCardExpireYear(int creditCardExpireYear);

	public int getCreditCardExpireMonth();

	public void setCreditCardExpireMonth(int creditCardExpireMonth);

}
