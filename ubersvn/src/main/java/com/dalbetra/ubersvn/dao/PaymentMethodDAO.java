package com.dalbetra.ubersvn.dao;

import com.dalbetra.ubersvn.entities.PaymentMethodEntity;

import java.io.Serializable;

/**
 * A payment method (card) of a user: the card type, the number with all but the last
 * digits masked, and the key under which the store server knows it.
 */
public class PaymentMethodDAO implements Serializable {

    private static final long serialVersionUID = -6771936405152340682L;

    private String provider;
    private String obfuscatedAccNumber;
    private String umpId;

    public PaymentMethodDAO() {
    }

    public PaymentMethodDAO(PaymentMethodEntity entity) {
        this.provider = entity.getProvider();
        this.obfuscatedAccNumber = entity.getObfuscatedAccNumber();
        this.umpId = entity.getUmpId();
    }

    public String getProvider() {
        return provider;
    }

    public void setProvider(String provider) {
        this.provider = provider;
    }

    public String getObfuscatedAccNumber() {
        return obfuscatedAccNumber;
    }

    public void setObfuscatedAccNumber(String obfuscatedAccNumber) {
        this.obfuscatedAccNumber = obfuscatedAccNumber;
    }

    public String getUmpId() {
        return umpId;
    }

    public void setUmpId(String umpId) {
        this.umpId = umpId;
    }

    @Override
    public String toString() {
        return "PaymentMethodDAO [provider=" + provider + ", obfuscatedAccNumber=" + obfuscatedAccNumber
                + ", umpId=" + umpId + "]";
    }
}
