package com.dalbetra.ubersvn.constants;

import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Application-wide constants and the flags shared between the servlet filters, the
 * listener and the background threads.
 */
public class Constants {

    /** Where a feed post was made, and so which feed shows it. */
    public static enum NavigationTab {
        DASHBOARD, USER, TEAM, REPO, REPO_COMMIT, ADMIN
    }

    /** State of an uberApps product for this installation. */
    public static enum SubscriptionState {
        AVAILABLE, PENDING_ACTIVE, ACTIVE, PAID_INACTIVE
    }

    /** Name of the server's properties file in the conf directory of the install root. */
    public static final String propertiesFileName = "ubersvn.properties";

    public static final long oneDayMillis = 24L * 60L * 60L * 1000L;

    /** UMP server used when the properties file names none (dev_ump_server). */
    public static final String defaultUmpUrl = "http://localhost:9180/ump";

    /**
     * Unix post-commit hook; formatted with the svnlook path, the java path, the commit
     * hook jar and the server URL.
     */
    public static final String unixHookScript = "#!/bin/sh\n"
            + "REPOS=\"$1\"\n"
            + "REV=\"$2\"\n"
            + "SVNLOOK=\"%s\"\n"
            + "AUTHOR=`\"$SVNLOOK\" author -r \"$REV\" \"$REPOS\"`\n"
            + "LOG=`\"$SVNLOOK\" log -r \"$REV\" \"$REPOS\"`\n"
            + "\"%s\" -jar \"%s\" %s \"$REPOS\" \"$REV\" \"$AUTHOR\" \"$LOG\"\n";

    /** Windows post-commit hook: header, svnlook.exe, footer, java.exe, jar and URL, tail. */
    public static final String winHookScriptHeader = "@echo off\r\n"
            + "set REPOS=%1\r\n"
            + "set REV=%2\r\n"
            + "set SVNLOOK=\"";
    public static final String winHookScriptFooter = "\"\r\n"
            + "for /f \"delims=\" %%a in ('%SVNLOOK% author -r %REV% %REPOS%') do set AUTHOR=%%a\r\n"
            + "for /f \"delims=\" %%a in ('%SVNLOOK% log -r %REV% %REPOS%') do set LOG=%%a\r\n"
            + "\"";
    public static final String winHookScriptTail = " \"%REPOS%\" \"%REV%\" \"%AUTHOR%\" \"%LOG%\"\r\n";

    /** A backup is being written: every page shows the backup notice. */
    public static volatile boolean backupInProgress = false;

    /** A backup is being restored: every page shows the restore notice. */
    public static volatile boolean restoreInProgress = false;

    /** Component updates are being installed: logged-in users see the update notice. */
    public static volatile boolean updateInProgress = false;

    /** Update server that overrides the default one (dev_update_server), or empty. */
    public static volatile String updateServerOverride = "";

    /** UMP server that overrides the default one (dev_ump_server), or empty. */
    public static volatile String umpServerOverride = "";

    /** Time of the last poll of the Jenkins server, for display. */
    public static volatile String jenkinsLastPollTime = "";

    /** Licence details of the installed products by product name, filled by the licence thread. */
    public static final Map<String, Properties> licenseInfo = new ConcurrentHashMap<String, Properties>();

    public static void setUpdateInProgress(boolean inProgress) {
        updateInProgress = inProgress;
    }

    public static void setBackupInProgress(boolean inProgress) {
        backupInProgress = inProgress;
    }

    public static void setRestoreInProgress(boolean inProgress) {
        restoreInProgress = inProgress;
    }

    public static void setUpdateServerOverride(String url) {
        updateServerOverride = url == null ? "" : url.trim();
    }

    public static void setUmpServerOverride(String url) {
        umpServerOverride = url == null ? "" : url.trim();
    }

    /** Goes back to the default UMP server until an override is read again. */
    public static void refreshUmpUrl() {
        umpServerOverride = "";
    }

    /** Drops the cached licence details so that the licence thread reads them again. */
    public static void refreshLicenseInfo() {
        licenseInfo.clear();
    }

    /** @return the base URL of the UMP REST services, without a trailing slash */
    public static String resolveUmpUrl() {
        String url = umpServerOverride.isEmpty() ? defaultUmpUrl : umpServerOverride;
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }
}
