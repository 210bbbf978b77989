/*
 * Creates, lists, pins and deletes newsfeed entries and comments through EntityStore, and e-mails
 * tag subscribers about new posts. Each public method that acts for a user returns early with a
 * ServiceException when that user is null, and otherwise opens an AccessChecker record. That
 * record is closed with true on success, or with false and the error message on a
 * DataStoreException, which is then rethrown wrapped in a FeedException. Posting methods resolve
 * tag names to FeedTagEntity objects through TagService, build and save a FeedEntity, then pass
 * the same tag set to publishFeed or publishFeedWithDetails. Those two build a NotificationMessage
 * and hand it to notifySubscribers, which sends one e-mail batch.
 */
package com.dalbetra.ubersvn.admin;

import com.dalbetra.ubersvn.common.AccessChecker;
import com.dalbetra.ubersvn.common.Messages;
import com.dalbetra.ubersvn.common.ServiceException;
import com.dalbetra.ubersvn.persistence.exception.DataStoreException;
import com.dalbetra.ubersvn.persistence.exceptions.JenkinsException;
import com.dalbetra.ubersvn.persistence.exception.UserNotFoundException;
import com.dalbetra.ubersvn.persistence.EntityStore;
import com.dalbetra.ubersvn.persistence.RepositoryEntityDAO;
import com.dalbetra.ubersvn.persistence.UserRepository;
import com.dalbetra.ubersvn.services.email.EmailSender;
import com.dalbetra.ubersvn.util.mail.NotificationMessage;
import com.dalbetra.ubersvn.constants.Constants.NavigationTab;
import com.dalbetra.ubersvn.dao.FeedDAO;
import com.dalbetra.ubersvn.dao.UberFeed;
import com.dalbetra.ubersvn.dao.UserDAO;
import com.dalbetra.ubersvn.entities.FeedCommentEntity;
import com.dalbetra.ubersvn.entities.FeedEntity;
import com.dalbetra.ubersvn.entities.FeedTagEntity;
import com.dalbetra.ubersvn.entities.RepositoryEntity;
import com.dalbetra.ubersvn.entities.UserEntity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.apache.log4j.Logger;

/**
 * Top-level operations for client-facing ("newsfeed") functionality: creating and listing feed
 * indexes, posting, etc.
 */
public class FeedService {

    private static final Logger logger = Logger.getLogger(FeedService.class.getPackage().getName());

    /**
     * Saves a post by the given poster on the given tab and returns it as a FeedDAO built from the
     * stored entity. Only the body is taken from the incoming feed; the user name and full name
     * always come from the poster.
     */
    public static FeedDAO createFeedEntry(UserDAO poster,
            FeedDAO feed,
            boolean includeComments,
            ArrayList<String> feedTags,
            NavigationTab navTab,
            String extraSubject) throws ServiceException, com.dalbetra.ubersvn.admin.exceptions.FeedException {
        // A null poster is rejected before any access record is opened, so no begin is left
        // without a matching finish.
        if (poster != null) {
            // The UUID returned here must be passed to every AccessChecker.finish call on the
            // paths below.
            UUID id = AccessChecker.begin(poster, "createFeedEntry", feed, feedTags);
            logger.debug("Creating new feed entry");
            Set<FeedTagEntity> feedTagEntities = new HashSet<FeedTagEntity>();
            // Tag names that TagService cannot find are dropped without error, and the HashSet
            // collapses duplicates. For example, ["a", "missing", "a"] gives one entity when only
            // "a" exists.
            for (String tag : feedTags) {
                FeedTagEntity entity = TagService.findTag(tag);
                if (entity != null) {
                    feedTagEntities.add(entity);
                }
            }
            FeedEntity entity = new FeedEntity();
            entity.setUserName(poster.getUserName());
            entity.setFullName(poster.getRealName());
            entity.setBody(feed.getBody());
            entity.setType(navTab);
            entity.setFeedTags(feedTagEntities);
            try {
                // The DAO wraps the entity returned by saveFeed rather than the local one, so it
                // reflects what the store returned.
                FeedDAO persisted = new FeedDAO(EntityStore.getInstance().saveFeed(entity),
                        includeComments, poster.getUserName());
                // Subscribers are e-mailed only after the save succeeded; a DataStoreException
                // from saveFeed skips the notification.
                publishFeed(poster.getUserName(),
                        poster.getRealName(),
                        navTab,
                        feedTagEntities,
                        feed.getBody(),
                        extraSubject);
                AccessChecker.finish(id, true, null);
                return persisted;
            } catch (DataStoreException e) {
                // The failure is recorded before the exception is rethrown, so the access record
                // is always closed on this path.
                AccessChecker.finish(id, false, e.getMessage());
                throw new com.dalbetra.ubersvn.admin.exceptions.FeedException(e);
            }
        } else {
            throw new ServiceException();
        }
    }

