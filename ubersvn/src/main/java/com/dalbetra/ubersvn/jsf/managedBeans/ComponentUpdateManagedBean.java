/*
 * Runs the component update page: on construction it loads the package list and the current user's
 * install history, then offers actions to check for updates, download one or all packages, install
 * packages and poll for status changes. Each action calls the static PackageService methods and
 * then reloads the package list, so the view shows the states those calls left behind. Outcomes
 * are reported as faces messages keyed by name and, for checks and downloads, as admin feed
 * entries posted through FeedService. The selectedPackage set by the view before an action decides
 * whether a download or install targets one package.
 */
package com.dalbetra.ubersvn.jsf.managedBeans;

import com.dalbetra.ubersvn.admin.exceptions.FeedException;
import com.dalbetra.ubersvn.admin.exceptions.RepositoryInitException;
import com.dalbetra.ubersvn.admin.FeedService;
import com.dalbetra.ubersvn.admin.PackageService;
import com.dalbetra.ubersvn.admin.ComponentHistoryService;
import com.dalbetra.ubersvn.common.FacesMessages;
import com.dalbetra.ubersvn.common.ServiceException;
import com.dalbetra.ubersvn.constants.Constants;
import com.dalbetra.ubersvn.dao.ComponentInstallHistoryDAO;
import com.dalbetra.ubersvn.dao.PackageDAO;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;
import javax.faces.event.ActionEvent;

import org.primefaces.context.RequestContext;

/**
 * A bean providing access to the Component Update manager
 */
@ManagedBean(name = "componentUpdateManagedBean")
@ViewScoped
public class ComponentUpdateManagedBean extends BasePage {

    private static final long serialVersionUID = -6962376057916784392L;

    //UI fields
    private List<PackageDAO> packages;
    /**
     * Filled once in the constructor; none of the actions here refresh it.
     */
    private List<ComponentInstallHistoryDAO> compHistories;
    private ComponentInstallHistoryDAO selectedHistory;

    //background process fields
    private PackageDAO selectedPackage;

    public ComponentUpdateManagedBean() {
        setPackages(PackageService.getPackages());
        setCompHistories(ComponentHistoryService.listHistories(getCurrentUser()));
    }

    /**
     * Fetches the update diff for the current user and stores it even when it is null or empty,
     * then reports the result. A RepositoryInitException is reported as the update server being
     * unavailable and also posted to the feed. A ServiceException only produces an error message.
     */
    public void checkForUpdates() {

        Map diff = null;

        try {

            diff = PackageService.fetchUpdateDiff(getCurrentUser());

            // Store the Diff object in the db.
            PackageService.storeUpdateDiff(getCurrentUser(), diff);

            // A null diff and an empty diff are both treated as no new updates.
            if (diff == null || diff.isEmpty()) {
                FacesMessages.addInfoMessage("UpdateCheckNoDiff", new Object[0], true);
            } else {
                FacesMessages.addInfoMessage("UpdateCheckNewAvailable", new Object[0], true);

                // An empty set of user names is passed with the feed entry.
                Set<String> userNames = new HashSet<String>();

                FeedService.postAdminFeedEntry(getCurrentUser(), "Update Check : New updates available", userNames);

            }
        } catch (RepositoryInitException rie) {
            FacesMessages.addInfoMessage("UpdateCheckNotAvailable", new Object[0], true);

            Set<String> userNames = new HashSet<String>();
            try {
                FeedService.postAdminFeedEntry(getCurrentUser(), "Update Check : Update Server Not Available", userNames);
            } catch (ServiceException | FeedException e) {

            }
        } catch (ServiceException se) {
            FacesMessages.addErrorMessage("UpdateCheckFailed", new Object[0], false);
        } catch (FeedException e) {

        }

        // Runs after every branch, including each catch, so the list matches whatever state the
        // check left.
        reloadComponents();
    }

    private void reloadComponents() {
        setPackages(PackageService.getPackages());
    }

    /**
     * Reports a single download as counts (1, 0) or (0, 1), so downloadFeedMessage picks either
     * the all-success branch or the all-failed branch and never the partial one.
     */
    public void downloadUpdate() {

        boolean downloaded = PackageService.downloadPackage(getCurrentUser(), selectedPackage);

        reloadComponents();

        if (downloaded) {
            downloadFeedMessage(1, 0);
        } else {
            downloadFeedMessage(0, 1);
        }
    }

