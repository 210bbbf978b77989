package com.dalbetra.ubersvn.jsf.managedBeans;

import com.dalbetra.ubersvn.admin.exceptions.RepositoryException;
import com.dalbetra.ubersvn.admin.RepositoryService;
import com.dalbetra.ubersvn.admin.RepositoryBrowseUrls;
import com.dalbetra.ubersvn.common.ServiceException;
import com.dalbetra.ubersvn.dao.RepositoryDAO;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;
import javax.faces.context.FacesContext;
import javax.faces.event.ActionEvent;

import org.primefaces.component.datatable.DataTable;
import org.primefaces.context.RequestContext;
import org.primefaces.model.LazyDataModel;
import org.primefaces.model.SortOrder;

/**
 * Managed bean for Repository
 */
@ManagedBean(name = "repositoryManagedBean")
@ViewScoped
public class RepositoryManagedBean extends BasePage {
	private RepositoryDAO repo;
	private RepositoryDAO selectedRepoToDelete;
	private LazyDataModel<RepositoryDAO> lazyReposModel;
	private LazyDataModel<RepositoryDAO> lazyFavouriteReposModel;
	private String filterValue = "";
	private int tablePageSize = 15;

	private RepositoryDAO selectedRepo;

	private static final long serialVersionUID = 3308676962394469228L;

	public RepositoryManagedBean() {
		repo = new RepositoryDAO();
		setRepoFilterInSession();
		loadLazyRepoModel();
		loadLazyFavouriteRepoModel();
	}

	/**
	 * Creating the lazy model object for the repositories model.
	 */
	private void loadLazyRepoModel() {
		// Create a Lazy Data Model for the UI.
		lazyReposModel = new LazyDataModel<RepositoryDAO>() {
			private static final long serialVersionUID = -2348233297867753620L;

			@Override
			public List<RepositoryDAO> load(int first, int pageSize,
					String sortField, SortOrder sortOrder,
					Map<String, String> filters) {

				// Reset the table and its selection.
				resetRepoTableSelection();

				// Update total list count.
				setLazyRepoCount();

				// Add rows to list.
				List<RepositoryDAO> loadedRepos = new ArrayList<RepositoryDAO>();
				populateRepoData(loadedRepos, first, pageSize, sortField, sortOrder == SortOrder.ASCENDING);

				// return list.
				return loadedRepos;
			}
		};
		setLazyRepoCount();
	}

	/**
	 * Sets the lazy entity count back on the repositories model.
	 */
	private void setLazyRepoCount() {
		// Get total rows for pagination result.
		long totalRepositories;

		totalRepositories = RepositoryService.countRepositoriesForUser(
				getCurrentUser(), getRepoFilterInSession());

		if (totalRepositories != 0) {
			// Pass total record hits for paginator.
			RequestContext rc = RequestContext.getCurrentInstance();
			if (rc != null) {
				rc.addCallbackParam("totalRecords", totalRepositories);
			}

			// Set the row count.
			lazyReposModel.setRowCount((int) totalRepositories);
		} else {
			// No records found, set the page size to one.
			lazyReposModel.setPageSize(1);
		}
	}

	/**
	 * Resets the repository table and clears its selection.
	 */
	private void resetRepoTableSelection() {
		// Get a reference to the table.
		DataTable dataTable = (DataTable) FacesContext.getCurrentInstance()
				.getViewRoot()
				.findComponent("mainPortalForm:repoTableId");

		if (dataTable != null) {
			dataTable.reset();
			dataTable.setSelection(null);
		}
	}

	/**
	 * Populates Repository model.
	 *
	 * @param list
	 *            List of Repository DAO.
	 * @param first
	 *            Starting parameter.
	 * @param pageSize
	 *            The maximum elements to get.
	 * @param sortField
	 *            Sort name.
	 * @param sortOrder
	 *            the sort order.
	 */
	private void populateRepoData(List<RepositoryDAO> list, int first, int pageSize, String sortField, boolean sortOrder) {
		String repoFindFilter = getRepoFilterInSession();

		list.addAll(RepositoryService.listRepositoriesPage(getCurrentUser(),
				first, pageSize, sortField, sortOrder, repoFindFilter));
	}

