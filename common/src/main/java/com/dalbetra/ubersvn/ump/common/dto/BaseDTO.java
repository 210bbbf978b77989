package com.dalbetra.ubersvn.ump.common.dto;

import java.util.Calendar;

/**
 * Generalized base data transfer object.
 */
public interface BaseDTO extends UmpDTO {

	public int getId();

	public void setId(int id);

	public Calendar getDateCreated();

	public void setDateCreated(Calendar dateCreated);

	public Calendar getDateLastModified();

	public void setDateLastModified(Calendar dateLastModified);
}
