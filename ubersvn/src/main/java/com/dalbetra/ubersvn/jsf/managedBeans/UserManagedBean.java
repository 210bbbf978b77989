/*
 * Backs the user administration pages: a lazily paged user table, creating users, importing users
 * from uploaded CSV or htpasswd files, bulk deletion and navigation to a selected user's profile
 * or preferences. The table filter travels through the session: filterValue is bound from the
 * page, updateFilter copies it to the "userFilter" attribute, and every row count and page query
 * reads it back from there. Because the constructor stores the current filterValue, which starts
 * as "", every new view starts unfiltered. The upload listeners set flags that uploadRedirect
 * reads later, and deletion needs setUsersToDelete to capture the "del" request values before
 * deleteUsers runs.
 */
package com.dalbetra.ubersvn.jsf.managedBeans;

import com.dalbetra.ubersvn.admin.UserImporter;
import com.dalbetra.ubersvn.admin.UserManager;
import com.dalbetra.ubersvn.admin.exception.ActiveAppException;
import com.dalbetra.ubersvn.admin.exception.ImportException;
import com.dalbetra.ubersvn.admin.exceptions.PasswordResetException;
import com.dalbetra.ubersvn.admin.exceptions.UserDeletePermissionException;
import com.dalbetra.ubersvn.common.FacesMessages;
import com.dalbetra.ubersvn.common.ServiceException;
import com.dalbetra.ubersvn.persistence.UserRepository;
import com.dalbetra.ubersvn.support.ImportInputStream;
import com.dalbetra.ubersvn.dao.ImportResultsDAO;
import com.dalbetra.ubersvn.dao.UserDAO;
import com.dalbetra.ubersvn.entities.UserEntity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;
import javax.faces.context.FacesContext;
import javax.faces.event.ActionEvent;
import javax.servlet.http.HttpServletRequest;

import org.primefaces.context.RequestContext;
import org.primefaces.event.FileUploadEvent;
import org.primefaces.model.LazyDataModel;
import org.primefaces.model.SortOrder;
import org.primefaces.model.UploadedFile;

@ManagedBean (name = "userManagedBean")
@ViewScoped
public class UserManagedBean extends BasePage {

	private UserDAO user = new UserDAO();
	// Set by the upload listeners so that uploadRedirect can tell whether any file was sent during
	// this view.
	private boolean csvFileSpecified = false;
	private boolean passwordFileSpecified = false;
	private boolean sendEmail = false;
	
	//Manage the users table:
	private UserDAO selectedUser;
	private String selectedUserName;
	private LazyDataModel<UserDAO> lazyUsersModel;
	private String filterValue="";
	
	// Page size the paginator is compared against; the table only shows a paginator when there are
	// more rows than this.
	private int tablePageSize = 15;


	// Usernames taken from the "del" request parameter, or null when the parameter was not sent.
	String[] usersToDelete = null;
	
	private static final long serialVersionUID = -9083621489274950045L;
	
	public UserManagedBean(){
		setUserFilterInSession();
		loadLazyUserModel();
	}
	
 	private void loadLazyUserModel() {
		   
		   // Each page load counts the rows again before fetching, so the total follows the
		   // current session filter. Only ASCENDING sorts ascending; DESCENDING and UNSORTED both
		   // pass false.
		   lazyUsersModel = new LazyDataModel<UserDAO>() {
	            
				private static final long serialVersionUID = 2362327397619347867L;

				public List<UserDAO> load(int first, int pageSize, String sortField, SortOrder sortOrder, Map<String,String> filters) {
		              
	            	setUsersRowCount();
	            	
	            	ArrayList<UserDAO> resultsList = new ArrayList<UserDAO>();
	            	
	            	populateUserData(resultsList,first,  pageSize,  sortField,  sortOrder == SortOrder.ASCENDING);
	                        
	                return resultsList;
	            }       
	        };
	        
	        // Called only after lazyUsersModel is assigned, because setUsersRowCount writes to the
	        // model.
	        setUsersRowCount();
	}
	 
