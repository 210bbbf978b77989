package com.dalbetra.ubersvn.ump.common.dto;

import java.io.Serializable;

public class PaymentMethodDTO implements Serializable, UmpDTO
{
    private static final long serialVersionUID = -4077683252078796165L;
    private String pmId = "";
    private String maskDetails = "";
    private String type = "";
    private String zid;
    private String accountZid;
    private String creditCardNumber;
    private String creditCardType;
    private int creditCardExpireYear;
    private int creditCardExpireMonth;

    public PaymentMethodDTO()
    {
    }

    /**
     * Constructor class takes in all data required to populate this object.
     * @param pmId ID for this payment method.
     * @param maskDetails masked details of the payment method.
     * @param type type of the payment method.
     */
    public PaymentMethodDTO(String pmId, String maskDetails, String type)
    {
        this.pmId = pmId;
        this.maskDetails = maskDetails;
        this.type = type;
    }

    public String getPmId()
    {
        return this.pmId;
    }
    public void setPmId(String pmId)
    {
        this.pmId = pmId;
    }

    public String getMaskDetails()
    {
        return this.maskDetails;
    }
    public void setMaskDetails(String maskDetails)
    {
        this.maskDetails = maskDetails;
    }

    public void setType(String type)
    {
        this.type = type;
    }

    public String getType()
    {
        return this.type;
    }

    public String getZid()
    {
        return zid;
    }
    public void setZid(String zid)
    {
        this.zid = zid;
    }
    public String getAccountZid()
    {
        return accountZid;
    }
    public void setAccountZid(String accountZid)
    {
        this.accountZid = accountZid;
    }
    public String getCreditCardNumber()
    {
        return creditCardNumber;
    }
    public void setCreditCardNumber(String creditCardNumber)
    {
        this.creditCardNumber = creditCardNumber;
    }
    public String getCreditCardType()
    {
        return creditCardType;
    }
    public void setCreditCardType(String creditCardType)
    {
        this.creditCardType = creditCardType;
    }
    public int getCreditCardExpireYear()
    {
        return creditCardExpireYear;
    }
    public void setCreditCardExpireYear(int creditCardExpireYear)
    {
        this.creditCardExpireYear = creditCardExpireYear;
    }
    public int getCreditCardExpireMonth()
    {
        return creditCardExpireMonth;
    }
    public void setCreditCardExpireMonth(int creditCardExpireMonth)
    {
        this.creditCardExpireMonth = creditCardExpireMonth;
    }
}
