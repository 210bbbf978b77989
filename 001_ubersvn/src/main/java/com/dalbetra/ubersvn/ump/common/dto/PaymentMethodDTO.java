package com.dalbetra.ubersvn.ump.common.dto;

import java.io.Serializable;

public class PaymentMethodDTO implements Serializable, UmpDTO
{
    private static final long serialVersionUID = -4077683252078796165L;
    private String pmId = "";
    private String maskDetails = "";
    private String type = "";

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
}
