/*
 * Declares the SELSARIO_ProductArrayExpansionShelf association via BaseAssociationProvider, with
 * Parent and Child as roles and the providers that enumerate array products and shelf products.
 */
package com.selsario.smi.providers.physical;

import com.selsario.smi.providers.common.BaseAssociationProvider;

/**
 * Links SELSARIO_ArrayProduct, as Parent, to SELSARIO_ExpansionShelfProduct, as Child.
 */
public class ProductArrayExpansionShelfProvider extends BaseAssociationProvider {

	public ProductArrayExpansionShelfProvider() {
		super("SELSARIO_ArrayProduct", "SELSARIO_ExpansionShelfProduct", "Parent", "Child", ArrayProductProvider.class, ExpansionShelfProductProvider.class);
	}

	@Override
	protected String getClassName() {
		return "SELSARIO_ProductArrayExpansionShelf";
	}
}
