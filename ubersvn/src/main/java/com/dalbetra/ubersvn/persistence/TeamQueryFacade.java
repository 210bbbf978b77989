package com.dalbetra.ubersvn.persistence;

import com.dalbetra.ubersvn.dao.UserDAO;
import com.dalbetra.ubersvn.entities.RepositoryEntity;
import com.dalbetra.ubersvn.entities.TeamEntity;
import com.dalbetra.ubersvn.persistence.exceptions.LocationException;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceException;
import javax.persistence.Query;

import org.apache.log4j.Logger;
import org.hibernate.Hibernate;

/**
 * Reads and writes teams. System administrators and global team administrators see every team,
 * other users the teams they are members of.
 */
public class TeamQueryFacade extends BaseDAO {

    private static final Logger logger = Logger.getLogger(TeamQueryFacade.class.getPackage().getName());
    private static TeamQueryFacade instance;

    // Sort fields are concatenated into the query, so only plain property paths are accepted
    private static final String SORT_FIELD_PATTERN = "[A-Za-z_][A-Za-z0-9_.]*";

    private static final String MEMBER_TEAMS = "select t from TeamEntity t join t.users u where u.id = :userId";

    public static TeamQueryFacade getInstance() {
        if (instance == null) {
            instance = new TeamQueryFacade();
        }
        return instance;
    }

    public void saveTeam(TeamEntity team) throws LocationException {
        logger.debug("Team.saveTeam");
        EntityManager em = getEntityManager();
        try {
            em.getTransaction().begin();
            em.persist(team);
            em.getTransaction().commit();
        } catch (PersistenceException e) {
            logger.error("ERROR: Team: " + team.getName() + " could not be created.");
            throw new LocationException(e.getMessage());
        } finally {
            em.close();
        }
    }

    public void updateTeamEntity(TeamEntity team) throws LocationException {
        logger.debug("Team.updateTeam");
        EntityManager em = getEntityManager();
        try {
            em.getTransaction().begin();
            em.merge(team);
            em.getTransaction().commit();
        } catch (PersistenceException e) {
            logger.error("ERROR: Team: " + team.getName() + " could not be updated.");
            throw new LocationException(e.getMessage());
        } finally {
            em.close();
        }
    }

    public void deleteTeamById(int teamId) throws LocationException {
        logger.debug("Team.deleteTeam");
        EntityManager em = getEntityManager();
        try {
            em.getTransaction().begin();
            TeamEntity team = em.find(TeamEntity.class, teamId);
            if (team != null) {
                // the repositories own the links to the team
                for (RepositoryEntity repo : team.getRepositories()) {
                    repo.getTeams().remove(team);
                }
                for (RepositoryEntity repo : team.getReadOnlyRepos()) {
                    repo.getReadOnlyTeams().remove(team);
                }
                for (RepositoryEntity repo : team.getReadWriteRepos()) {
                    repo.getReadWriteTeams().remove(team);
                }
                em.remove(team);
            }
            em.getTransaction().commit();
        } catch (PersistenceException e) {
            logger.error("ERROR: Team Id: " + teamId + " could not be deleted.");
            throw new LocationException(e.getMessage());
        } finally {
            em.close();
        }
    }

    /**
     * Gets the team with its users, delegated admins and repositories loaded.
     *
     * @throws LocationException if there is no team of that name
     */
    public TeamEntity findTeamByName(String teamName) throws LocationException {
        logger.debug("Team.getTeam(name)");
        EntityManager em = getEntityManager();
        try {
            Query q = em.createQuery("select t from TeamEntity t where t.name = :teamName");
            q.setParameter("teamName", teamName);
            q.setHint("org.hibernate.cacheable", true);
            TeamEntity team = (TeamEntity) q.getSingleResult();
            loadMembers(team);
            return team;
        } catch (PersistenceException e) {
            throw new LocationException(e.getMessage());
        } finally {
            em.close();
        }
    }

    /**
     * Gets the team with its users, delegated admins and repositories loaded, or null.
     */
    public TeamEntity findTeamById(int teamId) throws LocationException {
        logger.debug("Team.getTeam(id)");
        EntityManager em = getEntityManager();
        try {
            TeamEntity team = em.find(TeamEntity.class, teamId);
            if (team != null) {
                loadMembers(team);
            }
            return team;
        } catch (PersistenceException e) {
            throw new LocationException(e.getMessage());
        } finally {
            em.close();
        }
    }

    /**
     * Gets the team with its repositories and read-only and read-write repositories loaded.
     */
    public TeamEntity getTeamWithRepositories(String teamName) throws LocationException {
        logger.debug("Team.getTeamWithRepositories");
        EntityManager em = getEntityManager();
        try {
            Query q = em.createQuery("select t from TeamEntity t where t.name = :teamName");
            q.setParameter("teamName", teamName);
            q.setHint("org.hibernate.cacheable", true);
            TeamEntity team = (TeamEntity) q.getSingleResult();
            Hibernate.initialize(team.getRepositories());
            Hibernate.initialize(team.getReadOnlyRepos());
            Hibernate.initialize(team.getReadWriteRepos());
            return team;
        } catch (PersistenceException e) {
            throw new LocationException(e.getMessage());
        } finally {
            em.close();
        }
    }

