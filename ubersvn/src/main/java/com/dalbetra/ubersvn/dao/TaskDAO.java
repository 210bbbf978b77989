/*
 * Holds one task's type, user name, status, executed flag and two times stored as preformatted
 * strings, plus a per-instance date format that callers can use for those times.
 */
package com.dalbetra.ubersvn.dao;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;

public class TaskDAO implements Serializable {

	private static final long serialVersionUID = -2158354335891914756L;
	
	private String taskType;
	private String userName;
	private String status;
	private boolean executed = false;
	private String executionTime;
	private String executedTime;
	/**
	 * The pattern gives a four-digit year, abbreviated month name, two-digit day and 24-hour time.
	 * SimpleDateFormat is not thread-safe, so each instance holds its own. The class never applies
	 * this format itself.
	 */
	private DateFormat dateFormat = new SimpleDateFormat("yyyy MMM dd HH:mm:ss");
	
	public void setTaskType(String taskType) {
		this.taskType = taskType;
	}
	public String getTaskType() {
		return taskType;
	}
	
	public void setUserName(String userName) {
		this.userName = userName;
	}
	public String getUserName() {
		return userName;
	}
	
	public void setStatus(String status) {
		this.status = status;
	}
	public String getStatus() {
		return status;
	}
	
	public void setExecuted(boolean executed) {
		this.executed = executed;
	}
	public boolean isExecuted() {
		return executed;
	}
	
	public void setExecutionTime(String executionTime) {
		this.executionTime = executionTime;
	}
	public String getExecutionTime() {
		return executionTime;
	}
	
	public void setExecutedTime(String executedTime) {
		this.executedTime = executedTime;
	}
	public String getExecutedTime() {
		return executedTime;
	}
	
	public void setDateFormat(DateFormat dateFormat) {
		this.dateFormat = dateFormat;
	}
	public DateFormat getDateFormat() {
		return dateFormat;
	}
}