	/**
	 * Creating the lazy model object for the favourite repositories model.
	 */
	private void loadLazyFavouriteRepoModel() {
		// Create a Lazy Data Model for the UI.
		lazyFavouriteReposModel = new LazyDataModel<RepositoryDAO>() {
			private static final long serialVersionUID = 2846859538052811174L;

			@Override
			public List<RepositoryDAO> load(int first, int pageSize,
					String sortField, SortOrder sortOrder,
					Map<String, String> filters) {

				// Reset the table and its selection.
				resetFavTableSelection();

				// Update total list count.
				setLazyFavouriteRepoCount();

				// Add rows to list.
				List<RepositoryDAO> loadedRepos = new ArrayList<RepositoryDAO>();
				populateFavouriteRepoData(loadedRepos, first, pageSize,
						sortField, sortOrder == SortOrder.ASCENDING);

				// return list.
				return loadedRepos;
			}
		};
		setLazyFavouriteRepoCount();
	}

	/**
	 * Sets the favourite lazy entity count back on the favourite repositories model.
	 */
	private void setLazyFavouriteRepoCount() {
		// Get total rows for pagination result.
		long totalRepositories;

		totalRepositories = RepositoryService.countFavouriteRepositories(
				getCurrentUser(), getRepoFilterInSession());

		if (totalRepositories != 0) {
			// Pass total record hits for paginator.
			RequestContext rc = RequestContext.getCurrentInstance();
			if (rc != null) {
				rc.addCallbackParam("totalRecords", totalRepositories);
			}

			// Set the row count.
			lazyFavouriteReposModel.setRowCount((int) totalRepositories);
		} else {
			// No records found, set the page size to one.
			lazyFavouriteReposModel.setPageSize(1);
		}
	}

	/**
	 * Resets the repository table and clears its selection.
	 */
	private void resetFavTableSelection() {
		// Get a reference to the table.
		DataTable dataTable = (DataTable) FacesContext.getCurrentInstance()
				.getViewRoot()
				.findComponent("mainPortalForm:repoTableId");

		if (dataTable != null) {
			dataTable.reset();
			dataTable.setSelection(null);
		}
	}

	/**
	 * Populates the favourite Repository model.
	 *
	 * @param list
	 *            List of Repository DAO.
	 * @param first
	 *            Starting parameter.
	 * @param pageSize
	 *            The maximum elements to get.
	 * @param sortField
	 *            Sort name.
	 * @param sortOrder
	 *            the sort order.
	 */
	private void populateFavouriteRepoData(List<RepositoryDAO> list, int first, int pageSize, String sortField, boolean sortOrder) {
		String repoFindFilter = getRepoFilterInSession();

		list.addAll(RepositoryService.listFavouriteRepositoriesPage(getCurrentUser(),
				first, pageSize, sortField, sortOrder, repoFindFilter));
	}

	public RepositoryDAO getRepo() {
		return repo;
	}

	public void setRepo(RepositoryDAO repo) {
		this.repo = repo;
	}

	public String getFilterValue() {
		return filterValue;
	}

	public void setFilterValue(String filterValue) {
		this.filterValue = filterValue;
	}

	public void updateFilter(ActionEvent ev) {
		// Save the filter value in the session
		setRepoFilterInSession();
	}

	public LazyDataModel<RepositoryDAO> getLazyReposModel() {
		return lazyReposModel;
	}

	/**
	 * Method called on view repository action.
	 *
	 * @return Navigation view to load.
	 */
	public String viewRepository() {
		String navigation = "";
		// Remember the selected repository.
		setSelectedRepoInSession(selectedRepo);
		navigation = "/views/platform/repository/repositoryProfile.jsf?faces-redirect=true";

		String repoParam = "&repoId=" + selectedRepo.getId();

		return navigation + repoParam;
	}

	public String browseRepository() {
		// Remember the selected repository.
		setSelectedRepoInSession(selectedRepo);

		return "/views/platform/repository/repositoryBrowser.jsf?faces-redirect=true";
	}

