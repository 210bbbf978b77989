/*
 * Serves the administration pages as a JSF backing bean. Form setters push each edit into a
 * ConfigurationsDAO, which gathers the changed settings, and each save action persists that map
 * through BackupPaths, then triggers follow-up work: server XML and browse URL updates, cache
 * refreshes, and restart flags. Separate text buffers hold the httpd.conf, alternative authz and
 * htpasswd files for inline editing; the matching reset methods reload them from disk. Quicklinks
 * are edited as a working list and replace the stored ones on save, with a rollback path if saving
 * fails.
 */
package com.dalbetra.ubersvn.jsf.managedBeans;

import com.dalbetra.ubersvn.admin.AuthzFileManager;
import com.dalbetra.ubersvn.admin.BackupPaths;
import com.dalbetra.ubersvn.admin.CacheRefresher;
import com.dalbetra.ubersvn.admin.ExternalAuthSync;
import com.dalbetra.ubersvn.admin.QuicklinkService;
import com.dalbetra.ubersvn.admin.RepositoryBrowseUrls;
import com.dalbetra.ubersvn.admin.ServerXmlUpdater;
import com.dalbetra.ubersvn.admin.exception.AuthzException;
import com.dalbetra.ubersvn.admin.exception.ConfigWriteException;
import com.dalbetra.ubersvn.admin.exceptions.QuicklinkException;
import com.dalbetra.ubersvn.admin.exceptions.ServerXmlException;
import com.dalbetra.ubersvn.common.FacesMessages;
import com.dalbetra.ubersvn.common.Messages;
import com.dalbetra.ubersvn.common.ServiceException;
import com.dalbetra.ubersvn.core.exceptions.InitException;
import com.dalbetra.ubersvn.persistence.exceptions.JenkinsException;
import com.dalbetra.ubersvn.ldap.LdapConnectionTester;
import com.dalbetra.ubersvn.constants.UpdateFrequency;
import com.dalbetra.ubersvn.dao.ConfigurationsDAO;
import com.dalbetra.ubersvn.dao.QuicklinkDAO;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.faces.application.FacesMessage;
import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;
import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.event.ActionEvent;
import javax.faces.model.SelectItem;
import javax.faces.validator.ValidatorException;
import javax.xml.bind.ValidationException;

import org.apache.commons.io.FileUtils;

/**
 * View scoped, so one instance and its buffers, flags and pending changes last across postbacks to
 * the same view and are rebuilt when another view is opened.
 */
@ManagedBean(name = "administrationManagedBean")
@ViewScoped
public class AdministrationManagedBean extends BasePage {

    private static final long serialVersionUID = 316857496108607706L;

    /**
     * Collects the values set from the forms. The save actions do nothing unless
     * getChangedConfigurations() returns a non-empty map.
     */
    private ConfigurationsDAO configurations = new ConfigurationsDAO();

    /*
     * Apache HTTPD editor fields.
     */
    private String apacheHttpdConfFileContents;

    /*
     * Whether the httpd.conf file could be loaded.
     */
    private boolean httpdConfFileLoaded;

    /*
     * Whether the Alt Htpasswd file could be loaded.
     */
    private boolean altHtpasswdFileLoaded;

    /*
     * Whether the Alt Authz file could be loaded.
     */
    private boolean altAuthzFileLoaded;

    /**
     * Alternative HTPasswd File Editor.
     */
    private String apacheAltHtpasswdFileContents;

    /**
     * Alternative Authz File Editor fields.
     */
    private String apacheAltAuthzFileContents;

    /**
     * The four option lists are built once in the constructor and only read by the view
     * afterwards.
     */
    private List<SelectItem> updateFrequencyOptions;

    private List<SelectItem> socialInterfaceOptions;

    private List<SelectItem> resultsPerPageOptions;

    private List<SelectItem> themeOptions;

