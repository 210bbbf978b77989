package com.dalbetra.ubersvn.ump.common.dto;

import java.io.Serializable;

public class LicenseDTO implements Serializable, UmpDTO {
	private static final long serialVersionUID = 1871523681188199299L;

	private byte[] licenseKey = null;

	public LicenseDTO() {

	}

	public void setLicenseKey(byte[] licenseKey) {
		this.licenseKey = licenseKey;
	}

	public byte[] getLicenseKey() {
		return licenseKey;
	}

}
