package com.dalbetra.ubersvn.ump.common.dto;

import java.io.Serializable;
import java.util.Map;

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
    private String zid;
    private String productZid;
    private String contactZid;
    private String state;
    private Map<String, String> configs;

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

	public String getZid() {
		return zid;
	}

	public void setZid(String zid) {
		this.zid = zid;
	}

	public String getProductZid() {
		return productZid;
	}

	public void setProductZid(String productZid) {
		this.productZid = productZid;
	}

	public String getContactZid() {
		return contactZid;
	}

	public void setContactZid(String contactZid) {
		this.contactZid = contactZid;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getHwid() {
		return getHwId();
	}

	public void setHwid(String hwid) {
		setHwId(hwid);
	}

	public byte[] getLicenseKey() {
		return getProductLicense();
	}

	public void setLicenseKey(byte[] licenseKey) {
		setProductLicense(licenseKey);
	}

	public Map<String, String> getConfigs() {
		return configs;
	}

	public void setConfigs(Map<String, String> configs) {
		this.configs = configs;
	}
}