    /**
     * Posts a message of the day: it unpins the feeds currently pinned for these tags, then saves
     * the new entry as pinned. It returns nothing, unlike createFeedEntry.
     */
    public static void createMOTDFeedEntry(UserDAO poster, String motdContent, ArrayList<String> feedTags,
            NavigationTab navTab) throws ServiceException, com.dalbetra.ubersvn.admin.exceptions.FeedException {
        if (poster != null) {
            UUID id = AccessChecker.begin(poster, "createMOTDFeedEntry", motdContent, feedTags);
            logger.debug("Creating new feed entry");
            Set<FeedTagEntity> feedTagEntities = new HashSet<FeedTagEntity>();
            for (String tag : feedTags) {
                FeedTagEntity entity = TagService.findTag(tag);
                if (entity != null) {
                    feedTagEntities.add(entity);
                }
            }
            try {
                // The lookup uses the raw tag strings, not the resolved entities, so feeds pinned
                // under a tag that TagService cannot find are still unpinned.
                List<FeedEntity> existingMessages = EntityStore.getInstance().getPinnedFeeds(feedTags);
                for (FeedEntity feedEntity : existingMessages) {
                    // Each old pinned feed is stored again with pinned false before the new one is
                    // saved. This order leaves the new message as the pinned entry for these tags
                    // once the method succeeds.
                    feedEntity.setPinned(false);
                    EntityStore.getInstance().updateFeed(feedEntity);
                }
                FeedEntity entity = new FeedEntity();
                entity.setUserName(poster.getUserName());
                entity.setFullName(poster.getRealName());
                entity.setBody(motdContent);
                entity.setType(navTab);
                entity.setFeedTags(feedTagEntities);
                // The pinned flag is what puts this entry at the top of listFeeds results.
                entity.setPinned(true);
                EntityStore.getInstance().saveFeed(entity);
                // The extra subject is empty for a message of the day, unlike the caller-supplied
                // subject in createFeedEntry.
                publishFeed(poster.getUserName(),
                        poster.getRealName(),
                        navTab,
                        feedTagEntities,
                        motdContent,
                        "");
                AccessChecker.finish(id, true, null);
            } catch (DataStoreException e) {
                AccessChecker.finish(id, false, e.getMessage());
                throw new com.dalbetra.ubersvn.admin.exceptions.FeedException(e);
            }
        } else {
            throw new ServiceException();
        }
    }

    /**
     * Does the same work as createFeedEntry but always uses the REPO tab. Its access record also
     * includes the extra subject.
     */
    public static FeedDAO postRepoFeedEntry(UserDAO poster,
            FeedDAO feed,
            boolean includeComments,
            ArrayList<String> feedTags, String extraSubject) throws ServiceException,
            com.dalbetra.ubersvn.admin.exceptions.FeedException {
        if (poster != null) {
            UUID id = AccessChecker.begin(poster, "postRepoFeedEntry", feed, extraSubject, feedTags);
            NavigationTab navTab = NavigationTab.REPO;
            logger.debug("Creating new feed entry");
            Set<FeedTagEntity> feedTagEntities = new HashSet<FeedTagEntity>();
            for (String tag : feedTags) {
                FeedTagEntity entity = TagService.findTag(tag);
                if (entity != null) {
                    feedTagEntities.add(entity);
                }
            }
            FeedEntity entity = new FeedEntity();
            entity.setUserName(poster.getUserName());
            entity.setFullName(poster.getRealName());
            entity.setBody(feed.getBody());
            entity.setType(navTab);
            entity.setFeedTags(feedTagEntities);
            try {
                FeedDAO persisted = new FeedDAO(EntityStore.getInstance().saveFeed(entity),
                        includeComments, poster.getUserName());
                publishFeed(poster.getUserName(),
                        poster.getRealName(),
                        navTab,
                        feedTagEntities,
                        feed.getBody(),
                        extraSubject);
                AccessChecker.finish(id, true, null);
                return persisted;
            } catch (DataStoreException e) {
                AccessChecker.finish(id, false, e.getMessage());
                throw new com.dalbetra.ubersvn.admin.exceptions.FeedException(e);
            }
        } else {
            throw new ServiceException();
        }
    }

