package com.dalbetra.ubersvn.util.mail;

import com.dalbetra.ubersvn.constants.Constants.NavigationTab;

/**
 * The e-mail that tells the subscribers of a feed about a new post or commit. The subject and text are
 * made from the post's type: a commit names the repository, revision and log message; any other post
 * names the poster, where it was posted and its text.
 */
public class NotificationMessage {

    private String fullName;
    private NavigationTab type;
    private String body;
    private String userName;
    private String extraSubject;
    private String sourceName;
    private String repoName;
    private String revision;

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public void setType(NavigationTab type) {
        this.type = type;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    /**
     * @param extraSubject name of the user, team or repository whose feed the post is on; may be empty
     */
    public void setExtraSubject(String extraSubject) {
        this.extraSubject = extraSubject;
    }

    /**
     * @param sourceName name of the server the post was made on
     */
    public void setSourceName(String sourceName) {
        this.sourceName = sourceName;
    }

    public void setRepoName(String repoName) {
        this.repoName = repoName;
    }

    public void setRevision(String revision) {
        this.revision = revision;
    }

    /**
     * @return e.g. "[server] Jane Doe posted on team Developers" or, for a commit,
     *         "[server] Jane Doe committed revision 12 to repo"
     */
    public String getSubject() {
        String subject = "[" + sourceName + "] " + fullName;
        if (type == NavigationTab.REPO_COMMIT) {
            return subject + " committed revision " + revision + " to " + repoName;
        }
        subject += " posted";
        if (extraSubject != null && !extraSubject.isEmpty()) {
            if (type == NavigationTab.USER) {
                subject += " on the feed of " + extraSubject;
            } else if (type == NavigationTab.TEAM) {
                subject += " on team " + extraSubject;
            } else if (type == NavigationTab.REPO) {
                subject += " on repository " + extraSubject;
            } else {
                subject += " on " + extraSubject;
            }
        }
        return subject;
    }

    /**
     * @return the post's text, or for a commit the repository, revision, author and log message
     */
    public String getText() {
        if (type == NavigationTab.REPO_COMMIT) {
            return "Repository: " + repoName + "\nRevision: " + revision + "\nAuthor: " + fullName + "\n\n" + body;
        }
        return fullName + " wrote:\n\n" + body;
    }
}