    /**
     * Gets the teams the user is a member of, with their users loaded.
     */
    public List<TeamEntity> findTeamsOfUser(UserDAO user) throws LocationException {
        logger.debug("Team.findTeamsOfUser");
        EntityManager em = getEntityManager();
        try {
            Query q = em.createQuery(MEMBER_TEAMS);
            q.setParameter("userId", user.getId());
            q.setHint("org.hibernate.cacheable", true);
            List<TeamEntity> teams = new ArrayList<TeamEntity>(q.getResultList());
            for (TeamEntity team : teams) {
                Hibernate.initialize(team.getUsers());
            }
            return teams;
        } catch (PersistenceException e) {
            throw new LocationException(e.getMessage());
        } finally {
            em.close();
        }
    }

    /**
     * Gets the teams the user may see, with their users, delegated admins and repositories loaded.
     */
    public List<TeamEntity> findTeamsForUser(UserDAO user) {
        logger.debug("Team.findTeamsForUser");
        EntityManager em = getEntityManager();
        try {
            Query q;
            if (seesAllTeams(user)) {
                q = em.createQuery("select t from TeamEntity t");
            } else {
                q = em.createQuery(MEMBER_TEAMS);
                q.setParameter("userId", user.getId());
            }
            q.setHint("org.hibernate.cacheable", true);
            List<TeamEntity> teams = new ArrayList<TeamEntity>(q.getResultList());
            for (TeamEntity team : teams) {
                loadMembers(team);
            }
            return teams;
        } finally {
            em.close();
        }
    }

    public List<String> findTeamNames(String searchTerm, int maxResults) throws LocationException {
        logger.debug("Team.findTeamNames");
        EntityManager em = getEntityManager();
        try {
            Query q = em.createQuery("select t.name from TeamEntity t where t.name like :teamName");
            q.setParameter("teamName", "%" + searchTerm + "%");
            q.setHint("org.hibernate.cacheable", true);
            q.setMaxResults(maxResults);
            return new ArrayList<String>(q.getResultList());
        } catch (PersistenceException e) {
            throw new LocationException(e.getMessage());
        } finally {
            em.close();
        }
    }

    /**
     * @return the number of teams
     */
    public Long getNumberOfTeams() throws LocationException {
        logger.debug("Team.getNumberOfTeams");
        EntityManager em = getEntityManager();
        try {
            Query q = em.createQuery("select count(*) from TeamEntity");
            q.setHint("org.hibernate.cacheable", true);
            return (Long) q.getSingleResult();
        } catch (PersistenceException e) {
            throw new LocationException(e.getMessage());
        } finally {
            em.close();
        }
    }

    /**
     * Counts the teams the user may see whose name contains the filter (if any).
     */
    public long countTeams(UserDAO user, String filter) {
        logger.debug("Team.countTeams");
        EntityManager em = getEntityManager();
        try {
            StringBuilder query = new StringBuilder();
            boolean all = seesAllTeams(user);
            if (all) {
                query.append("select count(*) from TeamEntity t");
            } else {
                query.append("select count(distinct t) from TeamEntity t join t.users u where u.id = :userId");
            }
            boolean filtered = filter != null && !"".equals(filter);
            if (filtered) {
                query.append(all ? " where" : " and").append(" t.name like :filter");
            }
            Query q = em.createQuery(query.toString());
            if (!all) {
                q.setParameter("userId", user.getId());
            }
            if (filtered) {
                q.setParameter("filter", "%" + filter + "%");
            }
            q.setHint("org.hibernate.cacheable", true);
            return (Long) q.getSingleResult();
        } finally {
            em.close();
        }
    }

    /**
     * Gets one page of the teams the user may see whose name contains the filter (if any), with
     * their users, delegated admins and repositories loaded.
     */
    public List<TeamEntity> listTeamsPage(UserDAO user, int firstResult, int pageSize, String sortField,
            boolean asc, String filter) {
        logger.debug("Team.listTeamsPage");
        EntityManager em = getEntityManager();
        try {
            StringBuilder query = new StringBuilder();
            boolean all = seesAllTeams(user);
            if (all) {
                query.append("select t from TeamEntity t");
            } else {
                query.append(MEMBER_TEAMS);
            }
            boolean filtered = filter != null && !"".equals(filter);
            if (filtered) {
                query.append(all ? " where" : " and").append(" t.name like :filter");
            }
            if (sortField != null && sortField.matches(SORT_FIELD_PATTERN)) {
                query.append(" order by t.").append(sortField).append(asc ? " ASC" : " DESC");
            }
            Query q = em.createQuery(query.toString());
            if (!all) {
                q.setParameter("userId", user.getId());
            }
            if (filtered) {
                q.setParameter("filter", "%" + filter + "%");
            }
            q.setHint("org.hibernate.cacheable", true);
            q.setFirstResult(firstResult);
            q.setMaxResults(pageSize);
            List<TeamEntity> teams = new ArrayList<TeamEntity>(q.getResultList());
            for (TeamEntity team : teams) {
                loadMembers(team);
            }
            return teams;
        } finally {
            em.close();
        }
    }

    private static boolean seesAllTeams(UserDAO user) {
        return user.isSystemAdmin() || user.isGlobalTeamAdmin();
    }

    private static void loadMembers(TeamEntity team) {
        Hibernate.initialize(team.getUsers());
        Hibernate.initialize(team.getDelegatedUsers());
        Hibernate.initialize(team.getRepositories());
    }
}
