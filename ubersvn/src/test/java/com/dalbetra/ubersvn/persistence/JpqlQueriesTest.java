package com.dalbetra.ubersvn.persistence;

import static org.junit.Assert.assertNotNull;

import java.sql.Timestamp;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;
import javax.persistence.Query;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The schema built from the persistence unit answers every JPQL query the data access classes run,
 * and a later start updates it in place.
 */
public class JpqlQueriesTest {

    private static final String VISIBLE_REPOS = "(r in (select ru from RepositoryEntity ru join ru.users ruu where ruu.id = :userId) or r in (select rt from RepositoryEntity rt join rt.teams rtt where rtt.id in (select tt.id from TeamEntity tt join tt.users ttu where ttu.id = :userId)))";
    private static final String TEAM_USERS = "join u.teams t where t.id in (select tt.id from TeamEntity tt join tt.users uu where uu.id = :userId)";

    @BeforeClass
    public static void startDatabase() {
        TestDatabase.start();
    }

    @Test
    public void everyQueryRunsAgainstTheSchema() {
        // RepositoryEntityDAO
        run("select r.name from RepositoryEntity r where r.name like :repoName", "repoName", "%a%");
        run("select r.name from RepositoryEntity r join r.delegatedAdminUsers u where u.id = :userId and r.name like :repoName", "userId", 1, "repoName", "%a%");
        run("select r from RepositoryEntity r where r.davLocation = :repoDavLoc", "repoDavLoc", "/svn/a");
        run("select r from RepositoryEntity r where r.locationOnDisk = :repoPath", "repoPath", "/tmp/a");
        run("select r from RepositoryEntity r where r.name = :repoName", "repoName", "a");
        run("select count(*) from RepositoryEntity");
        run("select count(*) from RepositoryEntity where name like :filter", "filter", "%a%");
        run("select count(distinct r) from RepositoryEntity r where " + VISIBLE_REPOS, "userId", 1);
        run("select count(distinct r) from RepositoryEntity r where " + VISIBLE_REPOS + " and r.name like :filter", "userId", 1, "filter", "%a%");
        run("select count(distinct r) from RepositoryEntity r join r.favouritedByUsers u where u.id = :userId", "userId", 1);
        run("select count(distinct r) from RepositoryEntity r join r.favouritedByUsers u where u.id = :userId and name like :filter", "userId", 1, "filter", "%a%");
        run("select r.name from RepositoryEntity r join r.delegatedAdminUsers u where u.id = :userId", "userId", 1);
        run("select r from RepositoryEntity r where r.name like :filter order by r.name ASC ", "filter", "%a%");
        run("select distinct r from RepositoryEntity r where " + VISIBLE_REPOS + " and r.name like :filter order by r.davLocation DESC ", "userId", 1, "filter", "%a%");
        run("select r from RepositoryEntity r join r.favouritedByUsers u where u.id = :userId and r.name like :filter order by r.name ASC ", "userId", 1, "filter", "%a%");
        run("select r from RepositoryEntity r order by r.dateLastModified DESC");
        run("select distinct r from RepositoryEntity r where " + VISIBLE_REPOS + " order by r.dateLastModified DESC", "userId", 1);
        run("select r from RepositorySizeHistoryEntity r where r.time < :ts", "ts", new Timestamp(0L));
        run("select r from RepositoryEntity r where r.locationOnDisk = :repoLocation", "repoLocation", "/tmp/a");

        // UserRepository
        run("select u from UserEntity u");
        run("select distinct u from UserEntity u " + TEAM_USERS, "userId", 1);
        run("select u from UserEntity u where u.userName = :userName", "userName", "a");
        run("select u from UserEntity u join u.permissions p where p.name = :permName", "permName", "SystemAdmin");
        run("select count(*) from UserEntity where userName like :filter", "filter", "%a%");
        run("select count(distinct u) from UserEntity u " + TEAM_USERS + " and u.userName like :filter", "userId", 1, "filter", "%a%");
        run("select count(*) from UserEntity");
        run("select count(distinct u) from UserEntity u " + TEAM_USERS, "userId", 1);
        run("select count(distinct u) from UserEntity u join u.permissions p where p.name = :permName", "permName", "Purchaser");
        run("select u from UserEntity u where u.userName like :filter order by u.userName DESC ", "filter", "%a%");
        run("select distinct u from UserEntity u " + TEAM_USERS + " and u.userName like :filter order by u.realName ASC ", "userId", 1, "filter", "%a%");
        run("select u.userName from UserEntity u where u.userName like :userName", "userName", "%a%");
        run("select u from UserEntity u where u.id  = :id", "id", 1);

        // TeamQueryFacade
        run("select t from TeamEntity t where t.name = :teamName", "teamName", "a");
        run("select t from TeamEntity t join t.users u where u.id = :userId and t.name like :filter order by t.name ASC", "userId", 1, "filter", "%a%");
        run("select t.name from TeamEntity t where t.name like :teamName", "teamName", "%a%");
        run("select count(*) from TeamEntity");
        run("select count(*) from TeamEntity t where t.name like :filter", "filter", "%a%");
        run("select count(distinct t) from TeamEntity t join t.users u where u.id = :userId and t.name like :filter", "userId", 1, "filter", "%a%");

        // EntityStore
        run("select f from FeedEntity f where f.id = :feedId", "feedId", 1);
        run("select distinct f from FeedEntity f join f.feedTags t where t.name in (:tagNames) and f.pinned = false order by f.dateCreated desc", "tagNames", Arrays.asList("ADMIN", "MOTD"));
    }

    @Test
    public void laterStartAcceptsTheExistingSchema() {
        Map<String, String> properties = new HashMap<String, String>();
        properties.put("javax.persistence.jdbc.url", System.getProperty(BaseDAO.DB_URL_PROPERTY));
        properties.put("hibernate.hbm2ddl.halt_on_error", "true");
        EntityManagerFactory factory = Persistence.createEntityManagerFactory(BaseDAO.PERSISTENCE_UNIT, properties);
        factory.close();
    }

    private static void run(String jpql, Object... parameters) {
        EntityManager em = BaseDAO.getInstance().getEntityManager();
        try {
            Query q = em.createQuery(jpql);
            for (int i = 0; i < parameters.length; i += 2) {
                q.setParameter((String) parameters[i], parameters[i + 1]);
            }
            assertNotNull(jpql, q.getResultList());
        } finally {
            em.close();
        }
    }
}
