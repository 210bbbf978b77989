/*
 * Collects store billing details for the current user, prefilled with their real name and email
 * address. register checks that a state is chosen for the United States or Canada, then copies the
 * fields onto the stored user entity. It registers the user with the subscription service and
 * saves the returned contact id. A user already marked as registered with the store is left
 * unchanged. register returns a navigation target, or "" to stay on the form after a validation or
 * service error.
 */
package com.dalbetra.ubersvn.jsf.managedBeans;

import com.dalbetra.ubersvn.admin.exceptions.UmpServiceException;
import com.dalbetra.ubersvn.common.FacesMessages;
import com.dalbetra.ubersvn.common.Messages;
import com.dalbetra.ubersvn.common.ServiceException;
import com.dalbetra.ubersvn.persistence.UserRepository;
import com.dalbetra.ubersvn.persistence.exception.UserNotFoundException;
import com.dalbetra.ubersvn.store.subscription.exceptions.SubscriptionServiceException;
import com.dalbetra.ubersvn.subscription.UmpSubscriptionClient;
import com.dalbetra.ubersvn.constants.GeoOptions;
import com.dalbetra.ubersvn.dao.UserDAO;
import com.dalbetra.ubersvn.entities.UserEntity;

import java.util.List;

import javax.faces.application.FacesMessage;
import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;
import javax.faces.context.FacesContext;

@ManagedBean(name = "storeRegistrationManagedBean")
@ViewScoped
public class StoreRegistrationManagedBean extends BasePage {

	private static final long serialVersionUID = 5180331112272125670L;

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
	/**
	 * Chosen from the US state list; stored instead of stateProvince when country is United
	 * States.
	 */
	private String usStateProvince;
	/**
	 * Chosen from the Canada list; stored instead of stateProvince when country is Canada.
	 */
	private String canadaStateProvince;
	private String securityQuestion;
	private String securityAnswer;
	private boolean tsAndCs;

	/**
	 * Reads the current user from BasePage; only the first name and email are prefilled, and the
	 * last name stays null.
	 */
	public StoreRegistrationManagedBean() {
		//Set defaults.
		UserDAO user = getCurrentUser();
		this.firstName = user.getRealName();
		this.email = user.getEmailAddress();
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getCompany() {
		return company;
	}

	public void setCompany(String company) {
		this.company = company;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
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
	 * Starts with the account page as the target. A missing US or Canada state sets the target to
	 * "" and attaches the error to billingStateProvince2 or billingStateProvince3. A
	 * UmpServiceException sends the user to the store page, and a SubscriptionServiceException
	 * keeps them on the form. A UserNotFoundException is only printed, and the account target
	 * stays.
	 */
	public String register() {
		boolean validated = true;
		String nav = "/views/platform/uberApps/viewAppsAccount.jsf?faces-redirect=true";

		// Must select a state if USA or Canada is selected.
		if (country.equals("United States")) {
			// The state counts as missing only when it equals this placeholder string.
			if (usStateProvince.equals("---Please select one---")) {
				FacesMessage message = new FacesMessage(
						Messages.getMessage("billingStateProvinceRequired"));
				message.setSeverity(FacesMessage.SEVERITY_ERROR);
				FacesContext.getCurrentInstance().addMessage(
						"billingStateProvince2", message);
				validated = false;
				nav = "";
			}
		} else {
			if (country.equals("Canada")) {
				if (canadaStateProvince.equals("---Please select one---")) {
					FacesMessage message = new FacesMessage(
							Messages.getMessage("billingStateProvinceRequired"));
					message.setSeverity(FacesMessage.SEVERITY_ERROR);
					FacesContext.getCurrentInstance().addMessage(
							"billingStateProvince3", message);
					validated = false;
					nav = "";
				}
			}
		}

		if (validated) {
			UserEntity user = null;

			try {
				// Check to see if this user has already been registered with
				// the store.
				user = UserRepository.getInstance().findUserByName(
						this.getCurrentUser().getUserName());

				// A null lookup result or an already registered user skips the update and shows no
				// message, while nav stays on the account page.
				if (user != null && !user.isRegisteredStore()) {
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

					// Picks which of the three state fields to store, using the same country rule
					// as the validation above.
					if (country.equals("United States")) {
						user.setBillingStateProvince(usStateProvince);
					} else {
						if (country.equals("Canada")) {
							user.setBillingStateProvince(canadaStateProvince);
						} else {
							user.setBillingStateProvince(stateProvince);
						}
					}

					user.setBillingTownCity(townCity);
					user.setBillingZipPostCode(zipPostCode);
					// If registerInUmp throws, updateUser is never reached, so neither this flag
					// nor the billing data is saved.
					user.setRegisteredStore(true);

					// Register user in UMP.
					user.setUmpContactId(registerInUmp(user));

					// Persist the data
					UserRepository.getInstance().updateUser(user);

					FacesMessages.addInfoMessage("umpAccountRegistered",
							new Object[] {}, false);
				}
			} catch (UserNotFoundException e) {
				e.printStackTrace();
			} catch (UmpServiceException e) {
				FacesMessages.addErrorMessage("umpNotAvailable",
						new Object[] {}, false);
				nav = "/views/platform/uberApps/viewStore.jsf?faces-redirect=true";
			} catch (SubscriptionServiceException e) {
				FacesMessages.addErrorMessage("umpNotAvailable",
						new Object[] {}, false);
				nav = "";
			}
		}

		return nav;
	}

	/**
	 * Returns "" for a null user, or when the client throws a ServiceException, which is printed;
	 * the other two exceptions propagate to register.
	 */
	private String registerInUmp(UserEntity user) throws UmpServiceException, SubscriptionServiceException {		
		String returnValue = "";
		
		if (user != null) {
			try {
				returnValue = UmpSubscriptionClient.registerUser(getCurrentUser(), user);
			} catch (ServiceException e) {
				e.printStackTrace();
			}
		}

		return returnValue;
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
	 * Choosing any country other than the United States or Canada clears the free-text
	 * stateProvince.
	 */
	public void setCountry(String country) {
		this.country = country;

		if (!country.equals("United States") && !country.equals("Canada")) {
			this.stateProvince = "";
		}
	}

	/**
	 * Null or empty reports United States, so the form shows it as the default selection.
	 */
	public String getCountry() {
		if (country == null || country.equals("")) {
			return "United States";
		}

		return this.country;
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

	public void setUsStateProvince(String usStateProvince) {
		this.usStateProvince = usStateProvince;
	}

	public String getUsStateProvince() {
		return usStateProvince;
	}

	public void setCanadaStateProvince(String canadaStateProvince) {
		this.canadaStateProvince = canadaStateProvince;
	}

	public String getCanadaStateProvince() {
		return canadaStateProvince;
	}
}
