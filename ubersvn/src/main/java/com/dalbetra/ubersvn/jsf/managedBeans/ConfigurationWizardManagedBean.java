package com.dalbetra.ubersvn.jsf.managedBeans;

import com.dalbetra.ubersvn.admin.UserManager;
import com.dalbetra.ubersvn.admin.exceptions.PasswordResetException;
import com.dalbetra.ubersvn.common.FacesMessages;
import com.dalbetra.ubersvn.common.ServiceException;
import com.dalbetra.ubersvn.dao.UserDAO;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.RequestScoped;

/**
 * Backs the first-run configuration page: it creates the first system administrator, after which the
 * server counts as configured ({@code BackupPaths.isServerConfigured()}) and the sign-in page opens.
 */
@ManagedBean(name = "configurationWizardManagedBean")
@RequestScoped
public class ConfigurationWizardManagedBean {

    private String username;

    private String realName;

    private String emailAddress;

    private String password;

    private String confirmPassword;

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getRealName() {
        return realName;
    }

    public void setRealName(String realName) {
        this.realName = realName;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getConfirmPassword() {
        return confirmPassword;
    }

    public void setConfirmPassword(String confirmPassword) {
        this.confirmPassword = confirmPassword;
    }

    /**
     * Creates the system administrator from the form.
     *
     * @return the sign-in page, or "" to show the form again with the reason
     */
    public String createAdministrator() {
        if (password == null || !password.equals(confirmPassword)) {
            FacesMessages.addErrorMessage("PasswordsDoNotMatch", new Object[0], false);
            return "";
        }
        UserDAO admin = new UserDAO();
        admin.setUserName(username);
        admin.setRealName(realName);
        admin.setEmailAddress(emailAddress);
        admin.setPassword(password);
        admin.setSystemAdmin(true);
        admin.setPurchaser(true);
        try {
            UserManager.createUser(UserDAO.getSystemUser(), admin, false);
        } catch (PasswordResetException | ServiceException e) {
            FacesMessages.addErrorMessage("userNotCreated", new Object[] { username, e.getMessage() }, false);
            return "";
        }
        FacesMessages.addInfoMessage("userCreated", new Object[] { username }, true);
        return "/views/platform/shared/welcome?faces-redirect=true";
    }
}
