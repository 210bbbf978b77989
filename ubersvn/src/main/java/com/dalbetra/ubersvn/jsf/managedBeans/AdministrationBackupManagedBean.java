package com.dalbetra.ubersvn.jsf.managedBeans;

import com.dalbetra.ubersvn.admin.BackupService;
import com.dalbetra.ubersvn.admin.BackupPaths;
import com.dalbetra.ubersvn.common.FacesMessages;
import com.dalbetra.ubersvn.util.format.ByteSizeFormatter;
import com.dalbetra.ubersvn.dao.FileWrapperDAO;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;
import javax.faces.context.FacesContext;

import org.apache.commons.io.FileUtils;
import org.primefaces.component.datatable.DataTable;
import org.primefaces.context.RequestContext;
import org.primefaces.event.FileUploadEvent;
import org.primefaces.model.LazyDataModel;
import org.primefaces.model.SortOrder;
import org.primefaces.model.UploadedFile;

/**
 * The administration backup form.
 * 
 */
@ManagedBean(name = "administrationBackupManagedBean")
@ViewScoped
public class AdministrationBackupManagedBean extends BasePage {

	/**
	 * Serial version UID.
	 */
	private static final long serialVersionUID = -3156462179441360663L;

	/** Calendar used to generate the export file name. */
	Calendar calendar = Calendar.getInstance();
	/** Date format used for the export file names. */
	SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy-HHmm");
	/** Selected file to restore. */
	private FileWrapperDAO selectedBackup;
	/** Name of the file to export. */
	private String fileName = "ubersvn-" + dateFormat.format(calendar.getTime());
	/** Target path for the backup file. */
	private String backupFolder = BackupPaths.getBackupDirectory();
	/** Restore backup options. */
	private String restoreBackupOption = "previousVersion";
	/** The upload import path. */
	private String importUploadPath;
	/** Backups data model. */
	private LazyDataModel<FileWrapperDAO> lazyBackupsModel;

	/**
	 * Constructor.
	 */
	public AdministrationBackupManagedBean() {
		loadLazyBackupsModel();
	}

	/**
	 * Invokes the backup service in order to export a backup.
	 */
	public void exportBackup() {
		// Make sure the user specifies a backup folder.
		if (!backupFolder.equals("")) {
			// If it does, then export the backup.
			BackupService.createBackup(getCurrentUser(), fileName, backupFolder);
		} else {
			// Otherwise, inform the user it is required field.
			FacesMessages.addErrorMessage("backupPathRequired", null, false);
		}
	}

	/**
	 * Imports the backup from the upload path.
	 */
	public void importBackup() {
		// Make sure the user provides a restore path.
		if (importUploadPath == null || importUploadPath.equals("")) {
			// If he doesn't, then provide an error message.
			FacesMessages.addErrorMessage("restorePathRequired", null, false);
		} else {
			// Otherwise, perform the restore.
			BackupService.restoreBackup(importUploadPath, getCurrentUser());
		}
	}

	/**
	 * Imports the known backup.
	 */
	public void importKnownBackup() {
		// Perform the restore.
		BackupService.restoreBackup(selectedBackup.getPath(), getCurrentUser());
	}

	/**
	 * Handle the JSF file upload event.
	 * 
	 * @param event
	 *            the file uploading event.
	 */
	public void handleFileUpload(FileUploadEvent event) {

		// Filename not null? Check that we've selected a file.
		String filename = event.getFile().getFileName();
		if (filename != null && !filename.isEmpty()) {

			UploadedFile uploadedFile = event.getFile();

			File tempFile;
			try {
				tempFile = File.createTempFile("uber", "import");
				ByteSizeFormatter.copyToFile(uploadedFile.getInputstream(), tempFile);
				importUploadPath = tempFile.getAbsolutePath();
			} catch (IOException e) {
				e.printStackTrace();
			}

		}

	}

