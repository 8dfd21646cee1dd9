/*
 * Associates local file systems with logical files by name. The base class receives both class
 * names, the GroupComponent and PartComponent roles and both providers, and isInstanceAssociated
 * decides each candidate pair.
 */
package com.selsario.smi.providers.fileexportmanipulation;

import com.selsario.smi.providers.common.BaseAssociationProvider;
import com.selsario.smi.providers.common.GenericBaseProvider;
import com.selsario.smi.providers.filesystem.LocalFSProvider;
import com.selsario.smi.providers.filesystem.LogicalFileProvider;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;

public class LogicalFileOnLocalFSProvider 
       extends BaseAssociationProvider 
{
	public LogicalFileOnLocalFSProvider()
	{
		super(
				"SELSARIO_LocalFS",
				"SELSARIO_LogicalFile",
				"GroupComponent",
				"PartComponent",
				LocalFSProvider.class,
				LogicalFileProvider.class);
	}
	
	@Override
	protected String getClassName() {
		return "SELSARIO_LogicalFileOnLocalFS";
	}
	
	/**
	 * The antecedent's Name is converted with getZfsDataSetFromName and compared with the
	 * dependent's Name, ignoring case. If the converted value is "pool/a", a dependent named
	 * "POOL/A" matches. A missing or non-string Name throws, the error is logged, and the pair
	 * counts as not associated.
	 */
	@Override 
    protected boolean isInstanceAssociated(CIMObjectPath mOPTarget, CIMInstance instAntecedent, CIMInstance instDependent)
    {
		boolean matched = false;
		try
		{
			String propAntecedent = (String) instAntecedent.getProperty("Name").getValue();
			propAntecedent = LocalFSProvider.getZfsDataSetFromName(propAntecedent);
			String propDependent = (String) instDependent.getProperty("Name").getValue();
			matched = propDependent.equalsIgnoreCase(propAntecedent);
		}
		catch(Throwable t)
		{
    		log(GenericBaseProvider.SMI_LOG_LEVEL.error, String.format("isInstanceAssociated exception, class:%s", getClassName()), t);
		}
        return matched;
    }
}
