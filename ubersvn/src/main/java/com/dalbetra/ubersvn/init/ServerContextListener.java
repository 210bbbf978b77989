/*
 * Starts the application's supporting services when the servlet context comes up, and stops them
 * when it goes down. On startup it runs an in-process HSQLDB server on localhost and opens the DAO
 * layer. It then starts the email sender and several background threads, seeds first-run data,
 * makes sure four named permissions exist, matches the Multisite extension to its feature flag,
 * and loads override URLs from a properties file. The thread handles are kept in fields so
 * contextDestroyed can stop each one, close the DAO layer and then stop the database. The static
 * dbServer is shared by contextInitialized and the static shutdownDb.
 */
package com.dalbetra.ubersvn.init;

import com.dalbetra.ubersvn.admin.BackupPaths;
import com.dalbetra.ubersvn.services.exceptions.ExtensionException;
import com.dalbetra.ubersvn.admin.exceptions.ExtensionRestException;
import com.dalbetra.ubersvn.admin.exceptions.PasswordResetException;
import com.dalbetra.ubersvn.admin.exceptions.RepositoryInitException;
import com.dalbetra.ubersvn.admin.exceptions.TeamCountException;
import com.dalbetra.ubersvn.admin.DefaultRepositoryCreator;
import com.dalbetra.ubersvn.admin.ExtensionService;
import com.dalbetra.ubersvn.admin.FeatureFlags;
import com.dalbetra.ubersvn.admin.MultisiteService;
import com.dalbetra.ubersvn.admin.PermissionService;
import com.dalbetra.ubersvn.admin.QuicklinkService;
import com.dalbetra.ubersvn.admin.TeamService;
import com.dalbetra.ubersvn.admin.UserManager;
import com.dalbetra.ubersvn.admin.jenkins.JenkinsPoller;
import com.dalbetra.ubersvn.admin.updates.UpdateCheckProcessor;
import com.dalbetra.ubersvn.admin.updates.UpdateResultProcessor;
import com.dalbetra.ubersvn.common.AccessChecker;
import com.dalbetra.ubersvn.common.AuditReceiver;
import com.dalbetra.ubersvn.common.FacesMessages;
import com.dalbetra.ubersvn.common.ServiceException;
import com.dalbetra.ubersvn.persistence.BaseDAO;
import com.dalbetra.ubersvn.core.exceptions.InitException;
import com.dalbetra.ubersvn.persistence.exceptions.LicenseException;
import com.dalbetra.ubersvn.services.commit.CommitQueueFactory;
import com.dalbetra.ubersvn.services.commit.CommitReceiver;
import com.dalbetra.ubersvn.services.twitter.TwitterPoller;
import com.dalbetra.ubersvn.util.format.ByteSizeFormatter;
import com.dalbetra.ubersvn.services.graph.RepoGraphThread;
import com.dalbetra.ubersvn.services.ump.UmpPollerThread;
import com.dalbetra.ubersvn.services.license.ExtensionVisibility;
import com.dalbetra.ubersvn.services.license.ProductLicenseThread;
import com.dalbetra.ubersvn.services.email.EmailSender;
import com.dalbetra.ubersvn.constants.Constants;
import com.dalbetra.ubersvn.dao.ExtensionDAO;
import com.dalbetra.ubersvn.dao.PermissionDAO;
import com.dalbetra.ubersvn.dao.QuicklinkDAO;
import com.dalbetra.ubersvn.dao.TeamDAO;
import com.dalbetra.ubersvn.dao.UserDAO;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.LinkedBlockingQueue;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.log4j.Logger;
import org.hsqldb.Server;

/**
 * Notifies ServletContext to perform environment setup and destroy
 *
 */
public class ServerContextListener implements ServletContextListener {

    /**
     * The logger is named after the package rather than the class, so it takes the package-level
     * log4j configuration.
     */
    private static final Logger logger = Logger.getLogger(ServerContextListener.class.getPackage().getName());

