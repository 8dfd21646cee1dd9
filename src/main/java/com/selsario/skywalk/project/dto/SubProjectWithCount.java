/*
 * Pairs one SubProject with an int count, both set by the two-argument constructor or by setters;
 * the no-argument constructor leaves subProject null and the count 0.
 */
package com.selsario.skywalk.project.dto;

import com.selsario.skywalk.common.dto.BaseDomain;

public class SubProjectWithCount extends BaseDomain{

	
	private static final long serialVersionUID = 1L;

	private SubProject subProject;
	
	private int noOfSubProject;
	
	public SubProjectWithCount(SubProject subProject,int noOfSubProject){
		this.noOfSubProject = noOfSubProject;
		this.subProject = subProject;
	}
	public SubProjectWithCount() {
	}
	public SubProject getSubProject() {
		return subProject;
	}
	public void setSubProject(SubProject subProject) {
		this.subProject = subProject;
	}
	public int getNoOfSubProject() {
		return noOfSubProject;
	}
	public void setNoOfSubProject(int noOfSubProject) {
		this.noOfSubProject = noOfSubProject;
	}
	
	
	
	
}
