package com.dalbetra.ubersvn.entities;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * One entry of the component install history: what an update did to a component and the result
 * the package tool reported. Its creation time is the time of the install.
 */
@Entity
@Table(name = "component_install_history")
public class ComponentInstallHistoryEntity extends BaseEntity implements Serializable {

    private static final long serialVersionUID = 2208377645934410158L;

    private int id;
    private String componentName;
    private String installAction;
    private String installResult;

    public ComponentInstallHistoryEntity() {
    }

    @Id
    @GeneratedValue
    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getComponentName() {
        return componentName;
    }

    public void setComponentName(String componentName) {
        this.componentName = componentName;
    }

    /**
     * @return "Updated" or "Removed"
     */
    public String getInstallAction() {
        return installAction;
    }

    public void setInstallAction(String installAction) {
        this.installAction = installAction;
    }

    /**
     * @return "Success", or "Failed: " and the reason
     */
    @Column(length = 1024)
    public String getInstallResult() {
        return installResult;
    }

    public void setInstallResult(String installResult) {
        this.installResult = installResult;
    }
}