	 /**
	  * Sets the rowcount on the main table to be used in the 
	  * lazy loading and passes it to the page as a callback
	  * parameter.
	 */
	private void setUsersRowCount() {
		// For a nonzero count the total is sent to the page as "totalRecords" only during a
		// PrimeFaces request and is cast to int. For zero, the page size is set to 1 and the row
		// count is left as it was.
		long rowCount = UserRepository.getInstance().getUserCount(getCurrentUser(), getUserFilterInSession());
		if (rowCount != 0){
			RequestContext context = RequestContext.getCurrentInstance();
			if (context != null){
				context.addCallbackParam("totalRecords", rowCount); 
			}
			lazyUsersModel.setRowCount((int)rowCount);
		} else {
			lazyUsersModel.setPageSize(1);
		}
	}
	
	private void populateUserData(List<UserDAO> resultsList, int first, int pageSize, String sortField,boolean sortOrder){
		
		// Queries one page from the offset first, with the same session filter used for the count,
		// and wraps each entity in a UserDAO.
		List<UserEntity> userEntitys = UserRepository.getInstance().getUsersPaged(getCurrentUser(), first, pageSize, sortField,  sortOrder, getUserFilterInSession());
		
    	for(UserEntity uEnt : userEntitys){
    		resultsList.add(new UserDAO(uEnt));
    	}
	}

	/**
	 * Creates a new user in the backing store 
	 * and redirects to the view users page
	 * 
	 * @return String navigation
	 */
	public String createUser(){
		
		try {
			// A PasswordResetException gets its own message with the exception text; other service
			// failures get a generic one. Either way the method redirects to the user list.
			UserManager.createUser(getCurrentUser(), user, sendEmail);
			FacesMessages.addInfoMessage("userCreated", new Object[] { user.getUserName() }, true);
		}catch (PasswordResetException p){
			FacesMessages.addErrorMessage("userNotCreated", new Object[] {user.getUserName(), p.getMessage() }, true);
		} catch (ServiceException e) {
			FacesMessages.addErrorMessage("userCreationFailed", new Object[] { user.getUserName() }, true);
		}
		
		return "/views/platform/users/viewUsers?faces-redirect=true";
	}
	
	// Same creation as createUser, but it returns to the add-user page so that another user can be
	// entered.
	public String createAndAddUser(){
		
		try {
			UserManager.createUser(getCurrentUser(), user,sendEmail );
			FacesMessages.addInfoMessage("userCreated", new Object[] { user.getUserName() }, true);
		}catch (PasswordResetException p){
			FacesMessages.addErrorMessage("userNotCreated", new Object[] {user.getUserName(), p.getMessage() }, true);
		} catch (ServiceException e) {
			FacesMessages.addErrorMessage("userCreationFailed", new Object[] { user.getUserName() }, true);
		}
		
		return "/views/platform/users/addUser.jsf?faces-redirect=true";
	}

	/* Getters and setters */
	
	public void setUser(UserDAO newUser){
		this.user = newUser;
	}

	public UserDAO getUser(){
		return user;
	}
	
	public void handleFileUpload(FileUploadEvent event) {  
		
		String filename = event.getFile().getFileName();
		
		if(filename != null && !filename.isEmpty()){

			// The match is case-sensitive and needs no dot, so "users.csv" is imported as CSV
			// while "users.CSV" or any other name goes to the htpasswd import.
			if(filename.endsWith("csv")){
				handleCSVFileUpload(event);
			} else {
				handlePasswordFileUpload(event); 
			}
		}
		
    } 

