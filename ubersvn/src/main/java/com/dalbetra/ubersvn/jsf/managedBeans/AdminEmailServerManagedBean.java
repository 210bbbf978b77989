/*
 * Backs the email server settings page. Every field starts from one ConfigurationsDAO built with
 * the bean, and each setter updates both the local field and that DAO. saveEmailServerSettings
 * persists only the DAO's changed configurations through BackupPaths. sendEmail uses the local
 * fields directly, so a test mail goes out with the values currently on the form whether or not
 * they have been saved.
 */
package com.dalbetra.ubersvn.jsf.managedBeans;

import com.dalbetra.ubersvn.admin.BackupPaths;
import com.dalbetra.ubersvn.common.FacesMessages;
import com.dalbetra.ubersvn.common.Messages;
import com.dalbetra.ubersvn.common.ServiceException;
import com.dalbetra.ubersvn.core.exceptions.InitException;
import com.dalbetra.ubersvn.services.email.EmailException;
import com.dalbetra.ubersvn.dao.ConfigurationsDAO;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;
import javax.faces.event.ActionEvent;

/**
 * Email Server Settings ManagedBean - logic for editing and testing the SMTP settings.
 * 
 */
@ManagedBean(name = "adminEmailServerManagedBean")
@ViewScoped
public class AdminEmailServerManagedBean extends BasePage {

	private static final long serialVersionUID = 1990234647208566456L;


	/**
	 * This field must stay above the others, because field initializers run in declaration order
	 * and each SMTP field reads from config.
	 */
	private ConfigurationsDAO config = new ConfigurationsDAO();

	private String SMTPHost = config.getSMTPHost();

	private String SMTPFromAddress = config.getSMTPFromAddress();

	private String SMTPEmailPrefix = config.getSMTPEmailPrefix();

	private String SMTPPort = config.getSMTPPort();

    private Boolean SMTPAuthenticationEnabled = config.isSMTPAuthenticationEnabled();

	/**
	 * This field has no initializer. The constructor sets it through setEmailEnabled, so config
	 * also receives the value.
	 */
	private Boolean emailEnabled;
    
    private String SMTPUsername = config.getSMTPUsername();
    
    private String SMTPPassword = config.getSMTPPassword();
    
    private Boolean SMTPSSLEnabled = config.isSMTPSSLEnabled();


	/**
	 * Constructor
	 */
	public AdminEmailServerManagedBean() {
		super();
		setEmailEnabled(config.isEmailEnabled());
	}


	public String saveEmailServerSettings() {
        // With no changes, nothing is saved and an info message is shown instead. Both paths
        // redirect to the same page.
        if(!config.getChangedConfigurations().isEmpty()) {

            try {
                // A ServiceException and an InitException both produce the same "not saved" error
                // message.
                BackupPaths.saveConfigurations(getCurrentUser(), config.getChangedConfigurations());
                FacesMessages.addInfoMessage("adminEmailServerSettingsSaved", new Object[] { "" }, true);
            } catch (ServiceException ex) {
                ex.printStackTrace();
                FacesMessages.addErrorMessage("adminSettingsNotSaved", null, true);
            } catch (InitException e) {
                e.printStackTrace();
                FacesMessages.addErrorMessage("adminSettingsNotSaved", null, true);
            }
        }
        else {
            FacesMessages.addInfoMessage("adminNothingToBeSaved", new Object[] { "" }, true);
        }

        // The redirect loads a new view-scoped instance, which reads the configuration again from
        // a fresh ConfigurationsDAO.
        return "/views/platform/administration/administrationEmailServerSettings?faces-redirect=true";

	}

    public void toggleSMTPAuthenticationEnabled(ActionEvent e) {
        // This flips only the local field and leaves config untouched, unlike
        // setSMTPAuthenticationEnabled. A null value here would throw on unboxing.
        SMTPAuthenticationEnabled = !SMTPAuthenticationEnabled;
    }


