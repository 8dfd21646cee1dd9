/*
 * Holds a category name and an untyped list of methods, reachable both as public fields and
 * through getters and setters, with toString printing both values.
 */
package com.selsario.skywalk.healthcheck.dto;

import java.util.List;

public class HCCategoryDetails {
	public String categoryName;
	public List methods; 
		
    public String getCategoryName() {
		return categoryName;
	}
	public void setCategoryName(String categoryName) {
		this.categoryName = categoryName;
	}
	public List getMethods() {
		return methods;
	}
	public void setMethods(List methods) {
		this.methods = methods;
	}
	
	@Override
	public String toString() {
		return "HCCategoryDetails [categoryName=" + categoryName + ", methods="
				+ methods + "]";
	}


}