    /**
     * There is one static server instance, so the static shutdownDb can reach the same server that
     * contextInitialized configured and started.
     */
    private static final Server dbServer = new Server();

    /**
     * Context of application
     */
    private ServletContext context = null;

    /**
     * These handles are set in contextInitialized. The update processors and jenkinsPoller stay
     * null unless their start conditions hold, which is why contextDestroyed null-checks only
     * those three.
     */
    private TwitterPoller twitterPoller = null;
    private RepoGraphThread repoGraphThread = null;
    private EmailSender emailSender = null;
    private UpdateResultProcessor updateResultProcessor = null;
    private UpdateCheckProcessor updateCheckProcessor = null;
    private AuditReceiver auditReceiver = null;
    private CommitReceiver commitReceiver = null;
    private JenkinsPoller jenkinsPoller = null;
    private UmpPollerThread umpPollerThread = null;
    private ProductLicenseThread productLicenseThread = null;

    /** Closes the database cleanly (HSQLDB 1.8 delays its writes), then stops its server. */
    public static void shutdownDb(){
        // Connects over the HSQL network protocol to the alias registered by setDatabaseName in
        // contextInitialized. Try-with-resources closes the connection after SHUTDOWN runs.
        try (Connection c = DriverManager.getConnection("jdbc:hsqldb:hsql://localhost/ubersvn-db", "sa", "")) {
            c.createStatement().execute("SHUTDOWN");
        } catch (SQLException e) {
            // A failed SHUTDOWN is only logged, and the server listener below is still stopped.
            logger.error(e.getMessage());
        }
        dbServer.shutdown();
    }

    /**
     * Asks each worker to shut down and then interrupts it, which breaks it out of any blocking
     * sleep or wait. BaseDAO is closed before shutdownDb, so DAO work has ended before the
     * database stops. This method assumes contextInitialized ran to completion, since the
     * unconditional fields are dereferenced without checks.
     */
    @Override
    /**
     * signals all controlling objects that the application is shuting down.
     */
    public void contextDestroyed(ServletContextEvent event) {
        logger.info("Shutting down uberSVN");

        // The email sender is not a thread here, so it only gets shutdown and no interrupt.
        emailSender.shutdown();

        twitterPoller.shutdown();
        twitterPoller.interrupt();

        umpPollerThread.shutdown();
        umpPollerThread.interrupt();

        repoGraphThread.shutdown();
        repoGraphThread.interrupt();

        // This processor exists only if BackupPaths was initialised at startup, so it may be null.
        if (updateResultProcessor != null) {
            updateResultProcessor.shutdown();
            updateResultProcessor.interrupt();
        }

        if (updateCheckProcessor != null) {
            updateCheckProcessor.shutdown();
            updateCheckProcessor.interrupt();
        }

        auditReceiver.shutdown();
        auditReceiver.interrupt();

        commitReceiver.shutdown();
        commitReceiver.interrupt();

        // This poller is created only when the Jenkins feature flag was enabled at startup.
        if (jenkinsPoller != null) {
            jenkinsPoller.shutdown();
            jenkinsPoller.interrupt();
        }

        productLicenseThread.shutdown();
        productLicenseThread.interrupt();

        // The DAO layer must close before shutdownDb, because shutdownDb issues SHUTDOWN and then
        // stops the server those DAOs depend on.
        BaseDAO.getInstance().close();
        shutdownDb();

        context = null;
        logger.info("Shutdown complete");
    }

