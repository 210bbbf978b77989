package com.dalbetra.ubersvn.ump.common.dto;

import java.util.Map;

public interface TemplateDTO extends BaseDTO {

	public String getName();

	public void setName(String name);

	public String getContent();

	public void setContent(String content);

	public Map<String, String> getResources();
	
	public void setResources(Map<String, String> resources);
}
