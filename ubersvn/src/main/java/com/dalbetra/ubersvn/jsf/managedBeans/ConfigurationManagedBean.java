/*
 * Exposes an idle timeout as a string property for JSF views; the getter overwrites the field with
 * the fixed string 28800000 and returns it.
 */
package com.dalbetra.ubersvn.jsf.managedBeans;

import javax.faces.bean.ManagedBean;

@ManagedBean(name = "configurationManagedBean")
public class ConfigurationManagedBean extends BasePage{
	private String idleTimeout = "";
	
	private static final long serialVersionUID = 3638474417278619411L;
	
	public ConfigurationManagedBean(){
	}

	public void setIdleTimeout(String idleTimeout) {
		this.idleTimeout = idleTimeout;
	}

	public String getIdleTimeout() {
		this.idleTimeout = "28800000";
		return this.idleTimeout;
	}
}
