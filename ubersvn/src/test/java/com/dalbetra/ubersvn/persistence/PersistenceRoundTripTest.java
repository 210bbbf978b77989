package com.dalbetra.ubersvn.persistence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dalbetra.ubersvn.constants.Constants.NavigationTab;
import com.dalbetra.ubersvn.dao.UserDAO;
import com.dalbetra.ubersvn.entities.FeedCommentEntity;
import com.dalbetra.ubersvn.entities.FeedEntity;
import com.dalbetra.ubersvn.entities.FeedTagEntity;
import com.dalbetra.ubersvn.entities.PermissionEntity;
import com.dalbetra.ubersvn.entities.RepositoryEntity;
import com.dalbetra.ubersvn.entities.TeamEntity;
import com.dalbetra.ubersvn.entities.UserEntity;
import com.dalbetra.ubersvn.persistence.exceptions.LocationException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.persistence.EntityManager;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Users with permissions, teams, repositories with user and team access, and feeds are stored and
 * read back through the data access classes.
 */
public class PersistenceRoundTripTest {

    @BeforeClass
    public static void startDatabase() {
        TestDatabase.start();
    }

    @Test
    public void userKeepsPermissions() throws Exception {
        PermissionEntity systemAdmin = persist(permission("SystemAdmin"));
        PermissionEntity purchaser = persist(permission("Purchaser"));
        UserEntity user = user("perm-admin");
        user.getPermissions().add(systemAdmin);
        user.getPermissions().add(purchaser);
        UserRepository.getInstance().createUser(user);

        UserEntity read = UserRepository.getInstance().getUserByName("perm-admin");
        Set<String> names = new HashSet<String>();
        for (PermissionEntity p : read.getPermissions()) {
            names.add(p.getName());
        }
        assertEquals(new HashSet<String>(Arrays.asList("SystemAdmin", "Purchaser")), names);
        assertNotNull(read.getDateCreated());
        assertTrue(UserRepository.getInstance().hasSystemAdmin());
        assertTrue(UserRepository.getInstance().getAllPurchasers().contains(read));
        assertTrue(new UserDAO(read).isSystemAdmin());
    }

    @Test
    public void teamKeepsMembersAndAdmins() throws Exception {
        UserEntity member = UserRepository.getInstance().createUser(user("team-member"));
        TeamEntity team = new TeamEntity();
        team.setName("team-devs");
        TeamQueryFacade.getInstance().saveTeam(team);

        team = TeamQueryFacade.getInstance().findTeamByName("team-devs");
        team.getUsers().add(member);
        team.getDelegatedUsers().add(member);
        TeamQueryFacade.getInstance().updateTeamEntity(team);

        TeamEntity read = TeamQueryFacade.getInstance().findTeamById(team.getId());
        assertTrue(read.getUsers().contains(member));
        assertTrue(read.getDelegatedUsers().contains(member));
        UserDAO memberView = new UserDAO(member);
        assertEquals(Collections.singletonList("team-devs"), names(TeamQueryFacade.getInstance().findTeamsOfUser(memberView)));
        assertEquals(1L, TeamQueryFacade.getInstance().countTeams(memberView, "devs"));
        assertEquals(0L, TeamQueryFacade.getInstance().countTeams(memberView, "other"));
        assertEquals(Collections.singletonList("team-devs"),
                names(TeamQueryFacade.getInstance().listTeamsPage(memberView, 0, 10, "name", true, null)));
        try {
            TeamQueryFacade.getInstance().findTeamByName("team-missing");
            fail("a missing team must be reported");
        } catch (LocationException expected) {
        }
    }

    @Test
    public void repositoryKeepsUserAndTeamAccess() throws Exception {
        UserEntity writer = UserRepository.getInstance().createUser(user("repo-writer"));
        UserEntity reader = UserRepository.getInstance().createUser(user("repo-reader"));
        TeamEntity team = new TeamEntity();
        team.setName("repo-readers");
        team.getUsers().add(reader);
        TeamQueryFacade.getInstance().saveTeam(team);
        RepositoryEntity repo = new RepositoryEntity();
        repo.setName("repo-one");
        repo.setDavLocation("/svn/repo-one");
        repo.setLocationOnDisk("/repositories/repo-one");
        RepositoryEntityDAO.getInstance().createRepository(repo);

        repo = RepositoryEntityDAO.getInstance().getRepoWithUserAssociations("repo-one");
        repo.getUsers().add(writer);
        repo.getReadWriteUsers().add(writer);
        repo.setTeams(new HashSet<TeamEntity>(Collections.singleton(team)));
        repo.setReadOnlyTeams(new HashSet<TeamEntity>(Collections.singleton(team)));
        RepositoryEntityDAO.getInstance().updateRepo(repo);

        RepositoryEntity read = RepositoryEntityDAO.getInstance().getRepoWithAllAssociations("repo-one");
        assertTrue(read.getReadWriteUsers().contains(writer));
        assertTrue(read.getReadOnlyTeams().contains(team));
        assertTrue(TeamQueryFacade.getInstance().getTeamWithRepositories("repo-readers").getReadOnlyRepos().contains(read));
        // the reader sees the repository through the team, the writer directly
        assertEquals(1L, RepositoryEntityDAO.getInstance().countAccessibleRepos(new UserDAO(reader), "one"));
        assertEquals(1, RepositoryEntityDAO.getInstance().getAccessibleRepos(new UserDAO(writer)).size());

        TeamQueryFacade.getInstance().deleteTeamById(team.getId());
        assertTrue(RepositoryEntityDAO.getInstance().getRepoWithAllAssociations("repo-one").getReadOnlyTeams().isEmpty());
        assertEquals(0L, RepositoryEntityDAO.getInstance().countAccessibleRepos(new UserDAO(reader), null));
    }