    /**
     * Working copy edited by the preferences page; saveUberPrefSettings writes it over the stored
     * quicklinks.
     */
    private List<QuicklinkDAO> quicklinks = new ArrayList<QuicklinkDAO>();

    /**
     * Boxed, so the view can bind it directly; toggleUberSSLEnabled unboxes it and needs the
     * constructor to have set a non-null value.
     */
    private Boolean uberSSLEnabled;

    /**
     * The LDAP fields mirror the values the view shows. Each setter also records the value on
     * configurations so it can be saved.
     */
    private String defaultLDAPAuthName;

    private String defaultLDAPUrl;

    private boolean defaultLDAPAuthzLDAPAuthoritative;

    private String defaultLDAPAuthLDAPGroupAttribute;

    private boolean defaultLDAPAuthLDAPGroupAttributeIsDN;

    private String defaultLDAPRequire;

    private boolean defaultAnonBind;

    private String defaultLDAPBindDN;

    private String defaultLDAPBindPassword;

    /**
     * The single quicklink being entered in a form before it joins the list; quicklinkReInit swaps
     * in a fresh empty one.
     */
    private QuicklinkDAO quicklink = new QuicklinkDAO();

    public void setQuicklinks(List<QuicklinkDAO> quicklinks) {
        this.quicklinks = quicklinks;
    }

    /**
     * Loads LDAP defaults, builds option lists, fills the three file editors and reads quicklinks
     * and SSL state. defaultAnonBind is set twice; the later value from configurations is the one
     * that stays.
     */
    public AdministrationManagedBean() {

        defaultLDAPAuthName = BackupPaths.getDefaultLDAPAuthName();
        defaultLDAPUrl = BackupPaths.getDefaultLDAPUrl();
        defaultLDAPAuthzLDAPAuthoritative = BackupPaths.isDefaultLDAPAuthzLDAPAuthoritative();
        defaultLDAPAuthLDAPGroupAttribute = BackupPaths.getDefaultLDAPAuthLDAPGroupAttribute();
        defaultLDAPAuthLDAPGroupAttributeIsDN = BackupPaths.isDefaultLDAPAuthLDAPGroupAttributeIsDN();
        defaultLDAPRequire = BackupPaths.getDefaultLDAPRequire();
        defaultAnonBind = BackupPaths.isDefaultAnonBind();
        defaultLDAPBindDN = BackupPaths.getDefaultLDAPBindDN();
        defaultLDAPBindPassword = BackupPaths.getDefaultLDAPBindPassword();

        updateFrequencyOptions = new ArrayList<SelectItem>();
        // One item per UpdateFrequency constant, in declaration order, with the constant itself as
        // the submitted value and its label as the display text.
        for (UpdateFrequency frequency : UpdateFrequency.values()) {
            updateFrequencyOptions.add(new SelectItem(frequency, frequency.getLabel()));
        }

        socialInterfaceOptions = new ArrayList<SelectItem>();
        socialInterfaceOptions.add(new SelectItem("enabled", "Enabled"));
        socialInterfaceOptions.add(new SelectItem("disabled", "Disabled"));

        resultsPerPageOptions = new ArrayList<SelectItem>();
        // Values are strings, so the bound setting receives "5" through "25" as text, not as
        // numbers.
        resultsPerPageOptions.add(new SelectItem("5", "5"));
        resultsPerPageOptions.add(new SelectItem("10", "10"));
        resultsPerPageOptions.add(new SelectItem("15", "15"));
        resultsPerPageOptions.add(new SelectItem("20", "20"));
        resultsPerPageOptions.add(new SelectItem("25", "25"));

        themeOptions = new ArrayList<SelectItem>();
        themeOptions.add(new SelectItem("classic", "Classic"));
        themeOptions.add(new SelectItem("contactus", "Contact Us"));

        // Each reset reads its file and sets the matching loaded flag; the navigation strings they
        // return are ignored here.
        resetApacheHttpdConf();
        resetApacheAltAuthzFile();
        resetApacheAltHtpasswdFile();

        setQuicklinks(QuicklinkService.getQuicklinks());
        uberSSLEnabled = configurations.isUberSSLEnabled();
        defaultAnonBind = configurations.isDefaultLDAPAnonymousBind();
    }

