package com.dalbetra.ubersvn.admin;

import com.dalbetra.ubersvn.dao.RepositoryDAO;
import com.dalbetra.ubersvn.entities.RepositoryEntity;
import com.dalbetra.ubersvn.persistence.RepositoryEntityDAO;
import com.dalbetra.ubersvn.persistence.exceptions.JenkinsException;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The address at which each repository can be browsed: Apache's mod_dav_svn location of the repository,
 * {@code http://<host>:<Apache port>/<davLocation>/}. The addresses are kept by dav location and are
 * recomputed when a repository is added, edited or deleted and when the server or Apache settings change.
 */
public class RepositoryBrowseUrls {

    private static final Map<String, String> urls = new ConcurrentHashMap<String, String>();

    /**
     * @param repo a repository
     * @return the address to browse it at
     */
    public static String getBrowseUrl(RepositoryDAO repo) {
        String url = urls.get(repo.getDavLocation());
        if (url == null) {
            url = buildUrl(repo.getDavLocation());
            urls.put(repo.getDavLocation(), url);
        }
        return url;
    }

    /**
     * Recomputes the address of a repository whose settings changed.
     */
    public static void updateUrls(RepositoryDAO repo) {
        urls.put(repo.getDavLocation(), buildUrl(repo.getDavLocation()));
    }

    /**
     * Drops the address of a deleted repository, then keeps only the repositories still stored.
     *
     * @throws JenkinsException if the repositories cannot be read
     */
    public static void removeUrls(RepositoryDAO repo) throws JenkinsException {
        urls.remove(repo.getDavLocation());
        updateBrowseUrls();
    }

    /**
     * Recomputes the addresses of all stored repositories (after the host or Apache port changed).
     *
     * @throws JenkinsException if the repositories cannot be read
     */
    public static void updateBrowseUrls() throws JenkinsException {
        Map<String, String> fresh = new ConcurrentHashMap<String, String>();
        for (RepositoryEntity entity : RepositoryEntityDAO.getInstance().getAllRepositoriesForRepoBrowser()) {
            fresh.put(entity.getDavLocation(), buildUrl(entity.getDavLocation()));
        }
        urls.keySet().retainAll(fresh.keySet());
        urls.putAll(fresh);
    }

    private static String buildUrl(String davLocation) {
        return "http://" + BackupPaths.getHostName() + ":" + BackupPaths.getApachePort() + "/" + davLocation + "/";
    }
}
