/*
 * Backs the store main page, adding nothing to BasePage except its serialization id.
 */
package com.dalbetra.ubersvn.jsf.managedBeans;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;

/**
 * Application Store main page.
 * 
 */
@ManagedBean(name = "storeManagedBean")
@ViewScoped
public class StoreManagedBean extends BasePage {

	private static final long serialVersionUID = 2580614668654364729L;
}