    public List<SelectItem> getUpdateFrequencyOptions() {
        return updateFrequencyOptions;
    }

    public List<SelectItem> getSocialInterfaceOptions() {
        return socialInterfaceOptions;
    }

    public List<SelectItem> getResultsPerPageOptions() {
        return resultsPerPageOptions;
    }

    public List<SelectItem> getThemeOptions() {
        return themeOptions;
    }

    public void setConfigurations(ConfigurationsDAO configurations) {
        this.configurations = configurations;
    }

    public ConfigurationsDAO getConfigurations() {
        return configurations;
    }

    /**
     * Persists changed server settings, then rewrites server XML and browse URLs, and flags a
     * restart when name or port settings changed. Returns a redirect back to the settings page.
     */
    public String saveUberServerSettings() {
        if (!configurations.getChangedConfigurations().isEmpty()) {
            try {
                BackupPaths.saveConfigurations(getCurrentUser(), configurations.getChangedConfigurations());
                try {
                    // ServerXmlUpdater.update and updateBrowseUrls share one try, so a
                    // ServerXmlException skips the browse URL update and only adds a warning; the
                    // settings stay saved and the "saved" message still follows.
                    ServerXmlUpdater.update();
                    RepositoryBrowseUrls.updateBrowseUrls();
                } catch (ServerXmlException ex) {
                    FacesMessages.addWarningMessage("couldNotUpdateServerXml", null, true);
                } catch (JenkinsException ex) {
                    ex.printStackTrace();
                }

                FacesMessages.addInfoMessage("adminUberServerSettingsSaved", new Object[]{ "" }, true);
                // Only these three keys force a restart. For example, changing only a theme saves
                // without setting the flag, while a new SSL port sets it.
                if (configurations.getChangedConfigurations().containsKey("Uber Server Name")
                        || configurations.getChangedConfigurations().containsKey("uberSVN Port") || configurations.getChangedConfigurations().containsKey("uberSVN SSL Port")) {
                    setUberSVNRestartRequired(true);
                }

            } catch (ServiceException ex) {
                ex.printStackTrace();
                FacesMessages.addErrorMessage("adminSettingsNotSaved", null, true);
            } catch (InitException ex) {
                ex.printStackTrace();
                FacesMessages.addErrorMessage("adminSettingsNotSaved", null, true);
            }
        } else {
            FacesMessages.addInfoMessage("adminNothingToBeSaved", new Object[]{ "" }, true);
        }
        return "/views/platform/administration/administrationUberServerSettings?faces-redirect=true";
    }

