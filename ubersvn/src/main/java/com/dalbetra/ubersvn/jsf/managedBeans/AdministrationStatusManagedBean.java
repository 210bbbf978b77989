/*
 * A JSF view-scoped bean behind an administration status page. It posts a message of the day to
 * the feed and, if asked, emails it to every user. It also records which inner tab of the stats
 * and status accordions is shown, and returns system, repository, user and team figures as display
 * strings. Each select method sets a tab id and its matching boolean together, so the two stay in
 * step. The counting and sizing getters catch their checked failures and return an empty string,
 * so the page shows a blank instead of failing.
 */
package com.dalbetra.ubersvn.jsf.managedBeans;

import com.dalbetra.ubersvn.admin.SystemInfo;
import com.dalbetra.ubersvn.admin.exceptions.FeedException;
import com.dalbetra.ubersvn.admin.exceptions.PasswordResetException;
import com.dalbetra.ubersvn.admin.exceptions.RepositoryException;
import com.dalbetra.ubersvn.admin.RepositoryService;
import com.dalbetra.ubersvn.admin.TeamService;
import com.dalbetra.ubersvn.admin.FeedService;
import com.dalbetra.ubersvn.admin.UserManager;
import com.dalbetra.ubersvn.admin.BackupPaths;
import com.dalbetra.ubersvn.constants.Constants.NavigationTab;
import com.dalbetra.ubersvn.admin.exceptions.TeamCountException;
import com.dalbetra.ubersvn.common.Messages;
import com.dalbetra.ubersvn.common.FacesMessages;
import com.dalbetra.ubersvn.common.ServiceException;
import com.dalbetra.ubersvn.util.format.ByteSizeFormatter;
import com.dalbetra.ubersvn.services.email.EmailSender;
import com.dalbetra.ubersvn.dao.UserDAO;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

@ManagedBean(name="administrationStatusManagedBean")
@ViewScoped
public class AdministrationStatusManagedBean extends BasePage {
	
	private static final long serialVersionUID = 8197580869066389410L;
	private String messageOfTheDayText = "";
	private boolean sendEmail = false; // checkbox 'send an email' for motd post
	
	/**
	 * The four view fields below start on the uberSVN stats tab and the server status tab. Only
	 * the select methods change each tab id together with its boolean.
	 */
	private String statsTabToDisplay = "uberSVNStatsInnerTab";		// 1. the stats accordion tab to display
	private String statusTabToDisplay = "serverStatusInnerTab";		// 2. the status accordion to display
	private boolean displayUberSVNStats = true;						// 3. the stats inner panel to display
	private boolean displayServerStatus = true;						// 4. the status inner panel to display
	
	// logger
	private static final Logger logger = Logger.getLogger(AdministrationStatusManagedBean.class.getPackage().getName());
	
	public AdministrationStatusManagedBean() {}
	
	/**
	 * Does nothing when the text is null or empty. It first creates the feed entry, tagged MOTD,
	 * for the dashboard tab. Then, only if sendEmail is set, it sends one email to each user from
	 * UserManager.getUsersSet(). A FeedException or ServiceException thrown anywhere in the try
	 * reports feedPostFailed and returns early, before the text is cleared. The user's text is
	 * therefore still there to retry.
	 */
	public String postMessageOfTheDay() {
		if (messageOfTheDayText != null && !messageOfTheDayText.isEmpty()) {
			final ArrayList<String> tags = new ArrayList<String>();
			tags.add("MOTD");
			try {
				FeedService.createMOTDFeedEntry(getCurrentUser(), messageOfTheDayText, tags, NavigationTab.DASHBOARD);
				// send E-mail to all users with the message of the day
				if (sendEmail) {
					Collection<UserDAO> allusers = UserManager.getUsersSet();
					for(UserDAO user: allusers) {
						EmailSender.sendEmail(user.getEmailAddress(), 
							Messages.getMessage("motdEmailSubject"),
							Messages.getMessage("motdEmailMessage", user.getRealName(), getCurrentUser().getRealName(), 
												messageOfTheDayText, BackupPaths.getBaseUrl()));
					}
					// Reset only after the loop has finished, so the next post does not send mail
					// unless the box is ticked again. An exception in the loop skips this reset
					// and leaves the box ticked.
					sendEmail = false;  // clear out
				}
				FacesMessages.addInfoMessage("motdUpdated", new Object[0], true);
			} catch (final FeedException e) {
				e.printStackTrace();
				FacesMessages.addErrorMessage("feedPostFailed", new Object[0], false);
				return "";
			} catch (final ServiceException e) {
				e.printStackTrace();
				FacesMessages.addErrorMessage("feedPostFailed", new Object[0], false);
				return "";
			}
			// Cleared only on success, so the input box is emptied after a good post.
			messageOfTheDayText = "";
		}
		return "";
	}
	
	public void setMessageOfTheDayText(final String motdText) {
		this.messageOfTheDayText = motdText;
	}
	
	public String getMessageOfTheDayText() {
		return messageOfTheDayText;
	}
	