    /**
     * Downloads each package that is downloadable at call time and counts the outcomes. For
     * example, with three packages of which two succeed, the counts are (2, 1) and the partial
     * message is shown. With no downloadable packages the counts are (0, 0).
     */
    public void downloadAllUpdates() {

        List<PackageDAO> packs = PackageService.getDownloadablePackages();

        int downloadSucceeded = 0;
        int downloadFailed = 0;

        for (PackageDAO pack : packs) {

            if (PackageService.downloadPackage(getCurrentUser(), pack)) {
                downloadSucceeded++;
            } else {
                downloadFailed++;
            }
            // Reloads after each package, so the list reflects each download as it finishes.
            reloadComponents();
        }

        downloadFeedMessage(downloadSucceeded, downloadFailed);
    }

    /**
     * The branches are tested in order with zero failures first, so counts of (0, 0) take the
     * all-success branch.
     */
    private void downloadFeedMessage(int downloadSucceeded, int downloadFailed) {
        Set<String> userNames = new HashSet<String>();
        int totaldownload = downloadSucceeded + downloadFailed;
        if (downloadFailed == 0) {
            FacesMessages.addInfoMessage("DownloadAllSuccess", new Object[0], true);
            try {
                FeedService.postAdminFeedEntry(getCurrentUser(), "Update Download : All updates downloaded successfully", userNames);
            } catch (ServiceException | FeedException e) {

            }
        } else if (downloadSucceeded == 0) {

            FacesMessages.addErrorMessage("DownloadAllFail", new Object[0], false);
            try {
                FeedService.postAdminFeedEntry(getCurrentUser(), "Update Download : All update downloads failed", userNames);
            } catch (ServiceException | FeedException e) {

            }
        } else {
            // Passes the success count and the total as message arguments, e.g. {2, 3} for two of
            // three.
            FacesMessages.addInfoMessage("DownloadPartSuccess", new Object[]{downloadSucceeded, totaldownload}, true);

            try {
                FeedService.postAdminFeedEntry(getCurrentUser(), "Update Download : Some update downloads failed", userNames);
            } catch (ServiceException | FeedException e) {
            }
        }
    }

    /**
     * Poll listener: it keeps the old list reference, reloads, and compares the two with
     * List.equals, which relies on PackageDAO.equals. Only on a change does it send stopPoll=true
     * to the client callback and show a status message.
     */
    public void updateComponentView(ActionEvent ae) {
        /*
         * Only send out poll stop if the package states have changed
         */
        List<PackageDAO> packs = packages;

        // reloadComponents assigns a new list to the field, so packs still holds the previous one
        // for the comparison.
        reloadComponents();
        if (!packs.equals(packages)) {
            RequestContext requestContext = RequestContext.getCurrentInstance();
            requestContext.addCallbackParam("stopPoll", true);
            FacesMessages.addInfoMessage("ComponentStatusUpdated", new Object[0], false);
        }
    }

    /**
     * Marks an update as in progress through Constants before installing. With no selected package
     * it installs every package that PackageService reports as installable; otherwise it installs
     * only the selected one. Any exception becomes a PackageInstallFailed message carrying the
     * exception text, and the list is reloaded afterwards.
     */
    public void installUpdates() {
        try {

            Constants.setUpdateInProgress(true);

            List<PackageDAO> packs;

            if (getSelectedPackage() == null) {
                packs = PackageService.getInstallablePackages();
            } else {
                packs = new ArrayList<PackageDAO>();
                packs.add(getSelectedPackage());
            }

            PackageService.installPackages(getCurrentUser(), packs);

        } catch (Exception e) {
            FacesMessages.addErrorMessage("PackageInstallFailed", new Object[]{e.getMessage()}, false);
        }
        reloadComponents();
    }

    /**
     * Each of these flags queries PackageService on every call and caches nothing.
     */
    public boolean isDownloadAll() {
        return (PackageService.getDownloadablePackages().size() > 0);
    }

    public boolean isUpdateAvailable() {
        return (PackageService.getInstallablePackages().size() > 0);
    }

    public boolean isInstallInProgress() {
        return (PackageService.getInstallingPackages().size() > 0);
    }

    public void setPackages(List<PackageDAO> packages) {
        this.packages = packages;
    }

    public List<PackageDAO> getPackages() {
        return packages;
    }

    public void setCompHistories(List<ComponentInstallHistoryDAO> compHistories) {
        this.compHistories = compHistories;
    }

    public List<ComponentInstallHistoryDAO> getCompHistories() {
        return compHistories;
    }

    public void setSelectedHistory(ComponentInstallHistoryDAO selectedHistory) {
        this.selectedHistory = selectedHistory;
    }

    public ComponentInstallHistoryDAO getSelectedHistory() {
        return selectedHistory;
    }

    public String selectHistoryToView() {

        return null;
    }

    public void setSelectedPackage(PackageDAO selectedPackage) {
        System.out.println("Set Selected Package" + selectedPackage);
        this.selectedPackage = selectedPackage;
    }

    public PackageDAO getSelectedPackage() {
        return selectedPackage;
    }
}
