/*
 * Decides whether a logical disk instance and a local file system instance belong together by
 * comparing the pool name that each side's provider derives from that instance's identifying
 * property. The association framework gives it each candidate pair; it answers true or false and
 * never throws.
 */
package com.selsario.smi.providers.filestorage;

import com.selsario.smi.providers.common.BaseAssociationProvider;
import com.selsario.smi.providers.common.GenericBaseProvider;
import com.selsario.smi.providers.filesystem.LocalFSProvider;
import com.selsario.smi.providers.nas.LogicalDiskProvider;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;

/**
 * Associates each SELSARIO_LogicalDisk (Antecedent) with SELSARIO_LocalFS (Dependent). Pairs are
 * matched by the pool name taken from each side, not by their keys.
 */
public class LocalFSOnLogicalDiskProvider extends BaseAssociationProvider {

		
	/**
	 * The argument order maps the first class, role and provider to one side and the second ones
	 * to the other, so LogicalDisk fills the Antecedent end.
	 */
	public LocalFSOnLogicalDiskProvider() { super( "SELSARIO_LogicalDisk",
												   "SELSARIO_LocalFS",
												   "Antecedent",
												   "Dependent",
												   LogicalDiskProvider.class,
												   LocalFSProvider.class); }

	@Override protected String getClassName() { return "SELSARIO_LocalFSOnLogicalDisk"; }

	@Override
	protected boolean isInstanceAssociated(CIMObjectPath mOPTarget, CIMInstance instAntecedent, CIMInstance instDependent) {

		// Starts false so that the failure path reports no association.
		boolean matched = false;

		try{
			
			String propAntecedent = (String) instAntecedent.getProperty("DeviceID").getValue();	
			
			propAntecedent = LogicalDiskProvider.getPoolFromDeviceID(propAntecedent);
			
			String propDependent = (String) instDependent.getProperty("Name").getValue();
			
			propDependent = LocalFSProvider.getPoolFromName(propDependent);
			
			// The comparison ignores case, so "Pool1" and "pool1" match; a null pool name on the
			// left side throws here and ends in the catch.
			matched = propAntecedent.equalsIgnoreCase(propDependent);
		}
		catch (Throwable th){

			log(GenericBaseProvider.SMI_LOG_LEVEL.error, String.format("isInstanceAssociated exception, class:%s", getClassName()), th);
		}
		
		return matched;
	}	
}