	private void handleCSVFileUpload(FileUploadEvent event){
		
		String filename = event.getFile().getFileName();
		
		if(filename != null && !filename.trim().equals("")){
			
			// The flag is set before reading, so a file that fails to import still counts as
			// specified for uploadRedirect.
			csvFileSpecified = true;
			
			UploadedFile file = event.getFile();
			
			BufferedReader br = null;
			
			try {
				ImportInputStream iis = new ImportInputStream(file.getInputstream());
				InputStreamReader inputStreamReader = new InputStreamReader(iis);
				br = new BufferedReader(inputStreamReader);
				
				// The byte order mark is skipped on the underlying stream before the importer
				// reads. The BufferedReader has not buffered anything yet, so the mark never
				// reaches the parser.
				iis.skipByteOrderMark();
					
				ImportResultsDAO  results = UserImporter.importUsersFromCsv(getCurrentUser(), br);
				// The first argument is passed as an empty string and the second is the count
				// imported; the detail message pairs the imported count with the total number of
				// results.
				FacesMessages.addInfoMessage("UsersImported", new Object[] {"" , results.getNoOfUsersImported()}, true);
				FacesMessages.addInfoMessage("UsersImportedDetail", new Object[] {  results.getNoOfUsersImported() , results.getTotalNumberResults()}, true);
				
				displayImportErrorMessages(results);
				
			} catch (IOException e) {
				// An I/O failure and an ImportException both give the same "CSVFileNull" message.
				FacesMessages.addErrorMessage("CSVFileNull", new Object[] { }, false);
			} catch (ImportException e) {
				FacesMessages.addErrorMessage("CSVFileNull", new Object[]{ }, false);
			} catch (ServiceException e) {
				e.printStackTrace();
				FacesMessages.addErrorMessage("UsersImportFailed", new Object[] { }, false);
			}
		} else {
			csvFileSpecified = false;
		}
	}
	
	// Mirrors the CSV path but parses htpasswd lines and reports failures as "PassFileNull".
	private void handlePasswordFileUpload(FileUploadEvent event){
		
		String filename = event.getFile().getFileName();
		if(filename != null && !filename.trim().equals("")){
			
			passwordFileSpecified = true;
			
			UploadedFile file = event.getFile();
			
			BufferedReader br = null;
			
			try {
				ImportInputStream iis = new ImportInputStream(file.getInputstream());
				InputStreamReader inputStreamReader = new InputStreamReader(iis);
				br = new BufferedReader(inputStreamReader);
				
				iis.skipByteOrderMark();
					
				ImportResultsDAO  results = UserImporter.importUsersFromHtpasswd(getCurrentUser(), br);
				FacesMessages.addInfoMessage("UsersImported",  new Object[] {  "" , results.getNoOfUsersImported()}, true);
				FacesMessages.addInfoMessage("UsersImportedDetail", new Object[] {  results.getNoOfUsersImported() , results.getTotalNumberResults()}, true);
				
				displayImportErrorMessages(results);
				
				
			} catch (IOException e) {
				FacesMessages.addErrorMessage("PassFileNull", new Object[]{}, false);
			} catch (ImportException e) {
				FacesMessages.addErrorMessage("PassFileNull", new Object[]{}, false);
			} catch (ServiceException e) {
				e.printStackTrace();
				FacesMessages.addErrorMessage("UsersImportFailed", new Object[] { }, false);
			}
			
		} else {
			passwordFileSpecified = false;
		}
	}

	/**
	 * Loops the errors and displays them for the user
	 * import page.
	 * 
	 * @param results 
	 */
	public void displayImportErrorMessages(ImportResultsDAO results){
		// Adds one "Generic" error message per import error string; a null result or an empty
		// error list adds nothing.
		if(results != null){
			ArrayList<String> errorList = results.getImportErrors();
			
			if(errorList != null && errorList.size() > 0){
				for(String error : errorList){
					FacesMessages.addErrorMessage("Generic", new Object[]{ error }, false);
				}
			}
		}
	}
	
	public String uploadRedirect(){
		/* Only issue message if neither file
		 * was uploaded. This alerts the user to an error.
		 */
		if(!csvFileSpecified && !passwordFileSpecified){
			FacesMessages.addErrorMessage("NoFileSpecifiedForUpload", new Object[] { }, false);
		}
		
		return "/views/platform/users/viewUsers?faces-redirect=true";
	}
	
	public void setUsersToDelete(){
		HttpServletRequest request= (HttpServletRequest) FacesContext
				.getCurrentInstance().getExternalContext().getRequest();
		
		// getParameterMap gives every value of "del", so several checked boxes produce several
		// usernames.
		usersToDelete = request.getParameterMap().get("del");

	}
	
