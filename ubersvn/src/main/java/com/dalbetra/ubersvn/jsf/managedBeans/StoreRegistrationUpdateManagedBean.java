/*
 * Backs the form where the current user edits their billing details. The constructor fills the
 * fields from the user's stored billing record. JSF then writes the submitted values through the
 * setters. updateAccount checks the state choice, copies the fields onto the persisted user
 * entity, sends the contact to the payment service through updateInUmp, saves the entity and
 * redirects to the apps account page. The chosen country decides which of three state fields is
 * used: usStateProvince for "United States", canadaStateProvince for "Canada", and stateProvince
 * for every other country.
 */
package com.dalbetra.ubersvn.jsf.managedBeans;

import com.dalbetra.ubersvn.admin.exceptions.UmpServiceException;
import com.dalbetra.ubersvn.admin.UserManager;
import com.dalbetra.ubersvn.common.FacesMessages;
import com.dalbetra.ubersvn.common.Messages;
import com.dalbetra.ubersvn.common.ServiceException;
import com.dalbetra.ubersvn.persistence.exception.UserNotFoundException;
import com.dalbetra.ubersvn.persistence.UserRepository;
import com.dalbetra.ubersvn.integration.ump.exceptions.ManagedPaymentsException;
import com.dalbetra.ubersvn.constants.GeoOptions;
import com.dalbetra.ubersvn.store.subscription.exceptions.SubscriptionServiceException;
import com.dalbetra.ubersvn.subscription.UmpSubscriptionClient;
import com.dalbetra.ubersvn.dao.UserDAO;
import com.dalbetra.ubersvn.entities.UserEntity;

import java.util.List;

import javax.faces.application.FacesMessage;
import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;
import javax.faces.context.FacesContext;

@ManagedBean(name = "storeRegistrationUpdateManagedBean")
@ViewScoped
public class StoreRegistrationUpdateManagedBean extends BasePage {

	private static final long serialVersionUID = 6897298394082735452L;

	private String firstName;
	private String lastName;
	private String email;
	private String company;
	private String location;
	private String billingAddress1;
	private String billingAddress2;
	private String townCity;
	private String zipPostCode;
	private String country;
	private String stateProvince;
	private String usStateProvince;
	private String canadaStateProvince;
	private String securityQuestion;
	private String securityAnswer;
	private boolean tsAndCs;

	/**
	 * If the lookup throws UserNotFoundException, the trace is printed and every field stays null,
	 * so the form opens empty and getCountry reports "United States". The stored state is always
	 * loaded into stateProvince, never into the US or Canada fields.
	 */
	public StoreRegistrationUpdateManagedBean() {

		UserDAO currentUser = null;

		try {
			currentUser = UserManager.getUserById(getCurrentUser().getId());
		} catch (UserNotFoundException e) {
			e.printStackTrace();
		}

		if (currentUser != null) {

			this.firstName = currentUser.getBillingFirstName();
			this.lastName = currentUser.getBillingLastName();
			this.email = currentUser.getBillingEmail();
			this.company = currentUser.getBillingCompany();
			this.location = currentUser.getBillingLocation();
			this.billingAddress1 = currentUser.getBillingAddress1();
			this.billingAddress2 = currentUser.getBillingAddress2();
			this.townCity = currentUser.getBillingTownCity();
			this.stateProvince = currentUser.getBillingStateProvince();
			this.zipPostCode = currentUser.getBillingZipPostCode();
			this.country = currentUser.getBillingCountry();
			this.securityQuestion = currentUser.getBillingSecurityQuestion();
			this.securityAnswer = currentUser.getBillingSecurityAnswer();
		}

	}

	/**
	 * Does nothing for a null user. Any exception from updateContact propagates to updateAccount,
	 * which calls this before updateUser, so a failed remote update also skips the local save.
	 */
	private void updateInUmp(UserEntity user) throws ManagedPaymentsException, UmpServiceException, SubscriptionServiceException, ServiceException {

		if (user != null) {

			UmpSubscriptionClient.updateContact(getCurrentUser(), user);

		}

	}

	public String getEmail() {
		return email;
	}

	public void setEmail(final String email) {
		this.email = email;
	}

	public String getCompany() {
		return company;
	}

