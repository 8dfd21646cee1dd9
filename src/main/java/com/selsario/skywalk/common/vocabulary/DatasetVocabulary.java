/*
 * Display labels for dataset scopes: every project, share or LUN, or a single one.
 */
package com.selsario.skywalk.common.vocabulary;

public interface DatasetVocabulary {

	public static final String ALL_PROJECTS = "All Projects";
	public static final String ALL_SHARES = "All Shares";
	public static final String ALL_LUNS = "All LUNs";

	public static final String SPECIFIC_SHARE = "Specific Share";
	public static final String SPECIFIC_LUN = "Specific LUN";
	public static final String SPECIFIC_PROJECT = "Specific Project";
	/**
	 * This pool label has no Specific prefix.
	 */
	public static final String SPECIFIC_POOL = "Pool";
}
