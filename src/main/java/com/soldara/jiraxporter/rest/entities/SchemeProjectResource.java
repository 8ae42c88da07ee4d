/*
 * Wraps an array of Long project ids for JAXB. The constructor and the setter store a clone, so
 * later edits to the caller's array are not seen, while getProjects hands out the stored array
 * itself.
 */
package com.soldara.jiraxporter.rest.entities;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Holds a list of project ids.
 */
@XmlRootElement
public class SchemeProjectResource{
	
	@XmlElement
	private Long[] projects;
	
	
	public SchemeProjectResource(){
		
	}
	public SchemeProjectResource(final Long[] projects){

		this.projects = (projects!= null)?projects.clone():null;
	}

	public Long[] getProjects() {
		return projects;
	}
	public void setProjects(final Long[] projects) {
		this.projects = (projects!= null)?projects.clone():null;
	}
	

}