    /**
     * Attaches a comment to an existing feed and returns the updated feed as a FeedDAO without
     * details.
     */
    public static FeedDAO postComment(UserDAO poster, int feedId, String comment)
            throws ServiceException, com.dalbetra.ubersvn.admin.exceptions.FeedException {
        if (poster != null) {
            UUID id = AccessChecker.begin(poster, "postComment", feedId, comment);
            try {
                // The comment needs the stored feed entity as its parent, so the feed is loaded
                // first.
                FeedEntity feedEntity = EntityStore.getInstance().getFeed(feedId);
                FeedCommentEntity commentEntity = new FeedCommentEntity();
                commentEntity.setComment(comment);
                commentEntity.setUserName(poster.getUserName());
                commentEntity.setFullName(poster.getRealName());
                commentEntity.setFeed(feedEntity);
                FeedCommentEntity result = EntityStore.getInstance().saveComment(commentEntity);
                // The saved comment is added to the feed's own collection, and the feed is then
                // updated. The returned FeedDAO is built from that updated entity, so it includes
                // the new comment.
                feedEntity.getComments().add(result);
                FeedEntity entity = EntityStore.getInstance().updateFeed(feedEntity);
                AccessChecker.finish(id, true, null);
                return new FeedDAO(entity, false, poster.getUserName());
            } catch (DataStoreException e) {
                AccessChecker.finish(id, false, e.getMessage());
                throw new com.dalbetra.ubersvn.admin.exceptions.FeedException(e);
            }
        } else {
            throw new ServiceException();
        }
    }

    /**
     * Returns one page of feeds for the tags, selected by index, with every pinned feed for those
     * tags placed in front.
     */
    public static List<UberFeed> listFeeds(UserDAO currentUser,
            int index,
            boolean includeDetails, ArrayList<String> tags) throws DataStoreException {
        List<UberFeed> returnedFeeds = new ArrayList<UberFeed>();
        List<FeedEntity> feeds = EntityStore.getInstance().getFeeds(index, tags);
        for (FeedEntity feedEntity : feeds) {
            returnedFeeds.add(new FeedDAO(feedEntity, includeDetails, currentUser.getUserName()));
        }
        List<FeedEntity> pinnedFeeds = EntityStore.getInstance().getPinnedFeeds(tags);
        for (FeedEntity feedEntity : pinnedFeeds) {
            // Each pinned feed is inserted at position 0, so the pinned feeds end up first but in
            // reverse order. If getPinnedFeeds returns [A, B] and getFeeds returns [C], the result
            // is [B, A, C].
            returnedFeeds.add(0, new FeedDAO(feedEntity, includeDetails, currentUser.getUserName()));
        }
        return returnedFeeds;
    }

    /**
     * Loads a single feed by id and wraps it without details for the current user.
     */
    public static FeedDAO getFeed(UserDAO currentUser, int feedId) throws DataStoreException {
        FeedEntity feedEntity = EntityStore.getInstance().getFeed(feedId);
        return new FeedDAO(feedEntity, false, currentUser.getUserName());
    }

    /**
     * Records a commit as a REPO_COMMIT feed entry tagged with the repository and, when known, the
     * committer. It opens no access record and lets DataStoreException from saveFeed propagate
     * unwrapped.
     */
    public static void postRepoCommitFeed(String userName,
            String revision,
            String repoPath,
            String logMessage) throws DataStoreException {
        NavigationTab navTab = NavigationTab.REPO_COMMIT;
        UserEntity user = null;
        boolean knownUser = false;
        try {
            // knownUser becomes true only when findUserByName returns without throwing. An unknown
            // committer leaves it false and does not abort the post.
            user = UserRepository.getInstance().findUserByName(userName);
            knownUser = true;
        } catch (UserNotFoundException e) {
            // Unknown user: the post is made under the raw user name.
        }
        Set<FeedTagEntity> tagSet = new HashSet<FeedTagEntity>();
        RepositoryEntity repository = null;
        try {
            repository = RepositoryEntityDAO.getInstance().getRepoByLocationOnDisk(repoPath);
            // The repository tag name joins a fixed prefix and the repository id; an id of 7 gives
            // "REPO__7".
            tagSet.add(TagService.findTag("REPO__" + repository.getId()));
        } catch (JenkinsException e) {
            // Repository not found; nothing is posted.
            return;
        }
        // The BYUSER__ tag is added only for a known user with a non-null entity, since it needs
        // the user's id.
        if (knownUser && user != null) {
            tagSet.add(TagService.findTag("BYUSER__" + user.getId()));
        }
        FeedEntity feedEntity = new FeedEntity();
        if (knownUser && user != null) {
            feedEntity.setUserName(user.getUserName());
            feedEntity.setFullName(user.getRealName());
        } else {
            feedEntity.setUserName(userName);
            feedEntity.setFullName(userName);
        }
        feedEntity.setRevision(revision);
        feedEntity.setRepoName(repository.getName());
        feedEntity.setBody(logMessage);
        feedEntity.setType(navTab);
        feedEntity.setFeedTags(tagSet);
        // The saved entity replaces the local one, and its full name is what goes into the
        // notification below.
        feedEntity = EntityStore.getInstance().saveFeed(feedEntity);
        // The notification is sent under the userName argument as given, even when a matching user
        // was found.
        publishFeedWithDetails(userName, feedEntity.getFullName(), navTab, tagSet, repository.getName(), revision, logMessage);
    }

