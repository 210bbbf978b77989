package com.dalbetra.ubersvn.dao;

import java.io.Serializable;
import java.util.Date;

/**
 * One entry of the component install history: a component that an update installed
 * or removed, when, and the result the package tool reported ("Success" or
 * "Failed: " and the reason).
 */
public class ComponentInstallHistoryDAO implements Serializable {

    private static final long serialVersionUID = 7317380461265012593L;

    private String componentName;
    private String action;
    private String result;
    private Date installDate;

    public String getComponentName() {
        return componentName;
    }

    public void setComponentName(String componentName) {
        this.componentName = componentName;
    }

    /**
     * @return what the update did to the component: "Updated" or "Removed"
     */
    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public Date getInstallDate() {
        return installDate;
    }

    public void setInstallDate(Date installDate) {
        this.installDate = installDate;
    }

    @Override
    public String toString() {
        return "ComponentInstallHistoryDAO [componentName=" + componentName + ", action=" + action + ", result="
                + result + ", installDate=" + installDate + "]";
    }
}