	public void setCompany(final String company) {
		this.company = company;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(final String location) {
		this.location = location;
	}

	public String getBillingAddress1() {
		return billingAddress1;
	}

	public void setBillingAddress1(String billingAddress1) {
		this.billingAddress1 = billingAddress1;
	}

	public String getBillingAddress2() {
		return billingAddress2;
	}

	public void setBillingAddress2(String billingAddress2) {
		this.billingAddress2 = billingAddress2;
	}

	public String getTownCity() {
		return townCity;
	}

	public void setTownCity(String townCity) {
		this.townCity = townCity;
	}

	public String getStateProvince() {
		return stateProvince;
	}

	public void setStateProvince(String stateProvince) {
		this.stateProvince = stateProvince;
	}

	public String getZipPostCode() {
		return zipPostCode;
	}

	public void setZipPostCode(String zipPostCode) {
		this.zipPostCode = zipPostCode;
	}

	public String getSecurityQuestion() {
		return securityQuestion;
	}

	public void setSecurityQuestion(String securityQuestion) {
		this.securityQuestion = securityQuestion;
	}

	public String getSecurityAnswer() {
		return securityAnswer;
	}

	public void setSecurityAnswer(String securityAnswer) {
		this.securityAnswer = securityAnswer;
	}

	public void setTsAndCs(boolean tsAndCs) {
		this.tsAndCs = tsAndCs;
	}

	public boolean isTsAndCs() {
		return tsAndCs;
	}

	/**
	 * Every failure path returns an empty outcome, and only a full save returns the redirect to
	 * the account page.
	 */
	public String updateAccount() {

		// The placeholder entry counts as no selection. The error is attached to the client id of
		// the matching dropdown: billingStateProvince2 for the US and billingStateProvince3 for
		// Canada.
		if (this.country.equals("United States")) {
			if (this.usStateProvince.equals("---Please select one---")) {
				FacesMessage msg = new FacesMessage(Messages.getMessage("billingStateProvinceRequired"));
				msg.setSeverity(FacesMessage.SEVERITY_ERROR);
				FacesContext.getCurrentInstance().addMessage("billingStateProvince2", msg);
				return "";
			}
		} else if (country.equals("Canada")) {
			if (canadaStateProvince.equals("---Please select one---")) {
				FacesMessage msg = new FacesMessage(Messages.getMessage("billingStateProvinceRequired"));
				msg.setSeverity(FacesMessage.SEVERITY_ERROR);
				FacesContext.getCurrentInstance().addMessage("billingStateProvince3", msg);
				return "";
			}
		}

		try {
			// The entity is found by user name, while the constructor read the record by id.
			UserEntity user = UserRepository.getInstance().findUserByName(getCurrentUser().getUserName());
			user.setBillingAddress1(billingAddress1);
			user.setBillingAddress2(billingAddress2);
			user.setBillingCompany(company);
			user.setBillingCountry(country);
			user.setBillingEmail(email);
			user.setBillingLocation(location);
			user.setBillingFirstName(firstName);
			user.setBillingLastName(lastName);
			user.setBillingSecurityAnswer(securityAnswer);
			user.setBillingSecurityQuestion(securityQuestion);

			// Uses the same country rule as the check above. Example: country "Canada" with
			// canadaStateProvince "Ontario" stores "Ontario", and stateProvince is ignored.
			if (country.equals("United States")) {
				user.setBillingStateProvince(usStateProvince);
			} else if (country.equals("Canada")) {
				user.setBillingStateProvince(canadaStateProvince);
			} else {
				user.setBillingStateProvince(stateProvince);
			}
			user.setBillingTownCity(townCity);
			user.setBillingZipPostCode(zipPostCode);
			// The user is flagged as a registered store customer on the entity before the remote
			// update and the save both run.
			user.setRegisteredStore(true);
			updateInUmp(user);
			UserRepository.getInstance().updateUser(user);
			return "/views/platform/uberApps/viewAppsAccount.jsf?faces-redirect=true";

		} catch (UserNotFoundException e) {
			e.printStackTrace();
		} catch (ManagedPaymentsException e) {
			e.printStackTrace();
		} catch (UmpServiceException e) {
			e.printStackTrace();
		} catch (SubscriptionServiceException e) {
			// Only this case adds the info message that the payment service is unavailable.
			// Afterwards it still falls through to the general error below, so the user sees both
			// messages.
			FacesMessages.addInfoMessage("umpNotAvailable", new Object[0], false);
		} catch (ServiceException e) {
			e.printStackTrace();
		}

		// Reached after any caught exception, because the success path returns early from inside
		// the try.
		FacesMessages.addErrorMessage("billingDetailsNotSaved", new Object[0], false);
		return "";

	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	/**
	 * A null or empty country is reported as "United States" so the dropdown preselects it; the
	 * field itself is left unchanged. Example: a user with no stored country sees "United States",
	 * and updateAccount still reads the null field.
	 */
	public String getCountry() {

		if (country == null || country.equals("") == true) {
			return "United States";
		} else {
			return country;
		}

	}

	/**
	 * For any country other than the US or Canada, the free-text state is cleared. A state
	 * submitted in the same request therefore survives only if its setter is applied after this
	 * one.
	 */
	public void setCountry(String country) {

		this.country = country;

		if (country.equals("United States") == true || country.equals("Canada") == true) {

		} else {
			this.stateProvince = "";
		}

	}

	public List<String> getCountryOptions() {

		return GeoOptions.getCountries();

	}

	public List<String> getUsStateOptions() {

		return GeoOptions.getUsStates();

	}

	public List<String> getCanadaStateOptions() {

		return GeoOptions.getCanadaStates();

	}

	public void setCanadaStateProvince(String canadaStateProvince) {
		this.canadaStateProvince = canadaStateProvince;
	}

	public String getCanadaStateProvince() {
		return canadaStateProvince;
	}

	public void setUsStateProvince(String usStateProvince) {
		this.usStateProvince = usStateProvince;
	}

	public String getUsStateProvince() {
		return usStateProvince;
	}

}