    /**
     * Posts an ADMIN entry announcing that a user joined a team. It is tagged for the team, the
     * acting user and the added user, so subscribers to any of the three receive it.
     */
    public static void postUserAddedToTeam(UserDAO currentUser,
            String teamName,
            int teamId,
            String userName, int addedUserId) throws ServiceException,
            com.dalbetra.ubersvn.admin.exceptions.FeedException {
        if (currentUser != null) {
            UUID id = AccessChecker.begin(currentUser, "postUserAddedToTeam", teamId, userName);
            NavigationTab navTab = NavigationTab.ADMIN;
            Set<FeedTagEntity> tagSet = new HashSet<FeedTagEntity>();
            tagSet.add(TagService.findTag("TEAM__" + teamId));
            tagSet.add(TagService.findTag("BYUSER__" + currentUser.getId()));
            tagSet.add(TagService.findTag("FORUSER__" + addedUserId));
            FeedEntity entity = new FeedEntity();
            entity.setUserName(currentUser.getUserName());
            entity.setFullName(currentUser.getRealName());
            // The body text is taken from the "userAddedToTeamFeedPost" message, with the added
            // user's name and the team name filled in.
            String message = Messages.getMessage("userAddedToTeamFeedPost", userName,
                    teamName);
            entity.setBody(message);
            entity.setFeedTags(tagSet);
            entity.setType(navTab);
            try {
                entity = EntityStore.getInstance().saveFeed(entity);
                publishFeed(currentUser.getUserName(),
                        currentUser.getRealName(),
                        navTab,
                        tagSet,
                        message,
                        "");
                AccessChecker.finish(id, true, null);
            } catch (DataStoreException e) {
                AccessChecker.finish(id, false, e.getMessage());
                throw new com.dalbetra.ubersvn.admin.exceptions.FeedException(e);
            }
        } else {
            throw new ServiceException();
        }
    }

    /**
     * Posts an ADMIN entry that always carries the ADMIN tag, plus any further tags given. A null
     * furtherTags adds nothing more.
     */
    public static void postAdminFeedEntry(UserDAO currentUser,
            String feedBody,
            Set<String> furtherTags) throws ServiceException, com.dalbetra.ubersvn.admin.exceptions.FeedException {
        if (currentUser != null) {
            UUID id = AccessChecker.begin(currentUser, "postAdminFeedEntry", feedBody, furtherTags);
            NavigationTab navTab = NavigationTab.ADMIN;
            Set<FeedTagEntity> tagSet = new HashSet<FeedTagEntity>();
            tagSet.add(TagService.findTag("ADMIN"));
            if (furtherTags != null) {
                for (String tag : furtherTags) {
                    tagSet.add(TagService.findTag(tag));
                }
            }
            FeedEntity entity = new FeedEntity();
            entity.setUserName(currentUser.getUserName());
            entity.setFullName(currentUser.getRealName());
            entity.setBody(feedBody);
            entity.setType(navTab);
            entity.setFeedTags(tagSet);
            try {
                entity = EntityStore.getInstance().saveFeed(entity);
                // In this method the access record is closed as successful before subscribers are
                // notified, whereas the other posting methods notify first.
                AccessChecker.finish(id, true, null);
                publishFeed(currentUser.getUserName(),
                        currentUser.getRealName(),
                        navTab,
                        tagSet,
                        feedBody,
                        "");
            } catch (DataStoreException e) {
                AccessChecker.finish(id, false, e.getMessage());
                throw new com.dalbetra.ubersvn.admin.exceptions.FeedException(e);
            }
        } else {
            throw new ServiceException();
        }
    }