	/**
	 * Sends a general email with SMTP settings from their Admin Console and sends a test
	 * email to their email address.
	 **/
	public void sendEmail() {
        try {
            // The test goes to the current user's own address, using the local field values rather
            // than anything read back from config.
            BackupPaths.sendMail(getCurrentUser().getEmailAddress()
                                , Messages.getMessage("sendTestEmailTitle")
                                , Messages.getMessage("sendTestEmailBody", getCurrentUser().getRealName(), getCurrentUser().getEmailAddress())
                                ,SMTPHost
                                ,SMTPPort
                                ,SMTPAuthenticationEnabled
                                ,SMTPUsername
                                ,SMTPPassword
                                ,SMTPSSLEnabled
                                ,SMTPFromAddress
                                ,SMTPEmailPrefix);
            FacesMessages.addInfoMessage("testEmailSentSuccessfully", new Object[] { "" }, true);

        } catch (EmailException e) {
            FacesMessages.addErrorMessage("unableToSendEmail", null, true);
        }
	}

    /**
     * Every setter below follows the same pattern: it updates the field that sendEmail reads and
     * the DAO entry that saveEmailServerSettings persists.
     */
    public void setSMTPHost(String SMTPHost) {
        this.SMTPHost = SMTPHost;
        config.setSMTPHost(SMTPHost);
    }

    public String getSMTPHost() {
        return SMTPHost;
    }

    public void setSMTPPort(String SMTPPort) {
        this.SMTPPort = SMTPPort;
        config.setSMTPPort(SMTPPort);
    }

    public String getSMTPPort() {
        return SMTPPort;
    }

    public void setSMTPAuthenticationEnabled(Boolean SMTPAuthenticationEnabled) {
        this.SMTPAuthenticationEnabled = SMTPAuthenticationEnabled;
        config.setSMTPAuthenticationEnabled(SMTPAuthenticationEnabled);
    }

    public Boolean getSMTPAuthenticationEnabled() {
        return this.SMTPAuthenticationEnabled;
    }

    public void setSMTPUsername(String SMTPUsername) {
        this.SMTPUsername = SMTPUsername;
        config.setSMTPUsername(SMTPUsername);
    }

    public String getSMTPUsername() {
        return SMTPUsername;
    }

    public void setSMTPPassword(String SMTPPassword) {
        this.SMTPPassword = SMTPPassword;
        config.setSMTPPassword(SMTPPassword);
    }

    public String getSMTPPassword() {
        return SMTPPassword;
    }

    /**
     * The property is exposed as SSLEnabled rather than SMTPSSLEnabled, so pages bind to it under
     * that name.
     */
    public void setSSLEnabled(Boolean SMTPSSLEnabled) {
        this.SMTPSSLEnabled = SMTPSSLEnabled;
        config.setSMTPSSLEnabled(SMTPSSLEnabled);
    }

    public Boolean getSSLEnabled() {
        return this.SMTPSSLEnabled;
    }

    public void setSMTPFromAddress(String SMTPFromAddress) {
        this.SMTPFromAddress = SMTPFromAddress;
        config.setSMTPFromAddress(SMTPFromAddress);
    }

    public String getSMTPFromAddress() {
        return SMTPFromAddress;
    }

    public void setSMTPEmailPrefix(String SMTPEmailPrefix) {
        this.SMTPEmailPrefix = SMTPEmailPrefix;
        config.setSMTPEmailPrefix(SMTPEmailPrefix);
    }

    public String getSMTPEmailPrefix() {
        return SMTPEmailPrefix;
    }



	/**
	 * The value is written to config as well, so saving also persists the enabled flag.
	 */
	public void setEmailEnabled(Boolean emailEnabled) {
		this.emailEnabled = emailEnabled;
		config.setEmailEnabled(emailEnabled);
	}


	public Boolean getEmailEnabled() {
		return emailEnabled;
	}

}
