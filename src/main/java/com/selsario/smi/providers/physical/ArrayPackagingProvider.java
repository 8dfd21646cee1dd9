package com.selsario.smi.providers.physical;

import com.selsario.smi.providers.array.ArrayProvider;
import com.selsario.smi.providers.common.BaseAssociationProvider;

/**
 * Association SELSARIO_ArrayPackaging: the array package is the Antecedent and the array the
 * Dependent. Each class name is paired by position with its role and provider.
 */
public class ArrayPackagingProvider extends BaseAssociationProvider {

	/**
	 * Constructor, which passes along appropriate information for this provider instance to handle.
	 */
	 public ArrayPackagingProvider() {
	        super(
	                "SELSARIO_ArrayPackage",
	                "SELSARIO_Array", 
	                "Antecedent",
	                "Dependent",
	                ArrayPackageProvider.class, 
	                ArrayProvider.class);
	    }
	 
	 
	 /**
	  * Returns the CIM class name supported by this provider.
	  */
	 @Override
	 protected String getClassName() {
	        return "SELSARIO_ArrayPackaging";
	    }
}