    /**
     * Replaces the stored quicklinks with the working list, then saves any changed preference
     * settings. The two halves run independently, so a quicklink failure does not stop the
     * configuration save.
     */
    public String saveUberPrefSettings() {

        // Delete quick links; the stored ones are put back if the new ones cannot all be saved
        List<QuicklinkDAO> storedQuicklinks = QuicklinkService.getQuicklinks();
        // The list is cleared before saving. If any saveQuicklink call throws QuicklinkException,
        // the half-written state is cleared again and the snapshot taken above is written back; a
        // ServiceException only reports the error.
        try {
            QuicklinkService.clearQuicklinks(getCurrentUser());
            for (QuicklinkDAO dao : quicklinks) {
                boolean internal = dao.getLink().startsWith("/");
                QuicklinkService.saveQuicklink(getCurrentUser(), dao, internal);
            }
            FacesMessages.addInfoMessage("adminUberPrefQuicklinksSaved", new Object[]{ "" }, true);
        } catch (QuicklinkException ex) {
            ex.printStackTrace();
            FacesMessages.addErrorMessage("adminUberPrefQuicklinksNotSaved", null, true);
            try {
                QuicklinkService.clearQuicklinks(getCurrentUser());
                for (QuicklinkDAO dao : storedQuicklinks) {
                    QuicklinkService.saveQuicklink(getCurrentUser(), dao, dao.getLink().startsWith("/"));
                }
            } catch (QuicklinkException | ServiceException e) {
                e.printStackTrace();
            }
        } catch (ServiceException ex) {
            ex.printStackTrace();
            FacesMessages.addErrorMessage("adminUberPrefQuicklinksNotSaved", null, true);
        }

        // Unlike the other save actions, no "nothing to be saved" message is added when the map is
        // empty.
        if (!configurations.getChangedConfigurations().isEmpty()) {
            try {
                BackupPaths.saveConfigurations(getCurrentUser(), configurations.getChangedConfigurations());
                FacesMessages.addInfoMessage("adminUberPrefSettingsSaved", new Object[]{ "" }, true);
            } catch (ServiceException ex) {
                ex.printStackTrace();
                FacesMessages.addErrorMessage("adminSettingsNotSaved", null, true);
            } catch (InitException ex) {
                ex.printStackTrace();
                FacesMessages.addErrorMessage("adminSettingsNotSaved", null, true);
            }
        }
        return "/views/platform/administration/administrationUberPreferenceSettings?faces-redirect=true";
    }

    /**
     * Writes the edited httpd.conf first, then the alternative authz file, then persists changed
     * settings and refreshes repository, authz and user caches.
     */
    public String saveApacheServerSettings() {

        saveApacheHttpdConf();

        /*
         * Write the alt.authz file to the newly entered path if it changed,
         * otherwise to the current one.
         */
        if (configurations.getChangedConfigurations().containsKey("Alternative Authz File")) {
            // When the authz path was changed in this form, the editor contents go to the new path
            // (e.g. a new "/etc/alt.authz") before the new path is persisted; otherwise they go to
            // the path currently configured.
            saveApacheAltAuthzFile((String) configurations.getChangedConfigurations().get("Alternative Authz File"));
        } else {
            saveApacheAltAuthzFile(getApacheAltAuthzFile());
        }

        if (!configurations.getChangedConfigurations().isEmpty()) {
            try {
                BackupPaths.saveConfigurations(getCurrentUser(), configurations.getChangedConfigurations());
                // Caches are refreshed after saveConfigurations so they read the newly stored
                // values.
                CacheRefresher.refreshRepositories();
                CacheRefresher.refreshAuthz();
                CacheRefresher.refreshUsers();
                RepositoryBrowseUrls.updateBrowseUrls();
                FacesMessages.addInfoMessage("adminApacheServerSettingsSaved", new Object[]{ "" }, true);
                // The restart flag and success message are set only when saving and every refresh
                // succeed; the catch blocks below add no message.
                setApacheRestartRequired(true);
            } catch (ServiceException ex) {
                ex.printStackTrace();
            } catch (InitException ex) {
                ex.printStackTrace();
            } catch (JenkinsException ex) {
                ex.printStackTrace();
            }
        } else {
            FacesMessages.addInfoMessage("adminNothingToBeSaved", new Object[]{ "" }, true);
        }
        return "/views/platform/administration/administrationApacheServerSettings?faces-redirect=true";
    }
    
    public String saveLDAPSettings() {
        if (!configurations.getChangedConfigurations().isEmpty()) {
            try {
                BackupPaths.saveConfigurations(getCurrentUser(), configurations.getChangedConfigurations());
                FacesMessages.addInfoMessage("adminLDAPSettingsSaved", new Object[]{ "" }, true);
            } catch (ServiceException ex) {
                ex.printStackTrace();
                FacesMessages.addErrorMessage("adminSettingsNotSaved", null, true);
            } catch (InitException ex) {
                ex.printStackTrace();
                FacesMessages.addErrorMessage("adminSettingsNotSaved", null, true);
            }
        } else {
            FacesMessages.addInfoMessage("adminNothingToBeSaved", new Object[]{ "" }, true);
        }
        return "/views/platform/administration/administrationUberLDAPSettings?faces-redirect=true";
    }

