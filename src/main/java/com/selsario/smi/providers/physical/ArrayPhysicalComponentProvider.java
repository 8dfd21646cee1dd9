package com.selsario.smi.providers.physical;

import com.selsario.smi.providers.common.BaseAssociationProvider;

/**
 * Association SELSARIO_ArrayPhysicalComponent: the array product is the GroupComponent and the array
 * package the PartComponent. Each class name is paired by position with its role and provider.
 */
public class ArrayPhysicalComponentProvider extends BaseAssociationProvider {
	
	    /**
	     * Associates an "Array Product" instance to an "Array Package" instance.
	     */
		
	    public ArrayPhysicalComponentProvider() {
	        super(
	                "SELSARIO_ArrayProduct",
	                "SELSARIO_ArrayPackage",
	                "GroupComponent",
	                "PartComponent",
	                ArrayProductProvider.class,
	                ArrayPackageProvider.class);
	        
	        }
	    
	    
	    @Override
	    /**
	     * Associates an "Array Product" instance to an "Array Package" instance.
	     * 
	     * @return the class name, appropriate for the CIM provider in question, of type String: "SELSARIO_ArrayPhysicalComponent". 
	     *
	     */
	    
	    protected String getClassName() {
	        return "SELSARIO_ArrayPhysicalComponent";
	    }
	    
}
