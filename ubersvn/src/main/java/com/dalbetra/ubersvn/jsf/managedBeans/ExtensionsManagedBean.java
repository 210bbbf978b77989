package com.dalbetra.ubersvn.jsf.managedBeans;

import com.dalbetra.ubersvn.common.NotificationService;
import com.dalbetra.ubersvn.common.UserException;
import com.dalbetra.ubersvn.dao.ExtensionDAO;
import com.dalbetra.ubersvn.dao.UserDAO;
import com.dalbetra.ubersvn.admin.ExtensionService;
import com.dalbetra.ubersvn.services.exceptions.ExtensionException;

import java.util.List;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;

@ManagedBean(name = "extensionsManagedBean")
@ViewScoped
public class ExtensionsManagedBean extends BasePage {

	/**
	 * Serial version for ExtensionsManagedBean
	 */
	private static final long serialVersionUID = -4599222577610163814L;

	private ExtensionDAO extension;
	private List<ExtensionDAO> extensions;
	private ExtensionDAO extensionToDelete;

	/**
	 * Simply instates variables prior to being called from frontend. The
	 * extension is retrieved from session.
	 */
	public ExtensionsManagedBean() {
		extension = new ExtensionDAO();
		// this pulls in all the extensions to the table.
		extensions = ExtensionService.getAllExtensions();
		extension = getSelectedExtensionFromSession();
	}

	/**
	 * Returns the selected extension.
	 * 
	 * @see com.dalbetra.ubersvn.jsf.managedBeans.BasePage#getExtension()
	 */
	@Override
	public ExtensionDAO getExtension() {
		return extension;
	}

	/**
	 * Sets the selected extension.
	 * 
	 * @param extension
	 */
	public void setExtension(ExtensionDAO extension) {
		this.extension = extension;
	}

	/**
	 * Returns the list of extensions.
	 * 
	 * @return List < ExtensionDAO >
	 */
	public List<ExtensionDAO> getExtensions() {
		return extensions;
	}

	/**
	 * Sets the extension list
	 * 
	 * @param extensions
	 */
	public void setExtensions(List<ExtensionDAO> extensions) {
		this.extensions = extensions;
	}

	/**
	 * Sets the extension which is to be deleted
	 * 
	 * @param extensionToDelete
	 */
	public void setExtensionToDelete(ExtensionDAO extensionToDelete) {
		this.extensionToDelete = extensionToDelete;
	}

	/**
	 * Returns the extension to be deleted
	 */
	public ExtensionDAO getExtensionToDelete() {
		return extensionToDelete;

	}

	/**
	 * Gets the number of extensions.
	 */
	public Integer getRowCount() {
		return ExtensionService.getExtensionCount().intValue();
	}

	/**
	 * Gets the max number of rows permissible.
	 */
	public Integer getMaxRows() {
		return 15;
	}

	/**
	 * Create a new extension. A notification will be sent via the notification
	 * service.
	 */
	public String createExtension() {
		UserDAO currentUser = getCurrentUser();

		try {
			ExtensionService.createExtension(currentUser, extension);
			NotificationService.sendInfo("extensionCreated",
					new Object[] { extension.getName() },
					true);
		} catch (UserException e) {
			e.printStackTrace();
		} catch (ExtensionException e) {
			NotificationService.sendError(
					"extensionNotCreated", new Object[] {
							extension.getName(), e.getMessage() }, true);
		}

		return "/views/platform/administration/administrationViewExtensions.jsf?faces-redirect=true";
	}

	/**
	 * Deletes the selected extension
	 */
	public String deleteExtension() {
		UserDAO currentUser = getCurrentUser();

		try {
			ExtensionService.deleteExtension(currentUser, extension);
			NotificationService.sendInfo("extensionDeleted",
					new Object[] { extension.getName() },
					true);
		} catch (UserException e) {
			e.printStackTrace();
		} catch (ExtensionException e) {
			NotificationService.sendError(
					"extensionNotDeleted", new Object[] {
							extension.getName(), e.getMessage() }, true);
		}

		return "/views/platform/administration/administrationViewExtensions.jsf?faces-redirect=true";
	}

	/**
	 * Saves the current extension. A notification will be sent via the
	 * notification service.
	 */
	public String saveExtension() {
		UserDAO currentUser = getCurrentUser();

		try {
			ExtensionService.saveExtension(currentUser, extension);
			NotificationService.sendInfo("extensionSaved",
					new Object[] { extension.getName() },
					true);
		} catch (UserException e) {
			e.printStackTrace();
		} catch (ExtensionException e) {
			NotificationService.sendError(
					"extensionNotSaved", new Object[] {
							extension.getName(), e.getMessage() }, true);
		}

		return "/views/platform/administration/administrationViewExtensions.jsf?faces-redirect=true";
	}

	/**
	 * Opens the extension profile view for the currently selected extension.
	 */
	public String viewExtensionProfile() {
		setSelectedExtensionInSession();
		return "/views/platform/administration/administrationExtensionProfile.jsf?faces-redirect=true";
	}

	/**
	 * Retrieves the currently selected extension from the session.
	 */
	public ExtensionDAO getSelectedExtensionFromSession() {
		ExtensionDAO selectedExtension = new ExtensionDAO();

		Object value = getSession().getAttribute("selectedExtension");

		if (value != null) {
			selectedExtension = (ExtensionDAO) value;
		}

		return selectedExtension;
	}

	/**
	 * Sets the selectedExtension attribute in the session to the current
	 * extension
	 */
	public void setSelectedExtensionInSession() {

		getSession().setAttribute("selectedExtension",
				this.extension);

	}

	/**
	 * Redirects User to Add Extension xhtml page
	 */
	public String addExtension() {

		this.extension = new ExtensionDAO();

		setSelectedExtensionInSession();

		return "/views/platform/administration/administrationAddExtension.jsf?faces-redirect=true";

	}
	
	/**
	 * Move an Extension up in the Table
	 */
	public void moveExtensionUp() {
			
		UserDAO currentuser = getCurrentUser();
		try {
			ExtensionService.moveExtension(currentuser, this.extension, "UP");
			this.extensions = ExtensionService.getAllExtensions();
			
		} catch (UserException e) {
			e.printStackTrace();
		} catch (ExtensionException e) {

			NotificationService.sendError(
					"extensionNotSaved", new Object[] {
							this.extension.getName(), e.getMessage() }, true);
		}

	}
	
	/**
	 * Move an Extension down in the Table
	 */
	public void moveExtensionDown() {
			
		UserDAO currentuser = getCurrentUser();
		try {
			ExtensionService.moveExtension(currentuser, this.extension, "DOWN");
			this.extensions = ExtensionService.getAllExtensions();
			
		} catch (UserException e) {
			e.printStackTrace();
		} catch (ExtensionException e) {

			NotificationService.sendError(
					"extensionNotSaved", new Object[] {
							this.extension.getName(), e.getMessage() }, true);
		}

	}
}