    /**
     * Builds the path from the configured config directory, e.g. "<configDir>/httpd.conf" joined
     * with the platform file separator.
     */
    public String getHttpdConfFile() {
        return BackupPaths.getConfigDirectory() + File.separator + "httpd.conf";
    }

    /**
     * Gets the Apache httpd.conf contents for editing.
     *
     * @return String containing contents of httpd.conf
     *
     */
    public String getApacheConfFileContents() {
        // Reads the file from disk on every call, not from the editor buffer. If the read fails,
        // the localized "missing" message is returned as the contents and the loaded flag is
        // cleared, so the view can tell the two cases apart.
        String contents = "";
        try {
            contents = FileUtils.readFileToString(new File(getHttpdConfFile()));
            setHttpdConfFileLoaded(true);
        } catch (IOException e) {
            contents = Messages.getMessage("adminApacheHttpdConfMissing");
            setHttpdConfFileLoaded(false);
            e.printStackTrace();
        }

        return contents;
    }

    /**
     * Resets the Apache httpd.conf contents for inline editing. This calls the
     * getApacheConfFileContents() method to refresh the content in the httpd
     * editor tab.
     *
     * @return String for redirection to the Apache httpd.conf editor page.
     *
     */
    public String resetApacheHttpdConf() {
        // Discards unsaved edits by replacing the buffer with what is on disk now.
        setApacheHttpdConfFileContents(getApacheConfFileContents());
        return "/views/platform/administration/administrationApacheHttpdEditor?faces-redirect=true";
    }

    /**
     * Saves httpd.conf file.
     *
     */
    public void saveApacheHttpdConf() {
        // Compares the current disk contents with the buffer, ignoring case. An edit that only
        // changes letter case is therefore not written. A missing file yields the message text,
        // which normally differs from the buffer, so a write is attempted.
        if (!getApacheConfFileContents().equalsIgnoreCase(apacheHttpdConfFileContents)) {
            try {
                FileUtils.writeStringToFile(
                        new File(getHttpdConfFile()),
                        getApacheHttpdConfFileContents());

                FacesMessages.addInfoMessage("adminApacheHttpdConfSaved",
                        new Object[]{ "" }, true);

            } catch (IOException e) {
                FacesMessages.addErrorMessage("adminApacheHttpdConfNotSaved",
                        new Object[]{ "" }, true);
                e.printStackTrace();
            }
        }
    }

    /**
     * Sets the Apache HTTPD Conf File Contents
     *
     * @param apacheHttpdConfFileContents String apacheHttpdConfFileContents
     *
     */
    public void setApacheHttpdConfFileContents(String apacheHttpdConfFileContents) {
        this.apacheHttpdConfFileContents = apacheHttpdConfFileContents;
    }

    /**
     * Get Apache HTTPD Conf File Contents
     *
     * @return String apacheHttpdConfFileContents
     *
     */
    public String getApacheHttpdConfFileContents() {
        return apacheHttpdConfFileContents;
    }

    /**
     * Same pattern as the httpd.conf reader: the returned text is either the file or the "missing"
     * message, and altAuthzFileLoaded records which.
     */
    public String getApacheAuthzFileContents() {
        String contents = "";
        try {
            contents = AuthzFileManager.readAlternativeAuthzFile();
            setAltAuthzFileLoaded(true);
        } catch (AuthzException ex) {
            contents = Messages.getMessage("adminApacheAltAuthzFileMissing");
            setAltAuthzFileLoaded(false);
            ex.printStackTrace();
        }
        return contents;
    }

    public String resetApacheAltAuthzFile() {
        setApacheAltAuthzFileContents(getApacheAuthzFileContents());
        return "/views/platform/administration/administrationApacheAltAuthzFileEditor?faces-redirect=true";
    }

