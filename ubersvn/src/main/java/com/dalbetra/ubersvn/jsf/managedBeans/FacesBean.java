/*
 * Gives JSF beans static helpers to reach the current FacesContext, request parameters and
 * attributes, session and application attributes, and the user held by the session's "login" bean.
 * The request, parameter and session lookups return null when no FacesContext is active, while the
 * application-attribute helpers use the context without that check. Each instance gets a logger
 * named after its package.
 */
package com.dalbetra.ubersvn.jsf.managedBeans;

import com.dalbetra.ubersvn.dao.UserDAO;

import java.io.Serializable;

import javax.faces.bean.ManagedBean;
import javax.faces.context.FacesContext;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

@ManagedBean(name = "facesBean")
public abstract class FacesBean implements Serializable {

	private static final long serialVersionUID = -5510136816577796662L;

	private final transient Logger LOGGER;

	public FacesBean() {
		// getClass() resolves to the runtime subclass, so a bean in another package logs under
		// that package's name.
		LOGGER = Logger.getLogger(getClass().getPackage().getName());
	}

	public FacesContext getFacesContext() {
		return FacesContext.getCurrentInstance();
	}

	public ServletContext getServletContext() {
		return (ServletContext) getFacesContext().getExternalContext().getContext();
	}

	public Logger getLogger() {
		return LOGGER;
	}

	public static String getRequestParameter(String name) {
		FacesContext context = FacesContext.getCurrentInstance();
		String value = null;
		if (context != null) {
			value = context.getExternalContext()
					.getRequestParameterMap().get(name);
		}
		return value;
	}

	public static Object getSessionAttribute(String name) {

		FacesContext context = FacesContext.getCurrentInstance();
		Object value = null;
		if (context != null) {

			// Passing true makes the container create an HTTP session if none exists, so even a
			// read can start a session.
			value = ((HttpSession) context
					.getExternalContext().getSession(true)).getAttribute(name);
		}
		return value;
	}

	public static Object getRequestAttribute(String name) {

		FacesContext context = FacesContext.getCurrentInstance();
		Object value = null;
		if (context != null) {

			value = ((HttpServletRequest) context
					.getExternalContext().getRequest()).getAttribute(name);
		}
		return value;
	}

	public static Object getApplicationAttribute(String name) {
		return ((ServletContext) FacesContext
				.getCurrentInstance().getExternalContext().getContext())
				.getAttribute(name);
	}

	public static void setApplicationAttribute(String name, Object object) {
		((ServletContext) FacesContext.getCurrentInstance()
				.getExternalContext().getContext()).setAttribute(name, object);
	}

	/**
	 * Returns the user of the login bean in the session, or null.
	 */
	public static UserDAO getCurrentUser() {

		UserDAO user = null;

		// Expects a LoginBean under "login"; any other object stored there makes the cast throw
		// ClassCastException.
		LoginBean loginBean = (LoginBean) FacesBean
				.getSessionAttribute("login");

		if (loginBean != null) {

			user = loginBean.getUser();
		}

		return user;
	}

	/**
	 * Hands the front-end user to the login bean when one exists; the local user is never
	 * reassigned, so null is returned in every case.
	 */
	public static UserDAO updateCurrentUser(UserDAO userFromFrontEnd) {

		UserDAO user = null;

		LoginBean loginBean = (LoginBean) FacesBean
				.getSessionAttribute("login");

		if (loginBean != null) {

			loginBean.updateUser(userFromFrontEnd);
		}

		return user;
	}

}
