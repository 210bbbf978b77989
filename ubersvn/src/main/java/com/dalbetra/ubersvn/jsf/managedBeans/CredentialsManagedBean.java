/*
 * Request-scoped bean for the forgotten-password and password-reset forms. The view binds
 * username, password, confirmation and pin, then calls forgottenPassword to start a reset or
 * resetPassword to complete one. Both methods delegate to UserManager and turn its exceptions into
 * faces messages and navigation outcomes.
 */
package com.dalbetra.ubersvn.jsf.managedBeans;

import com.dalbetra.ubersvn.admin.exceptions.PasswordResetException;
import com.dalbetra.ubersvn.admin.UserManager;
import com.dalbetra.ubersvn.common.FacesMessages;
import com.dalbetra.ubersvn.persistence.exception.UserNotFoundException;
import com.dalbetra.ubersvn.services.email.EmailException;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.RequestScoped;

@ManagedBean(name = "credentialsManagedBean")
@RequestScoped
public class CredentialsManagedBean {
	private String username;

	private String password;

	private String confirmPassword;

	private String pin;

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setPin(String pin) {
		this.pin = pin;
	}

	public String getPin() {
		return pin;
	}

	public void setConfirmPassword(String confirmPassword) {
		this.confirmPassword = confirmPassword;
	}

	public String getConfirmPassword() {
		return confirmPassword;
	}

	/**
	 * A null or empty username gives an error and the outcome "". An unknown user or a failed
	 * email gives a warning and the outcome "". On success the user is redirected to the
	 * welcomeReset page.
	 */
	public String forgottenPassword() {
		if (username != null && !username.isEmpty()) {
			try {
				UserManager.requestPasswordReset(username);
			} catch (UserNotFoundException e) {
				FacesMessages.addWarningMessage("UsernameNotRecognised", new Object[0], true);
				return "";
			} catch (EmailException e){
				FacesMessages.addWarningMessage("ResetEmailFailed", new Object[0], true);
				return "";
			}
			FacesMessages.addInfoMessage("ResetStarted", new Object[0], true);
			return "/views/platform/shared/welcomeReset?faces-redirect=true";
		} else {
			FacesMessages.addErrorMessage("UsernameRequired", new Object[0], true);
			return "";
		}
	}

	/**
	 * Passes all four bound fields to UserManager, which does the checking. Success redirects to
	 * the dashboard and both failure types redirect back to welcomeReset. For a
	 * PasswordResetException, the exception's message is used as the message key.
	 */
	public String resetPassword() {

		try {
			UserManager.resetPassword(this.username, this.pin, this.password, this.confirmPassword);
			FacesMessages.addInfoMessage("PasswordResetComplete", new Object[0], true);
			return "/views/platform/dashboard/viewDashboard?faces-redirect=true";
		} catch (UserNotFoundException e) {
			FacesMessages.addErrorMessage("UsernameNotRecognised", new Object[0], true);
			return "/views/platform/shared/welcomeReset?faces-redirect=true";
		} catch (PasswordResetException e) {
			FacesMessages.addErrorMessage(e.getMessage(), new Object[0], true);
			return "/views/platform/shared/welcomeReset?faces-redirect=true";
		}
	}

	/**
	 * Redirects to the dashboard view.
	 */
	public String backToLogin() {
		return "/views/platform/dashboard/viewDashboard?faces-redirect=true";
	}
}