    /**
     * Writes when the target path differs from the stored path or when the contents differ
     * ignoring case. Because || short-circuits, a changed path skips the re-read, and
     * altAuthzFileLoaded keeps the value set by the last read.
     */
    public void saveApacheAltAuthzFile(String altAuthzFile) {
        if (!altAuthzFile.equals(BackupPaths.getAlternativeAuthzFilePath())
                || !getApacheAuthzFileContents().equalsIgnoreCase(apacheAltAuthzFileContents)) {
            try {
                // The buffer is written only if the last read succeeded. This keeps the "missing"
                // message text out of the authz file; the info message below is added in both
                // cases.
                if (altAuthzFileLoaded) {
                    FileUtils.writeStringToFile(
                            new File(altAuthzFile),
                            apacheAltAuthzFileContents);
                }

                FacesMessages.addInfoMessage("adminApacheAltAuthzFileSaved",
                        new Object[]{ "" }, true);

            } catch (IOException e) {
                FacesMessages.addErrorMessage("adminApacheAltAuthzFileNotSaved",
                        new Object[]{ "" }, true);
                e.printStackTrace();
            }
        }
    }

    public void setApacheAltAuthzFileContents(String apacheAltAuthzFileContents) {
        this.apacheAltAuthzFileContents = apacheAltAuthzFileContents;
    }

    public String getApacheAltAuthzFileContents() {
        return apacheAltAuthzFileContents;
    }

    /**
     * Gets the alternative htpasswd file contents for editing.
     *
     * @return String containing contents of alternative htpasswd file.
     *
     */
    public String getApacheHtpasswdFileContents() {
        // Reads through ExternalAuthSync rather than by path. On ConfigWriteException the
        // "missing" message is returned and altHtpasswdFileLoaded is cleared.
        String contents = "";
        try {
            contents = ExternalAuthSync.readHtpasswdFile();
            setAltHtpasswdFileLoaded(true);
        } catch (ConfigWriteException ex) {
            contents = Messages.getMessage("adminApacheAltPasswdFileMissing");
            setAltHtpasswdFileLoaded(false);
            ex.printStackTrace();
        }

        return contents;
    }
    
    /**
     * Tests with the values currently held by this bean, so edited but unsaved URL, bind DN and
     * password are used. On failure, the tester's error text becomes the message parameter.
     */
    public void testLDAPConnection() {
        LdapConnectionTester tester = new LdapConnectionTester(defaultLDAPUrl, defaultAnonBind, defaultLDAPBindDN, defaultLDAPBindPassword);
        
        if(tester.isConnectionSuccessful()) {
            FacesMessages.addInfoMessage("adminTestLDAPConnectionSuccessful", new Object[]{ "" }, true);
        } else {
            FacesMessages.addErrorMessage("adminTestLDAPConnectionFailed", new Object[]{ tester.getErrorMessage() }, true);
        }
    }

    /**
     * Resets the Apache Alt Htpasswd contents for inline editing.
     *
     * @return String for redirection to the Apache alt htpasswd file page.
     *
     */
    public String resetApacheAltHtpasswdFile() {
        // Reloads the htpasswd buffer from disk, dropping unsaved edits, and redirects to the
        // htpasswd editor page.
        setApacheAltHtpasswdFileContents(getApacheHtpasswdFileContents());
        return "/views/platform/administration/administrationApacheAltHtpasswdFile?faces-redirect=true";
    }

    /**
     * Sets the Alt HTPasswd File Contents
     *
     * @param apacheAltHtpasswdFileContents String altHTPasswdFileContents
     *
     */
    public void setApacheAltHtpasswdFileContents(String apacheAltHtpasswdFileContents) {
        this.apacheAltHtpasswdFileContents = apacheAltHtpasswdFileContents;
    }

    /**
     * Get Alt HTPasswd File Contents
     *
     * @return String altHTPasswdFileContents
     *
     */
    public String getApacheAltHtpasswdFileContents() {
        return apacheAltHtpasswdFileContents;
    }

