package com.dalbetra.ubersvn.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dalbetra.ubersvn.constants.Constants.NavigationTab;
import com.dalbetra.ubersvn.dao.ConfigurationsDAO;
import com.dalbetra.ubersvn.dao.FeedCommentDAO;
import com.dalbetra.ubersvn.dao.FeedDAO;
import com.dalbetra.ubersvn.dao.UberFeed;
import com.dalbetra.ubersvn.dao.UserDAO;
import com.dalbetra.ubersvn.entities.UserEntity;
import com.dalbetra.ubersvn.persistence.TestDatabase;
import com.dalbetra.ubersvn.persistence.UserRepository;
import com.dalbetra.ubersvn.services.email.EmailSender;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.mail.internet.MimeMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.icegreen.greenmail.junit.GreenMailRule;
import com.icegreen.greenmail.util.ServerSetupTest;

/**
 * Feed posts are listed by tag with their comments, can be unpinned and deleted, and the subscribers
 * of their tags are told by mail unless they ignore the poster.
 */
public class FeedServiceTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Rule
    public GreenMailRule smtp = new GreenMailRule(ServerSetupTest.SMTP.dynamicPort());

    private final EmailSender sender = new EmailSender();

    @BeforeClass
    public static void startDatabase() {
        TestDatabase.start();
    }

    @Before
    public void start() throws Exception {
        System.setProperty("ubersvn.home", folder.getRoot().getAbsolutePath());
        BackupPaths.initialize();
        Map<String, Object> settings = new HashMap<String, Object>();
        settings.put(ConfigurationsDAO.EMAIL_ENABLED, true);
        settings.put(ConfigurationsDAO.SMTP_HOST, "localhost");
        settings.put(ConfigurationsDAO.SMTP_PORT, String.valueOf(smtp.getSmtp().getPort()));
        settings.put(ConfigurationsDAO.SMTP_FROM_ADDRESS, "ubersvn@example.org");
        BackupPaths.saveConfigurations(new UserDAO(), settings);
        sender.initialize();
    }

    @After
    public void stop() {
        sender.shutdown();
    }

    private static UserEntity user(String userName) throws Exception {
        UserEntity user = new UserEntity();
        user.setUserName(userName);
        user.setRealName(userName + " Doe");
        user.setPassword("secret");
        user.setEmailAddress(userName + "@example.org");
        return UserRepository.getInstance().createUser(user);
    }

    private static FeedDAO post(UserEntity poster, String body, String... tags) throws Exception {
        FeedDAO feed = new FeedDAO();
        feed.setBody(body);
        return FeedService.createFeedEntry(new UserDAO(poster), feed, false,
                new ArrayList<String>(Arrays.asList(tags)), NavigationTab.TEAM, "Developers");
    }

    private static List<String> bodies(UserEntity viewer, String tag) {
        List<String> bodies = new ArrayList<String>();
        for (UberFeed feed : FeedService.listFeeds(new UserDAO(viewer), 50, false,
                new ArrayList<String>(Arrays.asList(tag)))) {
            bodies.add(feed.getBody());
        }
        return bodies;
    }

    @Test
    public void postIsListedForItsTagsOnly() throws Exception {
        UserEntity alice = user("feed-alice");
        post(alice, "Build is green", "TEAM__9001", "BYUSER__" + alice.getId());

        assertTrue(bodies(alice, "TEAM__9001").contains("Build is green"));
        assertTrue(bodies(alice, "BYUSER__" + alice.getId()).contains("Build is green"));
        assertFalse(bodies(alice, "TEAM__9002").contains("Build is green"));
    }

    @Test
    public void commentIsListedUnderItsPost() throws Exception {
        UserEntity bob = user("feed-bob");
        FeedDAO feed = post(bob, "Release on Friday", "TEAM__9003");

        FeedService.postComment(new UserDAO(bob), feed.getId(), "Agreed");

        List<FeedCommentDAO> comments = FeedService.getFeed(new UserDAO(bob), feed.getId()).getShortComments();
        assertEquals(1, comments.size());
        assertEquals("Agreed", comments.get(0).getBody());
    }

    @Test
    public void messageOfTheDayIsPinnedUntilUnpinnedAndADeletedPostIsGone() throws Exception {
        UserEntity carol = user("feed-carol");
        UserDAO poster = new UserDAO(carol);
        FeedService.createMOTDFeedEntry(poster, "Maintenance tonight",
                new ArrayList<String>(Arrays.asList("MOTD__9004")), NavigationTab.DASHBOARD);
        UberFeed motd = FeedService.listFeeds(poster, 50, false,
                new ArrayList<String>(Arrays.asList("MOTD__9004"))).get(0);
        assertTrue(motd.isPinned());

        FeedService.unpinFeed(poster, motd.getId());
        assertFalse(FeedService.getFeed(poster, motd.getId()).isPinned());

        FeedService.deletePost(poster, motd.getId());
        assertFalse(bodies(carol, "MOTD__9004").contains("Maintenance tonight"));
    }

    @Test
    public void subscribersAreMailedExceptAboutPostsOfUsersTheyIgnore() throws Exception {
        UserEntity reader = user("feed-reader");
        UserEntity noisy = user("feed-noisy");
        UserEntity writer = user("feed-writer");
        TagService.subscribe(new UserDAO(reader), new UserDAO(reader), "TEAM__9005");
        UserEntity readerWithIgnored = UserRepository.getInstance().getUserByIdWithIgnoredUsersAndFavourites(reader.getId());
        readerWithIgnored.getIgnoredUsers().add(noisy);
        UserRepository.getInstance().updateUser(readerWithIgnored);

        post(noisy, "Look at me", "TEAM__9005");
        post(writer, "Branch created", "TEAM__9005");

        assertTrue(smtp.waitForIncomingEmail(10000, 1));
        assertFalse(smtp.waitForIncomingEmail(2000, 2));
        MimeMessage mail = smtp.getReceivedMessages()[0];
        assertEquals("feed-reader@example.org", mail.getAllRecipients()[0].toString());
        assertTrue(mail.getSubject(), mail.getSubject().contains("feed-writer Doe posted on team Developers"));
        assertTrue(mail.getContent().toString().contains("Branch created"));
    }
}
