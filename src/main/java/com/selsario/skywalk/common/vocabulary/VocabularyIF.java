/*
 * Two product name strings shared as constants.
 */
package com.selsario.skywalk.common.vocabulary;

public interface VocabularyIF {

	public static final String INTELLI_FLASH = "IntelliFlash";
	public static final String INTELLISHELL = "IntelliShell";

}