	/** GETTER AND SETTERS **/
	public void setLazyBackupsModel(LazyDataModel<FileWrapperDAO> lazyBackupsModel) {
		this.lazyBackupsModel = lazyBackupsModel;
	}

	public LazyDataModel<FileWrapperDAO> getLazyBackupsModel() {
		return lazyBackupsModel;
	}

	private void loadLazyBackupsModel() {
		this.lazyBackupsModel = new LazyDataModel<FileWrapperDAO>() {
			/** Serial number. */
			private static final long serialVersionUID = -8699433296406994251L;

			@Override
			public List<FileWrapperDAO> load(int first, int pageSize, String sortField,
					SortOrder sortOrder, Map<String, String> filters) {

				// Reset the backup table selection.
				resetRestoreTableSelection();
				// Create a lazy list.
				List<FileWrapperDAO> lazyBackupList = new ArrayList<FileWrapperDAO>();
				// Retrieve the backups.
				populateBackupData(lazyBackupList);
				// Count them all, and return those of the requested page.
				setRowCount(lazyBackupList.size());
				return new ArrayList<FileWrapperDAO>(lazyBackupList.subList(Math.min(first, lazyBackupList.size()),
						Math.min(first + pageSize, lazyBackupList.size())));
			}
		};

		// Set this lazy models count from the backup folder.
		setLazyBackupsCount();
	}

	/**
	 * Populate the backup data.
	 */
	private void populateBackupData(Collection<FileWrapperDAO> lazyBackupList) {
		lazyBackupList.addAll(BackupService.listBackups());
	}

	/**
	 * Reset the restore table and clear its selection.
	 */
	private void resetRestoreTableSelection() {

		// locate subcomponent
		FacesContext context = FacesContext.getCurrentInstance();

		// The restore table is located by its client id.
		DataTable restoreTable = (DataTable) context.getViewRoot().findComponent(
				"mainPortalForm:restoreTableId");

		// Update if necessary.
		if (restoreTable != null) {
			restoreTable.reset();
			restoreTable.setSelection(null);
		}
	}

	/**
	 * Set the lazy data table's row count from the number of files in the
	 * backup folder.
	 */
	private void setLazyBackupsCount() {
		// Grab the global backup directory, and see how many files we have
		// available.
		File folder = new FileWrapperDAO(BackupPaths.getBackupDirectory());
		// Check that the folder exists.
		if (!folder.isDirectory()) {
			folder.mkdirs();
		}

		// List all the files inside the backup folder.
		Collection<File> backups = FileUtils.listFiles(folder, null, true);

		// Grab the size of the results and pass them to the table component.
		long resultSize = backups.size();

		// Did we find any backups?
		if (resultSize != 0) {

			// Get the instance of the current primefaces request context.
			RequestContext context = RequestContext.getCurrentInstance();
			if (null != context) {
				context.addCallbackParam("totalRecords", resultSize);
			}

			// Set the amount of rows inside this model.
			lazyBackupsModel.setRowCount((int) resultSize);
		} else {
			// Set the page size to 1 so that the 'No records' message is
			// displayed.
			lazyBackupsModel.setPageSize(1);
		}
	}

	/** GETTER AND SETTER METHODS **/
	public String getImportUploadPath() {
		return importUploadPath;
	}

	public void setImportUploadPath(String importUploadPath) {
		this.importUploadPath = importUploadPath;
	}

	public void setSelectedBackup(FileWrapperDAO selectedBackup) {
		this.selectedBackup = selectedBackup;
	}

	public FileWrapperDAO getSelectedBackup() {
		return selectedBackup;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getFileName() {
		return fileName;
	}

	public void setBackupFolder(String backupFolder) {
		this.backupFolder = backupFolder;
	}

	public String getBackupFolder() {
		return backupFolder;
	}

	public void setRestoreBackupOption(String restoreBackupOption) {
		this.restoreBackupOption = restoreBackupOption;
	}

	public String getRestoreBackupOption() {
		return restoreBackupOption;
	}
}
