/*
 * Deletes the repositories chosen on the repository list, from the multi-selection in
 * reposToDelete, the single repoToDelete, or both, then redirects back to the list. The presence
 * of a DELETE_FROM_DISK request parameter decides whether repository data is also removed from
 * disk. The number of successful deletions decides the confirmation message and whether an Apache
 * restart is flagged.
 */
package com.dalbetra.ubersvn.jsf.managedBeans;

import com.dalbetra.ubersvn.admin.exceptions.RepositoryException;
import com.dalbetra.ubersvn.admin.RepositoryService;
import com.dalbetra.ubersvn.common.FacesMessages;
import com.dalbetra.ubersvn.common.ServiceException;
import com.dalbetra.ubersvn.dao.RepositoryDAO;

import java.util.Enumeration;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;
import javax.faces.context.FacesContext;
import javax.servlet.http.HttpServletRequest;

@ManagedBean(name = "deleteRepoManagedBean")
@ViewScoped
public class DeleteRepoManagedBean extends BasePage {

    private static final long serialVersionUID = -4650898211430404004L;

    //variables to hold the repos to delete
    private RepositoryDAO reposToDelete[];
    private RepositoryDAO repoToDelete;

    public DeleteRepoManagedBean() {
        populate(false);
    }

    private void populate(boolean update) {
    }

    /**
     * Only the name DELETE_FROM_DISK is checked; the parameter's value is ignored.
     */
    public String deleteRepos() {

        HttpServletRequest request = (HttpServletRequest) FacesContext.getCurrentInstance().getExternalContext().getRequest();
        Enumeration<String> e = request.getParameterNames();
        boolean deleteFromDisk = false;
        while (e.hasMoreElements()) {
            if ("DELETE_FROM_DISK".equals(e.nextElement())) {
                deleteFromDisk = true;
            }
        }

        int deleteCount = 0;
        String deletedName = "";

        // Deletion stops at the first exception, but deletions already done stay counted. For
        // example, if the second of three selected repositories fails, deleteCount is 1 and the
        // error is shown with a "deleted" message naming the first repository.
        try {
            if (reposToDelete != null && reposToDelete.length > 0) {
                deletedName = reposToDelete[0].getName();
                for (int i = 0; i < reposToDelete.length; i++) {
                    RepositoryService.deleteRepository(getCurrentUser(), reposToDelete[i], deleteFromDisk);
                    deleteCount++;
                }
            }
            if (repoToDelete != null) {
                // When both sources are set, the single repository's name replaces the first
                // selected name.
                deletedName = repoToDelete.getName();
                RepositoryService.deleteRepository(getCurrentUser(), repoToDelete, deleteFromDisk);
                deleteCount++;
            }
        } catch (RepositoryException dfe) {
            // A RepositoryException shows its own message, while a ServiceException shows the last
            // recorded name.
            FacesMessages.addErrorMessage("reposDeleteError", new Object[]{dfe.getMessage()}, true);
        } catch (ServiceException se) {
            se.printStackTrace();
            FacesMessages.addErrorMessage("reposDeleteError", new Object[]{deletedName}, true);
        } finally {
            // Runs after errors too. Zero deletions produce no confirmation and no restart flag.
            if (deleteCount == 1) {
                FacesMessages.addInfoMessage("reposNameDeleted", new Object[]{deletedName}, true);
                setApacheRestartRequired(true);
            } else if (deleteCount > 1) {
                FacesMessages.addInfoMessage("reposDeleted", new Object[]{deleteCount}, true);
                setApacheRestartRequired(true);
            }
        }
        return "/views/platform/repository/viewRepositories?faces-redirect=true";
    }

    //Getter / Setter methods
    public RepositoryDAO[] getReposToDelete() {
        return reposToDelete;
    }

    /**
     * Copies the array, so later changes to the caller's array do not affect what gets deleted.
     */
    public void setReposToDelete(RepositoryDAO reposToDelete[]) {
        if (reposToDelete != null) {
            this.reposToDelete = new RepositoryDAO[reposToDelete.length];
            System.arraycopy(reposToDelete, 0, this.reposToDelete, 0, reposToDelete.length);
        } else {
            this.reposToDelete = null;
        }
    }

    public void setRepoToDelete(RepositoryDAO repoToDelete) {
        this.repoToDelete = repoToDelete;
    }

    public RepositoryDAO getRepoToDelete() {
        return repoToDelete;
    }
}
