/*
 * Lists the regular files in the logs directory, newest first, and holds the text of the one
 * chosen for viewing. The constructor builds the LogFileDAO list through setLogFiles, which also
 * selects the newest file, and then loads that file's text. The view later sets selectedLog and
 * calls selectLogToView to reload the contents.
 */
package com.dalbetra.ubersvn.jsf.managedBeans;

import com.dalbetra.ubersvn.admin.BackupPaths;
import com.dalbetra.ubersvn.dao.LogFileDAO;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.comparator.LastModifiedFileComparator;
import org.apache.commons.io.filefilter.FileFileFilter;

/**
 * Contains properties used by the logs view
 * 
 */
@ManagedBean(name = "logsManagedBean")
@ViewScoped
public class LogsManagedBean extends BasePage
{
  private static final long serialVersionUID = -6315096059587246906L;
  private List<LogFileDAO> logFiles = new ArrayList<LogFileDAO>();
  private LogFileDAO selectedLog;
  private String selectedLogContents;

  /**
   * Set a particular logs contents
   */
  public void setSelectedLogContents(String contents)
  {
    selectedLogContents = contents;
  }

  public LogsManagedBean()
  {
    // Only regular files are listed. listFiles returns null when the directory is missing or
    // unreadable, so that case becomes an empty array and the placeholder text is shown.
    File[] files = new File(BackupPaths.getLogsDirectory()).listFiles((java.io.FileFilter) FileFileFilter.FILE);
    if (files == null)
    {
      files = new File[0];
    }
    // Newest modification time first, so files[0] in setLogFiles is the latest log.
    Arrays.sort(files, LastModifiedFileComparator.LASTMODIFIED_REVERSE);
    setLogFiles(files);
    reloadSelectedLogContents();
  }

  public void setSelectedLog(LogFileDAO log)
  {
    selectedLog = log;
  }

  public LogFileDAO getSelectedLog()
  {
    return selectedLog;
  }

  public void reloadSelectedLogContents()
  {
    if (selectedLog == null)
    {
      selectedLogContents = "There are no log files yet.";
      return;
    }
    try
    {
      // Reads the whole file into memory using the platform default charset.
      selectedLogContents = FileUtils.readFileToString(selectedLog.getLogFile());
    }
    catch (IOException e)
    {
      selectedLogContents = "This log is empty. \n Please choose another log file.";
      e.printStackTrace();
    }
  }

  public String getSelectedLogContents()
  {
    return selectedLogContents;
  }

  /**
   * Set the list of available log files and select the first one, if any
   */
  public void setLogFiles(File[] files)
  {
    // Appends to the existing list without clearing it first.
    for (File logFile : files)
    {
      logFiles.add(new LogFileDAO(logFile));
    }
    if (files.length > 0)
    {
      selectedLog = new LogFileDAO(files[0]);
    }
  }

  public List<LogFileDAO> getLogFiles()
  {
    return logFiles;
  }

  public String selectLogToView()
  {
    reloadSelectedLogContents();
    // A null outcome keeps JSF on the current view.
    return null;
  }

}