	/**
	 * Favourites the repository in the repositories page.
	 *
	 * @return Navigation view to load.
	 */
	public String favouriteRepository() {
		try {
			RepositoryService.favouriteRepository(getCurrentUser(),
					this.selectedRepo);
		} catch (RepositoryException e) {
			e.printStackTrace();
		} catch (ServiceException e) {
			e.printStackTrace();
		}

		return "/views/platform/repository/viewRepositories?faces-redirect=true";
	}

	/**
	 * Favourites the repository in the dashboard page.
	 *
	 * @return Navigation view to load.
	 */
	public String favouriteRepositoryFromDashboard() {
		try {
			RepositoryService.favouriteRepository(getCurrentUser(),
					this.selectedRepo);
		} catch (RepositoryException e) {
			e.printStackTrace();
		} catch (ServiceException e) {
			e.printStackTrace();
		}

		return "/views/platform/dashboard/viewDashboard?faces-redirect=true";
	}

	/**
	 * Unfavourites the repositories in the repositories page.
	 *
	 * @return Navigation view to load.
	 */
	public String unfavouriteRepository() {
		try {
			RepositoryService.unfavouriteRepository(getCurrentUser(),
					this.selectedRepo);
		} catch (RepositoryException e) {
			e.printStackTrace();
		} catch (ServiceException e) {
			e.printStackTrace();
		}

		return "/views/platform/repository/viewRepositories?faces-redirect=true";
	}

	/**
	 * Unfavourites the repositories in the dashboard page.
	 *
	 * @return Navigation view to load.
	 */
	public String unfavouriteRepositoryFromDashboard() {
		try {
			RepositoryService.unfavouriteRepository(getCurrentUser(),
					this.selectedRepo);
		} catch (RepositoryException e) {
			e.printStackTrace();
		} catch (ServiceException e) {
			e.printStackTrace();
		}

		return "/views/platform/dashboard/viewDashboard?faces-redirect=true";
	}

	/**
	 * Shows the paginator UI element based if there are enough pages to be
	 * displayed.
	 *
	 * @return true if the paginator is to be shown on the UI, false if not.
	 */
	public boolean isShowPaginator() {
		boolean showPaginator = false;
		if (lazyReposModel.getRowCount() > tablePageSize) {
			showPaginator = true;
		}
		return showPaginator;
	}

	/**
	 * Shows the paginator UI element based if there are enough pages to be
	 * displayed.
	 *
	 * @return true if the paginator is to be shown on the UI, false if not.
	 */
	public boolean isShowFavesPaginator() {
		boolean showPaginator = false;
		if (lazyFavouriteReposModel.getRowCount() > tablePageSize) {
			showPaginator = true;
		}
		return showPaginator;
	}

	/**
	 * Page size of tables being represented on UI.
	 *
	 * @return the table page size.
	 */
	public int getTablePageSize() {
		return tablePageSize;
	}

	public void setTablePageSize(int tablePageSize) {
		this.tablePageSize = tablePageSize;
	}

	public void setSelectedRepo(RepositoryDAO selectedRepo) {
		this.selectedRepo = selectedRepo;
	}

	public RepositoryDAO getSelectedRepo() {
		return selectedRepo;
	}

	public LazyDataModel<RepositoryDAO> getLazyFavouriteReposModel() {
		return lazyFavouriteReposModel;
	}

	/**
	 * Set the Repository filter in the session
	 */
	public void setRepoFilterInSession() {
		// Store the filter value in the session
		getSession().setAttribute("repoFilter", this.filterValue);
	}

	/**
	 * Fetch the Repository filter from the session
	 *
	 * @return the stored filter, or an empty string if none is set.
	 */
	public String getRepoFilterInSession() {
		String returnValue = "";

		// Get the filter value from the session
		Object sessionVal = getSession().getAttribute("repoFilter");
		if (sessionVal != null) {
			returnValue = (String) sessionVal;
		}
		return returnValue;
	}

	public String getRepositoryBrowseURL() {
		return RepositoryBrowseUrls.getBrowseUrl(repo);
	}

	public void setSelectedRepoToDelete(RepositoryDAO selectedRepoToDelete) {
		this.selectedRepoToDelete = selectedRepoToDelete;
	}

	public RepositoryDAO getSelectedRepoToDelete() {
		return selectedRepoToDelete;
	}
}
