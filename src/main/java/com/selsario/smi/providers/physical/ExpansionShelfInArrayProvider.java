/*
 * Declares the SELSARIO_ExpansionShelfInArray association by giving BaseAssociationProvider both
 * end classes, their role names and the providers that enumerate each end.
 */
package com.selsario.smi.providers.physical;

import com.selsario.smi.providers.common.BaseAssociationProvider;

/**
 * Links SELSARIO_ArrayPackage, as GroupComponent, to SELSARIO_ExpansionShelfPackage, as PartComponent.
 */
public class ExpansionShelfInArrayProvider extends BaseAssociationProvider {

	public ExpansionShelfInArrayProvider() {
		super("SELSARIO_ArrayPackage", "SELSARIO_ExpansionShelfPackage", "GroupComponent", "PartComponent", ArrayPackageProvider.class, ExpansionShelfPackageProvider.class);
	}

	@Override
	protected String getClassName() {
		return "SELSARIO_ExpansionShelfInArray";
	}
}
