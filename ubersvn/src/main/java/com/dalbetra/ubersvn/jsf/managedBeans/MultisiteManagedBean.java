/*
 * Exposes the multisite status and address to the view straight from MultisiteService on every
 * read, so the bean holds no state of its own.
 */
package com.dalbetra.ubersvn.jsf.managedBeans;

import com.dalbetra.ubersvn.admin.MultisiteService;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;

/**
 * Backing bean for multisite view
 */
@ManagedBean(name = "multisiteManagedBean")
@ViewScoped
public class MultisiteManagedBean extends BasePage
{
  private static final long serialVersionUID = -125979187345058993L;
  private Boolean multisiteModeEnabled;
  private String multisitePath;
  private String multisiteURL;

  /**
   * Accepts and drops the value so the view can bind to the property as read-write.
   */
  public void setMultisiteModeEnabled(Boolean multisiteModeEnabled)
  {
    // read-only: the value comes from MultisiteService
  }

  public Boolean getMultisiteModeEnabled()
  {
    return MultisiteService.isMultisiteEnabled();
  }

  public void setMultisiteURL(String multisiteURL)
  {
    // read-only: the value comes from MultisiteService
  }

  public String getMultisiteURL()
  {
    // Joins host and port, e.g. host "localhost" and port 8080 give "localhost:8080".
    return MultisiteService.getHost() + ":" + MultisiteService.getPort();
  }

}