    // E-mails every subscriber of the tags, except those who ignore the poster.
    private static void notifySubscribers(Set<FeedTagEntity> feedTagEntities,
            NotificationMessage message) {
        // Recipients are gathered as a set of e-mail addresses, so a user subscribed to several of
        // the tags receives the message once.
        Set<String> recipients = new HashSet<String>();
        for (FeedTagEntity feedTagEntity : feedTagEntities) {
            for (UserEntity entity : feedTagEntity.getSubscribedUsers()) {
                boolean ignored = false;
                // A subscriber is skipped when their ignored-user list contains the poster's user
                // name. Only user names are compared, so the check depends on
                // message.getUserName() being set before this call.
                for (UserEntity ignoredUserEntity : entity.getIgnoredUsers()) {
                    if (ignoredUserEntity.getUserName().equals(message.getUserName())) {
                        ignored = true;
                        break;
                    }
                }
                if (!ignored) {
                    recipients.add(entity.getEmailAddress());
                }
            }
        }
        // One send call covers all recipients, with the subject and text both taken from the
        // message.
        EmailSender.send(recipients, message.getSubject(), message.getText());
    }

    /**
     * Clears the pinned flag on one feed and stores the change, inside an access record.
     */
    public static void unpinFeed(UserDAO currentUser, int feedId)
            throws com.dalbetra.ubersvn.admin.exceptions.FeedException, ServiceException {
        if (currentUser != null) {
            UUID id = AccessChecker.begin(currentUser, "unpinFeed", feedId);
            try {
                FeedEntity entity = EntityStore.getInstance().getFeed(feedId);
                entity.setPinned(false);
                entity = EntityStore.getInstance().updateFeed(entity);
                AccessChecker.finish(id, true, null);
            } catch (DataStoreException e) {
                AccessChecker.finish(id, false, e.getMessage());
                throw new com.dalbetra.ubersvn.admin.exceptions.FeedException(e);
            }
        } else {
            throw new ServiceException();
        }
    }

    /**
     * Deletes a feed by id through the store, inside an access record. Any failure is wrapped in a
     * FeedException.
     */
    public static void deletePost(UserDAO currentUser, int feedId) throws ServiceException,
            com.dalbetra.ubersvn.admin.exceptions.FeedException {
        if (currentUser != null) {
            UUID id = AccessChecker.begin(currentUser, "deletePost", feedId);
            try {
                EntityStore.getInstance().deleteFeed(feedId);
                AccessChecker.finish(id, true, null);
            } catch (DataStoreException e) {
                AccessChecker.finish(id, false, e.getMessage());
                throw new com.dalbetra.ubersvn.admin.exceptions.FeedException(e);
            }
        } else {
            throw new ServiceException();
        }
    }

    /**
     * Builds the notification for an ordinary post from the poster, tab, body and extra subject,
     * then e-mails the tag subscribers.
     */
    private static void publishFeed(String userName, String realName,
            NavigationTab navTab, Set<FeedTagEntity> feedTagEntities, String feedBody,
            String extraSubject) {
        NotificationMessage message = new NotificationMessage();
        message.setFullName(realName);
        message.setType(navTab);
        message.setBody(feedBody);
        message.setUserName(userName);
        message.setExtraSubject(extraSubject);
        message.setSourceName(getSourceName());
        notifySubscribers(feedTagEntities, message);
    }

    /**
     * Builds the commit notification, which carries the repository name and revision in place of
     * an extra subject.
     */
    private static void publishFeedWithDetails(String userName, String realName, NavigationTab navTab,
            Set<FeedTagEntity> tagSet, String repoName, String revision, String logMessage) {
        NotificationMessage message = new NotificationMessage();
        message.setFullName(realName);
        message.setType(navTab);
        message.setSourceName(getSourceName());
        message.setRepoName(repoName);
        message.setUserName(userName);
        message.setRevision(revision);
        message.setBody(logMessage);
        notifySubscribers(tagSet, message);
    }

    /**
     * The source name set on every notification is the host name reported by BackupPaths.
     */
    private static String getSourceName() {
        return BackupPaths.getHostName();
    }

}
