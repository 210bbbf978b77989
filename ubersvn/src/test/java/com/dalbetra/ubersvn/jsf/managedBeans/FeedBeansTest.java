package com.dalbetra.ubersvn.jsf.managedBeans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dalbetra.ubersvn.admin.BackupPaths;
import com.dalbetra.ubersvn.admin.FeedService;
import com.dalbetra.ubersvn.admin.TagService;
import com.dalbetra.ubersvn.admin.TeamService;
import com.dalbetra.ubersvn.admin.UserManager;
import com.dalbetra.ubersvn.admin.UsersTestSetup;
import com.dalbetra.ubersvn.constants.Constants.NavigationTab;
import com.dalbetra.ubersvn.dao.ConfigurationsDAO;
import com.dalbetra.ubersvn.dao.FeedDAO;
import com.dalbetra.ubersvn.dao.UberFeed;
import com.dalbetra.ubersvn.dao.UserDAO;
import com.dalbetra.ubersvn.entities.FeedTagEntity;
import com.dalbetra.ubersvn.jsf.listeners.MultiPageMessagesListener;
import com.dalbetra.ubersvn.persistence.UserRepository;
import com.dalbetra.ubersvn.services.email.EmailSender;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.faces.context.FacesContext;
import javax.faces.event.PhaseEvent;
import javax.faces.event.PhaseId;
import javax.faces.lifecycle.Lifecycle;
import javax.faces.lifecycle.LifecycleWrapper;
import javax.mail.internet.MimeMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.icegreen.greenmail.junit.GreenMailRule;
import com.icegreen.greenmail.util.ServerSetupTest;

/**
 * The feed beans post and comment with the tags of the feed they show (dashboard, user, team,
 * repository, administration); the full feed shows and posts to the feed it was opened from; a post
 * is unpinned and deleted from its own page.
 */
