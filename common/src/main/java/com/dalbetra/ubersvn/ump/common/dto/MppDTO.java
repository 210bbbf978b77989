package com.dalbetra.ubersvn.ump.common.dto;

import java.io.Serializable;

public class MppDTO implements Serializable, UmpDTO {
	private static final long serialVersionUID = 625454420096242855L;

	private String mppKey = "";

	public MppDTO(String mppKey) {
		this.mppKey = mppKey;
	}

	public String getMppKey() {
		return mppKey;
	}

	public void setMppKey(String mppKey) {
		this.mppKey = mppKey;
	}
}
