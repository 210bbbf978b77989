package com.dalbetra.ubersvn.ump.common.dto;

import java.io.Serializable;

public class AccountDTO implements Serializable, UmpDTO {

    private static final long serialVersionUID = 4911756036716944274L;
    private String uberKey = "";
    private String umpAccountKey = "";
    
    public void setUberKey(String uberKey) {
        this.uberKey = uberKey;
    }
    
    public AccountDTO(String uberKey) {
        this.setUberKey(uberKey);
    }
    
    public String getUberKey() {
        return uberKey;
    }
    
    public void setUmpAccountKey(String umpAccountKey) {
        this.umpAccountKey = umpAccountKey;
    }
    
    public String getUmpAccountKey() {
        return umpAccountKey;
    }
    
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("AccountDTO [uberKey=")
        .append(this.uberKey)
        .append(", umpAccountKey=")
        .append(umpAccountKey)
        .append("]");
        return sb.toString();
    }
}