public class FeedBeansTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Rule
    public GreenMailRule smtp = new GreenMailRule(ServerSetupTest.SMTP.dynamicPort());

    private final EmailSender sender = new EmailSender();

    private final Map<String, Object> session = new HashMap<String, Object>();

    private static int users = 0;

    @Before
    public void start() throws Exception {
        UsersTestSetup.start(folder.getRoot());
        Map<String, Object> settings = new HashMap<String, Object>();
        settings.put(ConfigurationsDAO.EMAIL_ENABLED, true);
        settings.put(ConfigurationsDAO.SMTP_HOST, "localhost");
        settings.put(ConfigurationsDAO.SMTP_PORT, String.valueOf(smtp.getSmtp().getPort()));
        settings.put(ConfigurationsDAO.SMTP_FROM_ADDRESS, "ubersvn@example.org");
        BackupPaths.saveConfigurations(new UserDAO(), settings);
        sender.initialize();
        new TestFacesContext(session).open();
    }

    @After
    public void stop() {
        sender.shutdown();
        TestFacesContext.clear();
    }

    /** Creates a user (a system administrator if asked) with a name of its own. */
    private static UserDAO user(String name, boolean systemAdmin) throws Exception {
        UserDAO user = UsersTestSetup.newUser(name + (++users), "secret");
        user.setSystemAdmin(systemAdmin);
        UserManager.createUser(UserDAO.getSystemUser(), user, false);
        return UserManager.getUserById(UserRepository.getInstance().findUserByName(user.getUserName()).getId());
    }

    /** Signs the user in, as the login bean does in the session. */
    private void signIn(UserDAO user) {
        LoginBean login = new LoginBean();
        login.updateUser(user);
        session.put("login", login);
    }

    private static Set<String> tagsOf(UberFeed feed) {
        Set<String> names = new TreeSet<String>();
        for (FeedTagEntity tag : feed.getTags()) {
            names.add(tag.getName());
        }
        return names;
    }

    private static Set<String> set(String... names) {
        return new TreeSet<String>(Arrays.asList(names));
    }

    private static List<String> bodies(List<UberFeed> feed) {
        List<String> bodies = new ArrayList<String>();
        for (UberFeed entry : feed) {
            bodies.add(entry.getBody());
        }
        return bodies;
    }

    @Test
    public void dashboardPostIsTaggedWithThePosterAndShownFirstAfterTheMessageOfTheDay() throws Exception {
        UserDAO alice = user("alice", false);
        signIn(alice);
        FeedService.createMOTDFeedEntry(alice, "Welcome", new ArrayList<String>(Arrays.asList("MOTD")),
                NavigationTab.DASHBOARD);
        DashboardFeedManagedBean bean = new DashboardFeedManagedBean();
        bean.getFeedUpdate().setBody("Hello dashboard");
        bean.postUpdate();

        List<UberFeed> feed = bean.getFeed();
        assertEquals("Welcome", feed.get(0).getBody());
        assertTrue(feed.get(0).isPinned());
        assertEquals("Hello dashboard", feed.get(1).getBody());
        assertEquals(set("BYUSER__" + alice.getId()), tagsOf(feed.get(1)));
        FeedService.unpinFeed(alice, feed.get(0).getId());
    }

    @Test
    public void userFeedPostOnAnotherUsersProfileIsForThatUser() throws Exception {
        UserDAO alice = user("alice", false);
        UserDAO bob = user("bob", false);
        signIn(alice);
        session.put("selectedUser", bob.getUserName());
        session.put("selectedUserId", bob.getId());
        UserFeedManagedBean bean = new UserFeedManagedBean();
        bean.getFeedUpdate().setBody("Hi Bob");
        bean.postUpdate();

        assertEquals(set("BYUSER__" + alice.getId(), "FORUSER__" + bob.getId()), tagsOf(bean.getFeed().get(0)));
        signIn(bob);
        session.put("selectedUserId", bob.getId());
        assertEquals("Hi Bob", new UserFeedManagedBean().getFeed().get(0).getBody());
        signIn(alice);
        session.put("selectedUserId", alice.getId());
        UserFeedManagedBean own = new UserFeedManagedBean();
        own.getFeedUpdate().setBody("Note to self");
        own.postUpdate();
        assertEquals(set("BYUSER__" + alice.getId()), tagsOf(own.getFeed().get(0)));
    }

    @Test
    public void teamPostIsTaggedWithTheTeamAndMailedToItsSubscribers() throws Exception {
        UserDAO alice = user("alice", false);
        UserDAO bob = user("bob", false);
        int everyone = TeamService.getTeam("Everyone").getId();
        TagService.subscribe(bob, bob, "TEAM__" + everyone);
        signIn(alice);
        session.put("selectedTeam", "Everyone");
        session.put("selectedTeamId", everyone);
        TeamFeedManagedBean bean = new TeamFeedManagedBean();
        bean.getFeedUpdate().setBody("Stand-up at ten");
        bean.postUpdate();

        assertEquals(set("TEAM__" + everyone, "BYUSER__" + alice.getId()), tagsOf(bean.getFeed().get(0)));
        assertTrue(bodies(new TeamFeedManagedBean().getFeed()).contains("Stand-up at ten"));
        assertTrue(smtp.waitForIncomingEmail(10000, 1));
        MimeMessage mail = smtp.getReceivedMessages()[0];
        assertEquals(bob.getEmailAddress(), mail.getAllRecipients()[0].toString());
        assertTrue(mail.getSubject(), mail.getSubject().endsWith(alice.getRealName() + " posted on team Everyone"));
        TagService.unsubscribe(bob, bob, "TEAM__" + everyone);
    }

    @Test
    public void memberAddedByTheTeamWizardIsPostedOnTheTeamsFeed() throws Exception {
        UserDAO carol = user("carol", false);
        signIn(user("admin", true));
        TeamManagedBean wizard = new TeamManagedBean();
        wizard.getTeam().setName("Wizards");
        wizard.getUsersToAdd().add(carol.getUserName());
        wizard.createTeam();

        session.put("selectedTeam", "Wizards");
        session.put("selectedTeamId", TeamService.getTeam("Wizards").getId());
        assertTrue(bodies(new TeamFeedManagedBean().getFeed()).contains(carol.getUserName() + " was added to team Wizards."));
    }

    @Test
    public void repositoryPostIsTaggedWithTheRepository() throws Exception {
        UserDAO alice = user("alice", false);
        signIn(alice);
        session.put("selectedRepo", "proj");
        session.put("selectedRepoId", 4242);
        RepoFeedManagedBean bean = new RepoFeedManagedBean();
        bean.getFeedUpdate().setBody("Tagged 1.0");
        bean.postUpdate();

        assertEquals(set("REPO__4242", "BYUSER__" + alice.getId()), tagsOf(bean.getFeed().get(0)));
        assertEquals("Tagged 1.0", new RepoFeedManagedBean().getFeed().get(0).getBody());
    }

    @Test
    public void administrationPostIsTaggedAdminAndMailedToWhoSubscribedThroughTheBean() throws Exception {
        UserDAO admin = user("admin", true);
        UserDAO bob = user("bob", true);
        signIn(bob);
        AdminFeedManagedBean bobsBean = new AdminFeedManagedBean();
        bobsBean.subscribeToAdminTag();
        assertTrue(bobsBean.isSubscribed());
        signIn(admin);
        AdminFeedManagedBean bean = new AdminFeedManagedBean();
        bean.getFeedUpdate().setBody("Apache restarts tonight");
        bean.postUpdate();

        assertEquals(set("ADMIN", "BYUSER__" + admin.getId()), tagsOf(bean.getFeed().get(0)));
        assertTrue(smtp.waitForIncomingEmail(10000, 1));
        assertEquals(bob.getEmailAddress(), smtp.getReceivedMessages()[0].getAllRecipients()[0].toString());
        signIn(bob);
        bobsBean.unsubscribeFromAdminTag();
        assertFalse(bobsBean.isSubscribed());
    }

    @Test
    public void commentIsListedRightAfterItsPost() throws Exception {
        UserDAO alice = user("alice", false);
        signIn(alice);
        DashboardFeedManagedBean bean = new DashboardFeedManagedBean();
        bean.getFeedUpdate().setBody("Lunch?");
        bean.postUpdate();
        int post = bean.getFeed().get(0).getId();
        bean.setSelectedFeedId(post);
        bean.displayCommentArea();
        assertEquals("Lunch?", bean.getFeedForComment().getBody());
        bean.setComment("Yes");
        bean.postComment();

        assertFalse(bean.isShowCommentArea());
        assertEquals("Yes", bean.getFeed().get(1).getBody());
        assertTrue(bean.getFeed().get(1).isComment());
        assertEquals(post, bean.getFeed().get(1).getParentFeed().getId());
    }

    @Test
    public void fullFeedShowsAndPostsToTheFeedItWasOpenedFrom() throws Exception {
        UserDAO alice = user("alice", false);
        signIn(alice);
        session.put("selectedRepo", "proj");
        session.put("selectedRepoId", 4343);
        session.put("selectedTeam", "Everyone");
        session.put("selectedTeamId", TeamService.getTeam("Everyone").getId());
        RepoFeedManagedBean repoFeed = new RepoFeedManagedBean();
        assertEquals("/views/platform/dashboard/viewFullFeed?faces-redirect=true", repoFeed.viewFullFeed());
        assertEquals("repo", session.get("fullFeedOrigin"));
        FullFeedManagedBean full = new FullFeedManagedBean();
        full.getFeedUpdate().setBody("From the full repository feed");
        full.postUpdate();

        assertEquals(set("REPO__4343", "BYUSER__" + alice.getId()), tagsOf(full.getFeed().get(0)));
        new TeamFeedManagedBean().viewFullFeed();
        assertFalse(bodies(new FullFeedManagedBean().getFeed()).contains("From the full repository feed"));
        new DashboardFeedManagedBean().viewFullFeed();
        assertTrue(bodies(new FullFeedManagedBean().getFeed()).contains("From the full repository feed"));
        new AdminFeedManagedBean().viewFullFeed();
        assertFalse(bodies(new FullFeedManagedBean().getFeed()).contains("From the full repository feed"));
    }

    @Test
    public void onlyThePosterOrAnAdministratorIsOfferedUnpinAndDeleteAndBothWork() throws Exception {
        UserDAO alice = user("alice", false);
        UserDAO bob = user("bob", false);
        UserDAO admin = user("admin", true);
        FeedService.createMOTDFeedEntry(alice, "Pinned by Alice", new ArrayList<String>(Arrays.asList("MOTD")),
                NavigationTab.DASHBOARD);
        signIn(bob);
        FeedDAO post = (FeedDAO) new DashboardFeedManagedBean().getFeed().get(0);
        assertEquals("Pinned by Alice", post.getBody());
        FullPostManagedBean page = new FullPostManagedBean();
        assertFalse(post.isDeletable() || page.isSystemAdmin());

        signIn(admin);
        page.setSelectedFeed(post);
        assertEquals("/views/platform/dashboard/viewFullPost?faces-redirect=true", page.viewFullPost());
        page = new FullPostManagedBean();
        assertTrue(page.isSystemAdmin());
        assertEquals("/views/platform/dashboard/viewDashboard?faces-redirect=true", page.unPin());
        // the message posted for this page reaches the view shown after the redirect, once
        Lifecycle lifecycle = new LifecycleWrapper() {
            public Lifecycle getWrapped() {
                return null;
            }
        };
        MultiPageMessagesListener listener = new MultiPageMessagesListener();
        listener.afterPhase(new PhaseEvent(FacesContext.getCurrentInstance(), PhaseId.INVOKE_APPLICATION, lifecycle));
        TestFacesContext dashboard = new TestFacesContext(session).open();
        listener.beforePhase(new PhaseEvent(dashboard, PhaseId.RENDER_RESPONSE, lifecycle));
        assertEquals("The post was unpinned.\n", dashboard.messages());
        assertFalse(FeedService.getFeed(admin, post.getId()).isPinned());
        page.deletePost();
        assertFalse(bodies(new DashboardFeedManagedBean().getFeed()).contains("Pinned by Alice"));
    }

    /** Comments with a bean on a post deleted meanwhile: the comment stays in its form and an error shows. */
    private static void commentFails(int post, Consumer<Integer> select, Consumer<String> write, Runnable send,
            Supplier<String> form) {
        TestFacesContext page = (TestFacesContext) FacesContext.getCurrentInstance();
        page.messages.clear();
        select.accept(post);
        write.accept("Me too");
        send.run();
        assertEquals("Me too", form.get());
        assertEquals("Your comment could not be saved.\n", page.messages());
    }

    @Test
    public void commentOnAPostDeletedMeanwhileStaysInTheFormWithAnError() throws Exception {
        UserDAO alice = user("alice", false);
        signIn(alice);
        session.put("selectedUserId", alice.getId());
        session.put("selectedTeam", "Everyone");
        session.put("selectedTeamId", TeamService.getTeam("Everyone").getId());
        session.put("selectedRepoId", 4545);
        session.put("fullFeedOrigin", "dash");
        FeedDAO draft = new FeedDAO();
        draft.setBody("Lunch?");
        FeedDAO post = FeedService.createFeedEntry(alice, draft, false,
                new ArrayList<String>(Arrays.asList("BYUSER__" + alice.getId())), NavigationTab.DASHBOARD, "");
        session.put("feed", post);
        DashboardFeedManagedBean dash = new DashboardFeedManagedBean();
        dash.setSelectedFeedId(post.getId());
        dash.displayCommentArea();
        UserFeedManagedBean user = new UserFeedManagedBean();
        TeamFeedManagedBean team = new TeamFeedManagedBean();
        RepoFeedManagedBean repo = new RepoFeedManagedBean();
        FullFeedManagedBean full = new FullFeedManagedBean();
        FullPostManagedBean postPage = new FullPostManagedBean();
        FeedService.deletePost(alice, post.getId());

        commentFails(post.getId(), dash::setSelectedFeedId, dash::setComment, dash::postComment, dash::getComment);
        assertTrue(dash.isShowCommentArea());
        commentFails(post.getId(), user::setSelectedFeedId, user::setComment, user::postComment, user::getComment);
        commentFails(post.getId(), team::setSelectedFeedId, team::setComment, team::postComment, team::getComment);
        commentFails(post.getId(), repo::setSelectedFeedId, repo::setComment, repo::postComment, repo::getComment);
        commentFails(post.getId(), full::setSelectedFeedId, full::setComment, full::postComment, full::getComment);
        commentFails(post.getId(), postPage::setSelectedFeedId, postPage::setComment, postPage::postComment,
                postPage::getComment);
        assertEquals(Arrays.asList(post), postPage.getFeed());
    }
}
