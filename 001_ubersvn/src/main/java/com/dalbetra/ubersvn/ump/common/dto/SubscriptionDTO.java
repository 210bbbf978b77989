package com.dalbetra.ubersvn.ump.common.dto;

import com.dalbetra.ubersvn.ump.entities.SubscriptionEntity;

import java.io.Serializable;

public class SubscriptionDTO implements Serializable, UmpDTO {
    private static final long serialVersionUID = 3642306077194659701L;

    private byte[] productLicense = null;
    private int subscriptionTerm;
    private String subscriptionId;
    private boolean renew = false;
    private int hardwareChanges = 0;
    private String hwId;
    private String uberUserName;
    private String productName;

    public SubscriptionDTO(SubscriptionEntity sub) {
        if (sub != null) {
            this.setProductLicense(sub.getLicenseKey());
            this.setSubscriptionId(sub.getSubscriptionId());
            this.subscriptionTerm = sub.getSubscriptionTerm();
            this.renew = sub.isRenew();
            this.hardwareChanges = sub.getHardwareChanges();
            this.hwId = sub.getHwId();
            this.uberUserName = sub.getUberUserName();
            this.productName = sub.getProductName();
        }
    }

    public void setProductLicense(byte[] productLicense) {
        this.productLicense = productLicense;
    }

    public byte[] getProductLicense() {
        return productLicense;
    }

    public int getSubscriptionTerm() {
        return subscriptionTerm;
    }

    public void setSubscriptionTerm(int subscriptionTerm) {
        this.subscriptionTerm = subscriptionTerm;
    }

    public String getSubscriptionId() {
        return subscriptionId;
    }

    public void setSubscriptionId(String subscriptionId) {
        this.subscriptionId = subscriptionId;
    }

    public boolean isRenew() {
        return renew;
    }

    public void setRenew(boolean renew) {
        this.renew = renew;
    }

    public int getHardwareChanges() {
        return hardwareChanges;
    }

    public void setHardwareChanges(int hardwareChanges) {
        this.hardwareChanges = hardwareChanges;
    }

    public String getHwId() {
        return hwId;
    }

    public void setHwId(String hwId) {
        this.hwId = hwId;
    }

    public String getUberUserName() {
        return uberUserName;
    }

    public void setUberUserName(String uberUserName) {
        this.uberUserName = uberUserName;
    }

	public String getProductName() {
		return productName;
	}

	public void setProductName(String productName) {
		this.productName = productName;
	}
}
