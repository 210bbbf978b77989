package com.dalbetra.ubersvn.admin;

import com.dalbetra.ubersvn.admin.exceptions.RepositoryCreationException;
import com.dalbetra.ubersvn.admin.exceptions.RepositoryException;
import com.dalbetra.ubersvn.admin.exceptions.RepositoryInitException;
import com.dalbetra.ubersvn.common.ServiceException;
import com.dalbetra.ubersvn.dao.RepositoryDAO;
import com.dalbetra.ubersvn.dao.UserDAO;
import com.dalbetra.ubersvn.persistence.exceptions.JenkinsException;
import com.dalbetra.ubersvn.persistence.exceptions.LocationException;

/**
 * Creates the first repository at the first start of the server: a new repository with trunk, tags and
 * branches under the default repository name, which the team "Everyone" may read and write.
 */
public class DefaultRepositoryCreator {

    /**
     * Creates the default repository as the system user.
     *
     * @throws RepositoryInitException if the repository cannot be created or the team cannot be given access
     */
    public static void createDefault() throws RepositoryInitException {
        UserDAO systemUser = UserDAO.getSystemUser();
        RepositoryDAO repository = new RepositoryDAO();
        repository.setName(BackupPaths.getDefaultRepositoryName());
        repository.setDavLocation(BackupPaths.getDefaultRepositoryName());
        try {
            RepositoryService.createRepository(systemUser, "addingNew", repository, true, null, null);
            RepositoryService.addTeamToRepository(systemUser, repository, TeamService.getTeam("Everyone"));
        } catch (ServiceException | JenkinsException | RepositoryCreationException | RepositoryException
                | LocationException e) {
            throw new RepositoryInitException("Could not create the default repository: " + e.getMessage(), e);
        }
    }
}