    @Test
    public void entitiesKeepTheirHashWhenSavedAndAcrossLetterCase() throws Exception {
        RepositoryEntity repo = repo("hash-repo");
        TeamEntity team = new TeamEntity();
        team.setName("hash-team");
        UserEntity user = user("hash-user");
        Set<Object> unsaved = new HashSet<Object>(Arrays.asList(repo, team, user));
        RepositoryEntityDAO.getInstance().createRepository(repo);
        TeamQueryFacade.getInstance().saveTeam(team);
        UserRepository.getInstance().createUser(user);
        assertTrue(unsaved.contains(repo));
        assertTrue(unsaved.contains(team));
        assertTrue(unsaved.contains(user));

        RepositoryEntity upperRepo = repo("HASH-REPO");
        TeamEntity upperTeam = new TeamEntity();
        upperTeam.setName("HASH-TEAM");
        assertTrue(unsaved.contains(upperRepo));
        assertTrue(unsaved.contains(upperTeam));
    }

    @Test
    public void teamAccessLinkedOnBothSidesIsStoredOnce() throws Exception {
        TeamEntity team = new TeamEntity();
        team.setName("both-sides");
        TeamQueryFacade.getInstance().saveTeam(team);
        RepositoryEntityDAO.getInstance().createRepository(repo("both-sides"));
        EntityManager em = BaseDAO.getInstance().getEntityManager();
        try {
            em.getTransaction().begin();
            TeamEntity t = em.find(TeamEntity.class, team.getId());
            RepositoryEntity r = (RepositoryEntity) em.createQuery("select r from RepositoryEntity r where r.name = 'both-sides'")
                    .getSingleResult();
            r.getTeams().add(t);
            r.getReadWriteTeams().add(t);
            t.getRepositories().add(r);
            t.getReadWriteRepos().add(r);
            em.getTransaction().commit();
        } finally {
            em.close();
        }
        RepositoryEntity read = RepositoryEntityDAO.getInstance().getRepoWithAllAssociations("both-sides");
        assertEquals(Collections.singleton(team), read.getReadWriteTeams());
        TeamQueryFacade.getInstance().deleteTeamById(team.getId());
        assertTrue(RepositoryEntityDAO.getInstance().getRepoWithAllAssociations("both-sides").getReadWriteTeams().isEmpty());
    }

    @Test
    public void feedsAreListedByTagWithTheirComments() throws Exception {
        FeedTagEntity tag = new FeedTagEntity();
        tag.setName("TEAM__feeds");
        persist(tag);
        FeedEntity pinned = feed("welcome", tag);
        pinned.setPinned(true);
        EntityStore.getInstance().saveFeed(pinned);
        FeedEntity post = EntityStore.getInstance().saveFeed(feed("hello", tag));
        EntityStore.getInstance().saveFeed(feed("untagged", null));

        FeedCommentEntity comment = new FeedCommentEntity();
        comment.setComment("first");
        comment.setFeed(EntityStore.getInstance().getFeed(post.getId()));
        EntityStore.getInstance().saveComment(comment);

        ArrayList<String> tags = new ArrayList<String>(Collections.singletonList("TEAM__feeds"));
        List<FeedEntity> feeds = EntityStore.getInstance().getFeeds(10, tags);
        assertEquals(1, feeds.size());
        assertEquals("hello", feeds.get(0).getBody());
        assertEquals("first", feeds.get(0).getComments().get(0).getComment());
        assertEquals("welcome", EntityStore.getInstance().getPinnedFeeds(tags).get(0).getBody());

        EntityStore.getInstance().deleteFeed(post.getId());
        assertTrue(EntityStore.getInstance().getFeeds(10, tags).isEmpty());
        assertFalse(EntityStore.getInstance().getPinnedFeeds(tags).isEmpty());
    }

    private static UserEntity user(String userName) {
        UserEntity user = new UserEntity();
        user.setUserName(userName);
        user.setPassword("secret");
        return user;
    }

    private static RepositoryEntity repo(String name) {
        RepositoryEntity repo = new RepositoryEntity();
        repo.setName(name);
        repo.setDavLocation("/svn/" + name);
        repo.setLocationOnDisk("/repositories/" + name);
        return repo;
    }

    private static PermissionEntity permission(String name) {
        PermissionEntity permission = new PermissionEntity();
        permission.setName(name);
        return permission;
    }

    private static FeedEntity feed(String body, FeedTagEntity tag) {
        FeedEntity feed = new FeedEntity();
        feed.setUserName("poster");
        feed.setBody(body);
        feed.setType(NavigationTab.TEAM);
        if (tag != null) {
            feed.getFeedTags().add(tag);
        }
        return feed;
    }

    private static <T> T persist(T entity) {
        EntityManager em = BaseDAO.getInstance().getEntityManager();
        try {
            em.getTransaction().begin();
            em.persist(entity);
            em.getTransaction().commit();
            return entity;
        } finally {
            em.close();
        }
    }

    private static List<String> names(List<TeamEntity> teams) {
        List<String> names = new ArrayList<String>();
        for (TeamEntity team : teams) {
            names.add(team.getName());
        }
        return names;
    }
}