    /**
     * The order matters. The database server must run before BaseDAO.initialize and every service
     * call after it. BackupPaths.initialize runs early because its isInitialized result later
     * decides whether a default repository is created and whether the update processors start.
     */
    @Override
    /**
     * Prepares the database and collects stored backup locations,
     * queue accessed and access message collection mechanism.
     */
    public void contextInitialized(ServletContextEvent event) {
        context = event.getServletContext();

        //Database
        System.out.println("Starting Initialisation");
        // The path is resolved two directories above java.io.tmpdir. For example, a tmpdir of
        // /opt/app/tomcat/temp gives /opt/app/tomcat/temp/../../ubersvn-db/ubersvn-db, which is
        // /opt/app/ubersvn-db/ubersvn-db.
        System.out.println("DIR: " + System.getProperty("java.io.tmpdir")+"/../../ubersvn-db/ubersvn-db");
        // Slot 0 is the server's first database. Its name is the alias that the JDBC URL in
        // shutdownDb connects to.
        dbServer.setDatabaseName(0,"ubersvn-db");
        dbServer.setDatabasePath(0,System.getProperty("java.io.tmpdir")+"/../../ubersvn-db/ubersvn-db");
        // Silent mode suppresses the server's own console output.
        dbServer.setSilent(true);
        dbServer.setAddress("localhost"); // the built-in account has no password: open the port to this host only
        dbServer.start();
        // This needs the server started above, because the DAO layer talks to that database.
        BaseDAO.getInstance().initialize();

        //Start Email
        emailSender = new EmailSender();
        emailSender.initialize();

        //Access Thread
        LinkedBlockingQueue queue = new AccessChecker().createQueue();
        auditReceiver = new AuditReceiver("AuditThread",queue);
        auditReceiver.start();

        //Commit Thread
        LinkedBlockingQueue cQueue = new CommitQueueFactory().createQueue();
        // The commit thread works the same way, consuming the queue built by CommitQueueFactory.
        commitReceiver = new CommitReceiver("CommitThread",cQueue);
        commitReceiver.start();


        //Twitter Thread
        twitterPoller = new TwitterPoller("TwitterListenerThread");
        twitterPoller.start();

        //Graph Thread
        repoGraphThread = new RepoGraphThread("RepoGraphThread");
        repoGraphThread.start();

        // The Jenkins poller is optional and is only created behind its feature flag, which leaves
        // the field null otherwise.
        if(FeatureFlags.isEnabled("Jenkins"))
        {
            jenkinsPoller = new JenkinsPoller("JenkinsListenerThread");
            jenkinsPoller.start();
        }

        // A failed BackupPaths.initialize is only printed and startup continues. The later
        // isInitialized checks then decide what runs.
        try {
            BackupPaths.initialize();
        }
        catch (InitException e) {
           e.printStackTrace();
        }

        // An unconfigured UserManager is treated as a first run: the Everyone team and the default
        // quicklinks are seeded. On later runs every existing user is given the purchaser flag
        // instead.
        if (!UserManager.isConfigured()) {
            // create initial team "Everyone"
            TeamDAO t = new TeamDAO();
            t.setName("Everyone");
            t.setDescription("Default Team for all users");
            try {
                // The repository wizard looks this team up by the name "Everyone" to grant it
                // access to new repositories.
                TeamService.createTeam(getSystemUser(), t);
            } catch (TeamCountException | ServiceException e) {
                // do nothing; this is the initial one
            }

            try {
                // All eight saves share one try block, so the first exception skips every
                // quicklink after it.
                QuicklinkService.saveQuicklink(getSystemUser(), new QuicklinkDAO("Download TortoiseSVN (32bit)", "http://opensource.acmesoft.example/tortoisesvn/1.6.15/TortoiseSVN-1.6.15.21042-win32-svn-1.6.16.msi"), true);
                QuicklinkService.saveQuicklink(getSystemUser(), new QuicklinkDAO("Download TortoiseSVN (64bit)", "http://opensource.acmesoft.example/tortoisesvn/1.6.15/TortoiseSVN-1.6.15.21042-x64-svn-1.6.16.msi"), true);
                QuicklinkService.saveQuicklink(getSystemUser(), new QuicklinkDAO("uberSVN Website", "http://www.product.example"), true);
                QuicklinkService.saveQuicklink(getSystemUser(), new QuicklinkDAO("Acmesoft Website", "http://www.acmesoft.example"), true);
                QuicklinkService.saveQuicklink(getSystemUser(), new QuicklinkDAO("Add new repository", "/ubersvn/views/platform/repository/addRepositoryStep1.jsf"), true);
                QuicklinkService.saveQuicklink(getSystemUser(), new QuicklinkDAO("Add new user", "/ubersvn/views/platform/users/addUser.jsf"), true);
                QuicklinkService.saveQuicklink(getSystemUser(), new QuicklinkDAO("Add new team", "/ubersvn/views/platform/teams/addTeam.jsf"), true);
                QuicklinkService.saveQuicklink(getSystemUser(), new QuicklinkDAO("Edit these Quicklinks", "/ubersvn/views/platform/administration/administrationUberPreferenceSettings.jsf"), true);
            } catch (Exception e) {
                // Ignore any issues adding these, not fatal
            }
        }
        else {
            // Make sure existing users are able to purchase licenses
            for (UserDAO u : UserManager.getAllUsers()) {
                // Only users not yet marked as purchasers are written, so users already converted
                // cause no update.
                if(!u.isPurchaser()) {
                    u.setPurchaser(true);
                    try {
                        // Each update has its own try, so a failure for one user is logged and the
                        // loop moves on to the next.
                        UserManager.updateUser(getSystemUser(), u);
                    }
                    catch (ServiceException ex) {
                        logger.error(ex.getMessage());
                    }
                    catch (PasswordResetException ex) {
                        logger.error(ex.getMessage());
                    }
                }
            }
        }

        //Create Permissions
        List<PermissionDAO> permissionDAOs = new ArrayList<PermissionDAO>();

        // If listing fails, the list falls back to empty, and all four addPermission calls below
        // are attempted.
        try {
            permissionDAOs = PermissionService.listPermissions(getSystemUser());
        } catch (ServiceException e) {
            permissionDAOs = new ArrayList<PermissionDAO>();
        }

        // One PermissionDAO is reused and renamed for each check. The contains call compares using
        // PermissionDAO.equals, so whether an existing permission is recognised depends on how
        // that method treats the name.
        PermissionDAO p = new PermissionDAO();
        p.setName("GlobalRepoAdmin");
        if (!permissionDAOs.contains(p)) {
            try {
                PermissionService.addPermission(getSystemUser(), p);
            } catch (LicenseException | ServiceException e) {
                // not expecting these at startup, ignore
            }
        }
        p.setName("GlobalUserTeamAdmin");
        if (!permissionDAOs.contains(p)) {
            try {
                PermissionService.addPermission(getSystemUser(), p);
            } catch (LicenseException | ServiceException e) {
                // not expecting these at startup, ignore
            }
        }
        p.setName("SystemAdmin");
        if (!permissionDAOs.contains(p)) {
            try {
                PermissionService.addPermission(getSystemUser(), p);
            } catch (LicenseException | ServiceException e) {
                // not expecting these at startup, ignore
            }
        }
        p.setName("Purchaser");
        if (!permissionDAOs.contains(p)) {
            try {
                PermissionService.addPermission(getSystemUser(), p);
            } catch (LicenseException | ServiceException e) {
                // not expecting these at startup, ignore
            }
        }
        
        // When the flag is on and the extension is missing, it is registered and then configured
        // and activated. When the flag is off and the extension is still installed, it is removed.
        if(FeatureFlags.isEnabled("Multisite")){
            
            if(!ExtensionService.isExtensionInstalled("Multisite")){
                try {

                    if(MultisiteService.isSecure()){
                        ExtensionService.addExtension(new ExtensionDAO("Multisite", "https://" + MultisiteService.getHost() + ":" + MultisiteService.getPort()));
                    }
                    else{
                        ExtensionService.addExtension(new ExtensionDAO("Multisite", "http://" + MultisiteService.getHost() + ":" + MultisiteService.getPort()));
                    }
                    try {
                        // configure runs before activate. If either fails, the error is only
                        // logged and the extension registered above stays in place.
                        MultisiteService.configure();
                        MultisiteService.activate();
                    }
                    catch (ExtensionException e) {
                        logger.error(e.getMessage());
                    }
                } catch (ExtensionException e) {
                    // Registration failures are reported as info messages under these keys rather
                    // than stopping startup.
                    FacesMessages.addInfoMessage("multisiteExtensionNotCreated", null, false);
                }catch (ExtensionRestException e){
                    FacesMessages.addInfoMessage("multisiteRestError", null, false);
                }    
            }
        }
        else{
            //Remove the extension if it is still installed.
            if(ExtensionService.isExtensionInstalled("Multisite")){
                try {
                    ExtensionService.removeExtension("Multisite");
                } catch (ExtensionException e) {
                    FacesMessages.addInfoMessage("multisiteExtensionCouldNotBeRemoved", null, false);
                }
            }
        }

        //Default Repository -- only when not yet initialised
        if (!BackupPaths.isInitialized()) {
            // The default repository is created only when BackupPaths is not initialised, and a
            // failure is only logged.
            try {
                DefaultRepositoryCreator.createDefault();
            } catch (RepositoryInitException e) {
                logger.error(e.getMessage());
            }
        }

        // Create the update processors
        if (BackupPaths.isInitialized()) {
            // isInitialized is checked again rather than using an else branch, so its value after
            // createDefault decides whether both update processors start.
            updateResultProcessor = new UpdateResultProcessor("update-result-processor", getSystemUser());
            updateResultProcessor.start();
            updateCheckProcessor = new UpdateCheckProcessor("update-check-processor", getSystemUser());
            updateCheckProcessor.start();
        }
        // Visibility is refreshed after the Multisite extension may have been added or removed
        // above.
        ExtensionVisibility.refresh();

        // Apply any required upgrades
        try {
            // Upgrades run after the seeding and extension steps. A failure is printed and startup
            // continues.
            BackupPaths.upgrade();
        } catch (InitException e) {
            e.printStackTrace();
        }

        // Load properties file
        Constants.refreshUmpUrl();
        Constants.refreshLicenseInfo();
        // The update, backup and restore in-progress flags are cleared on every start.
        Constants.setUpdateInProgress(false);
        Constants.setBackupInProgress(false);
        Constants.setRestoreInProgress(false);

        // The file path is the install path plus conf plus the properties file name. For example,
        // /opt/x with "a.properties" gives /opt/x/conf/a.properties.
        StringBuilder filename = new StringBuilder(BackupPaths.getInstallPath());
        filename.append(File.separator+"conf"+File.separator);
        filename.append(Constants.propertiesFileName);
        File configFile = new File(filename.toString());

        String url = "", umpUrl = "";
        try
        {
            // A missing key becomes an empty string, and that value is still passed to the setter.
            // If the file cannot be read, neither override setter is called.
            Properties props = ByteSizeFormatter.loadProperties(configFile);

            // Check for overrides
            url = props.getProperty("dev_update_server","");
            Constants.setUpdateServerOverride(url);
            umpUrl = props.getProperty("dev_ump_server","");
            Constants.setUmpServerOverride(umpUrl);
        }
        catch (IOException io)
        {
            logger.error(io.getMessage());
        }

        // Start reader threads
        productLicenseThread = new ProductLicenseThread("read-thread");
        // The license and poller threads start last, after the Constants values and the overrides
        // above are in place.
        productLicenseThread.start();

        umpPollerThread = new UmpPollerThread("UmpPollerThread");
        umpPollerThread.start();
    }

    /**
     * Returns a generic user representative of the system user for automated administration
     * use
     * @return UserDAO of the generic system user
     */
    public UserDAO getSystemUser() {
        // Delegates to UserDAO, which supplies the user that every automated call in this listener
        // acts as.
        return UserDAO.getSystemUser();
    }
}
