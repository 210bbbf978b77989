package com.dalbetra.ubersvn.dao;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * One way of paying for a store product (a rate plan charge): its name, price,
 * currency and billing period, and the key of the charge on the store server.
 */
public class ProductPriceOptionDAO implements Serializable {

    private static final long serialVersionUID = 2466311580951046612L;

    private String name;
    private BigDecimal price;
    private String currency;
    private String billingPeriod;
    private String chargeId;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public BigDecimal getPrice() {
        return price;
    }

    public void setPrice(BigDecimal price) {
        this.price = price;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getBillingPeriod() {
        return billingPeriod;
    }

    public void setBillingPeriod(String billingPeriod) {
        this.billingPeriod = billingPeriod;
    }

    public String getChargeId() {
        return chargeId;
    }

    public void setChargeId(String chargeId) {
        this.chargeId = chargeId;
    }

    @Override
    public String toString() {
        return "ProductPriceOptionDAO [name=" + name + ", price=" + price + ", currency=" + currency
                + ", billingPeriod=" + billingPeriod + ", chargeId=" + chargeId + "]";
    }
}
