/*
 * Declares the SELSARIO_ExpansionShelfPhysicalComponent association through
 * BaseAssociationProvider, pairing shelf products with shelf packages and naming the providers
 * that enumerate each end.
 */
package com.selsario.smi.providers.physical;

import com.selsario.smi.providers.common.BaseAssociationProvider;

/**
 * Links SELSARIO_ExpansionShelfProduct, as GroupComponent, to SELSARIO_ExpansionShelfPackage, as
 * PartComponent.
 */
public class ExpansionShelfPhysicalComponentProvider extends BaseAssociationProvider {

	public ExpansionShelfPhysicalComponentProvider() {
		super("SELSARIO_ExpansionShelfProduct", "SELSARIO_ExpansionShelfPackage", "GroupComponent", "PartComponent", ExpansionShelfProductProvider.class, ExpansionShelfPackageProvider.class);
	}

	@Override
	protected String getClassName() {
		return "SELSARIO_ExpansionShelfPhysicalComponent";
	}
}