    public List<QuicklinkDAO> getQuicklinks() {
        return quicklinks;
    }

    public void setQuicklink(QuicklinkDAO quicklink) {
        this.quicklink = quicklink;
    }

    public QuicklinkDAO getQuicklink() {
        return quicklink;
    }

    /**
     * A null outcome keeps the current view, so the form is simply cleared for the next entry.
     */
    public String quicklinkReInit() {

        quicklink = new QuicklinkDAO();
        return null;
    }

    /**
     * Returns true once the list reaches eight, e.g. eight entries gives true and seven gives
     * false.
     */
    public boolean isQuicklinksMaxReached() {
        // At most eight quicklinks are allowed
        if (quicklinks.size() < 8) {
            return false;
        }
        return true;
    }

    public void toggleUberSSLEnabled(ActionEvent actionEvent) {
        // Flips only the local field; configurations is not told, so the change is saved only if
        // the setter is also called.
        uberSSLEnabled = !uberSSLEnabled;
    }

    /**
     * Stores the value both locally and on configurations, where it becomes part of the changed
     * map.
     */
    public void setUberSSLEnabled(Boolean uberSSLEnabled) {
        this.uberSSLEnabled = uberSSLEnabled;
        configurations.setUberSSLEnabled(uberSSLEnabled);
    }

    public Boolean getUberSSLEnabled() {
        return uberSSLEnabled;
    }

    /**
     * No local field backs this property; getter and setter pass straight through to
     * configurations.
     */
    public void setApacheAltHtpasswdFile(String htpasswdFile) {
        configurations.setDefaultHtpasswdFile(htpasswdFile);
    }

    public String getApacheAltHtpasswdFile() {
        return configurations.getDefaultHtpasswdFile();
    }

    /**
     * The path set here is what saveApacheServerSettings finds under "Alternative Authz File" in
     * the changed map.
     */
    public void setApacheAltAuthzFile(String authzFile) {
        configurations.setDefaultAuthzFile(authzFile);
    }

    public String getApacheAltAuthzFile() {
        return configurations.getDefaultAuthzFile();
    }

    /**
     * The three loaded flags are set as side effects of the content readers and can change
     * whenever those readers run, including inside the save checks.
     */
    public boolean isHttpdConfFileLoaded() {
        return httpdConfFileLoaded;
    }

    public void setHttpdConfFileLoaded(boolean httpdConfFileLoaded) {
        this.httpdConfFileLoaded = httpdConfFileLoaded;
    }

    public boolean isAltHtpasswdFileLoaded() {
        return altHtpasswdFileLoaded;
    }

    public void setAltHtpasswdFileLoaded(boolean altHtpasswdFileLoaded) {
        this.altHtpasswdFileLoaded = altHtpasswdFileLoaded;
    }

    public boolean isAltAuthzFileLoaded() {
        return altAuthzFileLoaded;
    }

    public void setAltAuthzFileLoaded(boolean altAuthzFileLoaded) {
        this.altAuthzFileLoaded = altAuthzFileLoaded;
    }

    public void setDefaultLDAPUrl(String defaultLDAPUrl) {
        this.defaultLDAPUrl = defaultLDAPUrl;
        configurations.setDefaultLDAPUrl(defaultLDAPUrl);
    }

    public String getDefaultLDAPUrl() {
        return defaultLDAPUrl;
    }
    
    /**
     * Exposes the primitive field boxed, so it is never null when read.
     */
    public Boolean getDefaultAnonBind() {
        return defaultAnonBind;
    }

    /**
     * Like toggleUberSSLEnabled, changes only the field and leaves configurations untouched.
     */
    public void toggleDefaultAnonBind(ActionEvent actionEvent) {
        defaultAnonBind = !defaultAnonBind;
    }