	/**
	 * The uberSVN stats panel is shown when displayUberSVNStats is true, and the system stats
	 * panel when it is false. selectSystemStatsTab sets the other pairing.
	 */
	public void selectUberSVNStatsTab() {
		setStatsTabToDisplay("uberSVNStatsInnerTab");
		setDisplayUberSVNStats(true);
	}
	
	public void selectSystemStatsTab() {
		setStatsTabToDisplay("systemStatsInnerTab");
		setDisplayUberSVNStats(false);
	}
	
	/**
	 * The server status panel is shown when displayServerStatus is true, and the uptime panel when
	 * it is false.
	 */
	public void selectServerStatusTab() {
		setStatusTabToDisplay("serverStatusInnerTab");
		setDisplayServerStatus(true);
	}
	
	public void selectUptimeStatusTab() {
		setStatusTabToDisplay("uptimeStatusInnerTab");
		setDisplayServerStatus(false);
	}
	
	public void setStatsTabToDisplay(final String tab) {
		statsTabToDisplay = tab;
	}

	public String getStatsTabToDisplay() {
		return statsTabToDisplay;
	}
	
	public void setStatusTabToDisplay(final String tab) {
		statusTabToDisplay = tab;
	}

	public String getStatusTabToDisplay() {
		return statusTabToDisplay;
	}

	public void setDisplayUberSVNStats(final boolean displayStats) {
		displayUberSVNStats = displayStats;
	}

	public boolean isDisplayUberSVNStats() {
		return displayUberSVNStats;
	}
	
	public void setDisplayServerStatus(final boolean displayStatus) {
		displayServerStatus = displayStatus;
	}

	public boolean isDisplayServerStatus() {
		return displayServerStatus;
	}
	
	public String getSystemOSName() {
		return SystemInfo.getOsName();
	}
	
	public String getNumOfCPUs() {
		return Integer.toString(SystemInfo.getCpuCount());
	}
	
	/**
	 * Each memory getter asks SystemInfo again on every call, so the figures are current at each
	 * render.
	 */
	public String getTotalSystemMemory() {
		return ByteSizeFormatter.format(SystemInfo.getPhysicalMemory().getTotalBytes());
	}
	
	public String getFreeSystemMemory() {
		return ByteSizeFormatter.format(SystemInfo.getPhysicalMemory().getFreeBytes());
	}
	
	public String getTotalSwapMemory() {
		return ByteSizeFormatter.format(SystemInfo.getSwapMemory().getTotalBytes());
	}
	
	public String getFreeSwapMemory() {
		return ByteSizeFormatter.format(SystemInfo.getSwapMemory().getFreeBytes());
	}
	
	/**
	 * Returns an empty string when no repositories path is configured. FileUtils.sizeOfDirectory
	 * walks the whole tree on every call, and it throws IllegalArgumentException when the path
	 * does not exist or is not a directory. That case is swallowed, so the result is also an empty
	 * string.
	 */
	public String getTotalSizeOfRepositories() {
		String sizeStr = "";
		final String reposPath = BackupPaths.getRepositoriesPath();
		if (reposPath != null && !reposPath.isEmpty()) {
			try {
				sizeStr = ByteSizeFormatter.format(FileUtils.sizeOfDirectory(new File(reposPath)));
			} catch (final IllegalArgumentException e) {
				// do nothing
			}
		}
		return sizeStr;
	}
	
	/**
	 * The service already returns the count as a string. On a RepositoryException the error is
	 * logged as a warning and an empty string is returned.
	 */
	public String getNumberOfRepositories() {
		// returns number of repositories
		String nRepos = "";
		try {
		nRepos = RepositoryService.getNumberOfRepositories();
		} catch (final RepositoryException e) {
			logger.warn(e);
		}
		return nRepos;
	}
	
	/**
	 * The same pattern applies here, except the failure caught is a PasswordResetException.
	 */
	public String getNumberOfUsers() {
		String nUsers = "";
		try {
			nUsers = UserManager.getNumberOfUsers();
		} catch (final PasswordResetException e) {
			logger.warn(e);
		}
		return nUsers;
	}
	
	/**
	 * The same pattern applies here, with a TeamCountException.
	 */
	public String getNumberOfTeams() {
		String nTeams = "";
		try {
			nTeams = TeamService.getNumberOfTeams();
		} catch (final TeamCountException e) {
			logger.warn(e);
		}
		return nTeams;
	}
	
	public String getSystemUptime() {
		return SystemInfo.getUptimeString();
	}
	
	public String getUberSVNUptime() {
		return SystemInfo.getStartTimeUptime();
	}
	
	public String getSubversionUptime() {
		return SystemInfo.getApacheUptime();
	}
	
	public String getSVNConfigReloadedDate() {
		return SystemInfo.getStartTimeString();
	}
	
	/**
	 * Bound to the 'send an email' checkbox. postMessageOfTheDay reads it and clears it after
	 * mailing.
	 */
	public void setSendEmail(final boolean sendEmail) {
		this.sendEmail = sendEmail;
	}
	
	public boolean isSendEmail() {
		return sendEmail;
	}
	
}
