package com.selsario.smi.providers.physical;

import com.selsario.smi.providers.common.BaseAssociationProvider;
import com.selsario.smi.providers.common.GenericBaseProvider;
import com.selsario.smi.providers.diskdrive.PhysicalDiskProvider;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;

/**
 * Association SELSARIO_DiskPhysicalComponent: the physical disk is passed first, with the
 * PartComponent role, and the disk product second, with the GroupComponent role.
 */
public class DiskPhysicalComponentProvider extends BaseAssociationProvider {
	
	public DiskPhysicalComponentProvider() {
		super("SELSARIO_PhysicalDisk", 
				"SELSARIO_DiskProduct",
				"PartComponent",
				"GroupComponent",
				PhysicalDiskProvider.class,
				DiskProductProvider.class);
	}

	
	@Override
    protected String getClassName() {
            return "SELSARIO_DiskPhysicalComponent";
    }  
	
	
	/**
	 * Matches a physical disk to a disk product by comparing the disk's Tag with the product's IdentifyingNumber.
	 */
	@Override
	protected  boolean isInstanceAssociated(final CIMObjectPath mOPTarget, final CIMInstance instAntecedent, final CIMInstance instDependent){
		boolean matched = false;
		String propAntecedent;
		String propDependent;
		
	
		try {
			propAntecedent = (String)instAntecedent.getProperty("Tag").getValue();
			propDependent = (String)instDependent.getProperty("IdentifyingNumber").getValue();
			// The comparison ignores case, so a disk Tag "ab12" matches a product
			// IdentifyingNumber "AB12".
			matched = propAntecedent.equalsIgnoreCase(propDependent);
			
		}
		catch(Throwable th) {
			log(GenericBaseProvider.SMI_LOG_LEVEL.error, String.format("isInstanceAssociated exception, class:%s",getClassName()), th);
		}
		
		return matched;
	}
}