     /**
      * Unboxes anonBind into the primitive field, so a null submitted value would throw here.
      */
     public void setDefaultAnonBind(Boolean anonBind) {
        this.defaultAnonBind = anonBind;
        configurations.setDefaultLDAPAnonymousBind(anonBind);
    }
     
    public void setDefaultLDAPBindDN(String defaultLDAPBindDN) {
        this.defaultLDAPBindDN = defaultLDAPBindDN;
        configurations.setDefaultLDAPBindDN(defaultLDAPBindDN);
    }

    public String getDefaultLDAPBindDN() {
        return defaultLDAPBindDN;
    }

    public void setDefaultLDAPBindPassword(String defaultLDAPBindPassword) {
        this.defaultLDAPBindPassword = defaultLDAPBindPassword;
        configurations.setDefaultLDAPBindPassword(defaultLDAPBindPassword);
    }

    public String getDefaultLDAPBindPassword() {
        return defaultLDAPBindPassword;
    }

    public void setDefaultLDAPAuthName(String defaultLDAPAuthName) {
        this.defaultLDAPAuthName = defaultLDAPAuthName;
        configurations.setDefaultLDAPAuthName(defaultLDAPAuthName);
    }

    public String getDefaultLDAPAuthName() {
        return defaultLDAPAuthName;
    }

    public void setDefaultLDAPAuthzLDAPAuthoritative(boolean defaultLDAPAuthzLDAPAuthoritative) {
        this.defaultLDAPAuthzLDAPAuthoritative = defaultLDAPAuthzLDAPAuthoritative;
        configurations.setDefaultLDAPAuthzLDAPAuthoritative(defaultLDAPAuthzLDAPAuthoritative);
    }

    public boolean isDefaultLDAPAuthzLDAPAuthoritative() {
        return defaultLDAPAuthzLDAPAuthoritative;
    }

    public void setDefaultLDAPAuthLDAPGroupAttribute(
            String defaultLDAPAuthLDAPGroupAttribute) {
        this.defaultLDAPAuthLDAPGroupAttribute = defaultLDAPAuthLDAPGroupAttribute;
        configurations.setDefaultLDAPAuthLDAPGroupAttribute(defaultLDAPAuthLDAPGroupAttribute);
    }

    public String getDefaultLDAPAuthLDAPGroupAttribute() {
        return defaultLDAPAuthLDAPGroupAttribute;
    }

    public void setDefaultLDAPAuthLDAPGroupAttributeIsDN(boolean defaultLDAPAuthLDAPGroupAttributeIsDN) {
        this.defaultLDAPAuthLDAPGroupAttributeIsDN = defaultLDAPAuthLDAPGroupAttributeIsDN;
        configurations.setDefaultLDAPAuthLDAPGroupAttributeIsDN(defaultLDAPAuthLDAPGroupAttributeIsDN);
    }

    public boolean isDefaultLDAPAuthLDAPGroupAttributeIsDN() {
        return defaultLDAPAuthLDAPGroupAttributeIsDN;
    }

    public void setDefaultLDAPRequire(String defaultLDAPRequire) {
        this.defaultLDAPRequire = defaultLDAPRequire;
        configurations.setDefaultLDAPRequire(defaultLDAPRequire);
    }

    public String getDefaultLDAPRequire() {
        return defaultLDAPRequire;
    }

    public void validateLDAPUrl(FacesContext context, UIComponent component, Object value)
            throws ValidationException {
        // The placeholder text shown in the URL input; a submitted value equal to it ignoring case
        // means nothing was entered.
        String defaultText = "Enter in the form : ldap://host:port/basedn?attribute?scope?filter";
        String url = (String) value;
        if (url.equalsIgnoreCase(defaultText)) {
            FacesMessage message = new FacesMessage(Messages.getMessage("ldapUrlMatchesDefault"));
            message.setSeverity(FacesMessage.SEVERITY_ERROR);
            // ValidatorException is unchecked, so it is thrown despite the declared type; JSF
            // marks the field invalid and shows the message.
            throw new ValidatorException(message);
        }
    }
}