	//ui delete 
	public String deleteUsers(){
		
		int delCount = 0;

		if (usersToDelete != null){
			try {
				// Permission and active-app failures are caught for each user, so the loop moves
				// on to the next name. A PasswordResetException or ServiceException ends the whole
				// loop. For example, with three names where the second lacks permission, delCount
				// is 2 and one warning is shown.
				for(int i = 0; i < usersToDelete.length; i++){
					try {
						UserManager.deleteUser(getCurrentUser(), usersToDelete[i]);
						delCount++;
					} catch (UserDeletePermissionException p){
						FacesMessages.addWarningMessage("usersDeletedPermissionFailure", new Object[] { usersToDelete[i], p.getMessage()}, true);
                    } catch (ActiveAppException aae){
                        FacesMessages.addWarningMessage("usersDeletedPermissionFailure", 
                                new Object[]{
                                        usersToDelete[i],
                                        "This user has an active uberApps app associated with them."
                                }, true);
                    }
				}
			}catch(PasswordResetException p){
				FacesMessages.addInfoMessage("usersDeleteError", new Object[] { p.getMessage()}, true);
			} catch (ServiceException e) {
				e.printStackTrace();
			}finally {
				// Runs even when the loop is cut short, so the count reported is the number
				// deleted before the failure.
				FacesMessages.addInfoMessage("usersDeleted", new Object[] { delCount}, true);
			}
		}
		
		return "/views/platform/users/viewUsers?faces-redirect=true";
	}
	
	public void setSelectedUser(UserDAO newUser) {
		this.selectedUser = newUser;
	}

	public UserDAO getSelectedUser() {
		return selectedUser;
	}

	public String viewUserProfile(){

		String queryString = "";
		if (selectedUser != null){
			setSelectedUserInSession(selectedUser);
			// A selected row wins over a typed name: user 42 gives
			// "...userProfile.jsf?faces-redirect=true&userId=42", and otherwise the query is
			// "userName=" followed by the name.
			queryString = "userId=" + selectedUser.getId();
		} else {
			setSelectedUserInSession(selectedUserName);
			queryString = "userName=" + selectedUserName;
		}
		return "/views/platform/users/userProfile.jsf?faces-redirect=true" + "&" + queryString;
	}

	public String viewUserPreferences(){
		if (selectedUser != null){
			setSelectedUserInSession(selectedUser);
		} else {
			setSelectedUserInSession(selectedUserName);
		}
		return "/views/platform/users/userPreferences.jsf?faces-redirect=true";
	}
	
	public LazyDataModel<UserDAO> getLazyUsersModel() {
		return lazyUsersModel;
	}
	
	public void setFilterValue(String filterValue) {
		this.filterValue = filterValue;
	}

	public String getFilterValue() {
		return filterValue;
	}
	
	public void updateFilter(ActionEvent actionEvent) {
		setUserFilterInSession();
	}
	

	public boolean isShowPaginator(){
		// With the default page size of 15, 15 rows hide the paginator and 16 show it.
		if(lazyUsersModel.getRowCount() > tablePageSize)
			return true;
		return false;
	}
	
	
	public int getTablePageSize() {
		return tablePageSize;
	}

	public void setTablePageSize(int newPageSize) {
		this.tablePageSize = newPageSize;
	}

	// Writes the bound filter value to the session, where every count and page query reads it.
	public void setUserFilterInSession(){
		getSession().setAttribute("userFilter", this.filterValue);
	}
	
	public String getUserFilterInSession(){
		Object filter = getSession().getAttribute("userFilter");
		if (filter != null){
			return (String) filter;
		} else {
			// An empty string means no filter when the session has no "userFilter" attribute.
			return "";
		}
	}
	

	public void setSelectedUserName(String selectedUserName) {
		this.selectedUserName = selectedUserName;
	}

	public String getSelectedUserName() {
		return selectedUserName;
	}

	public void setSendEmail(boolean sendEmail) {
		this.sendEmail = sendEmail;
	}

	public boolean isSendEmail() {
		return sendEmail;
	}
}
