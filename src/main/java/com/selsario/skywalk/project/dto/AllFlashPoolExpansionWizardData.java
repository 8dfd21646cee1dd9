/*
 * Pool expansion wizard data preset to the ALL_FLASH pool type and typed on the plain data-disk
 * distribution.
 */
package com.selsario.skywalk.project.dto;

public class AllFlashPoolExpansionWizardData extends PoolExpansionWizardData<DataDisksDistribution> {

	public AllFlashPoolExpansionWizardData() {
		setPoolType("ALL_FLASH");
	}

}
