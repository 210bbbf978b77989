/*
 * Gives the error page a JSF outcome that redirects to the dashboard view.
 */
package com.dalbetra.ubersvn.jsf.managedBeans;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;

@ManagedBean(name = "errorPageManagedBean")
@ViewScoped
public class ErrorPageManagedBean {

    public String getBaseUrl() {
        return "/views/platform/dashboard/viewDashboard?faces-redirect=true";
    }
}
