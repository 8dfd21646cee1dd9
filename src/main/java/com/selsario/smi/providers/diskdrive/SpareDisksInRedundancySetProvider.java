/*
 * Publishes a membership association with the redundancy set as Collection and the disk extent as
 * Member. The spare test matches IsSpareProvider's, but with the roles swapped. The extent's Usage
 * must equal the ReservedForSparing ordinal, and the pool name parsed from the set's InstanceID
 * must equal, ignoring case, the pool name parsed from the extent's ElementName.
 */
package com.selsario.smi.providers.diskdrive;

import com.selsario.smi.providers.common.BaseAssociationProvider;
import com.selsario.smi.providers.common.GenericBaseProvider;
import com.selsario.smi.providers.common.SMIConst;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.UnsignedInteger16;

public class SpareDisksInRedundancySetProvider extends BaseAssociationProvider
{
	public static final String	CCN_NAME							= "SELSARIO_IsSpareProvider";
	public static final String	CCN_COLLECTION						= "SELSARIO_StorageRedundancySet";
	public static final String	CCN_MEMBER							= "SELSARIO_DiskExtent";

	public static final String	CPN_COLLECTION						= "Collection";
	public static final String	CPN_MEMBER							= "Member";

	public SpareDisksInRedundancySetProvider()
	{
		// In this order isInstanceAssociated reads the set's InstanceID from instAntecedent, and
		// the extent's Usage and ElementName from instDependent.
		super(CCN_COLLECTION, 
				CCN_MEMBER, 
				CPN_COLLECTION, 
				CPN_MEMBER, 
				StorageRedundancySetProvider.class, 
				DiskExtentProvider.class);
	}


	@Override
	protected String getClassName()
	{
		return CCN_NAME;
	}


	@Override
	protected boolean isInstanceAssociated(CIMObjectPath mOPTarget, CIMInstance instAntecedent,
			CIMInstance instDependent)
	{
		boolean	rc = false;
		
		try
		{
            // The Usage check runs first, so extents not reserved for sparing never reach the
            // pool-name parsing.
            UnsignedInteger16 propDependentUsage = (UnsignedInteger16)instDependent.getProperty( "Usage" ).getValue();
            if ( propDependentUsage.intValue( ) != SMIConst.StorageUsage.ReservedForSparing.ordinal() )
            	return false;

            String	propAntecedentInstanceId = (String)instAntecedent.getProperty( StorageRedundancySetProvider.CPN_INSTANCEID ).getValue();
            String	propAntecedentPoolName = StorageRedundancySetProvider.parsePoolNameFromInstanceID( propAntecedentInstanceId );
            
            String	propDependentElementName = "";
			propDependentElementName = (String)instDependent.getProperty( "ElementName" ).getValue();
			String  propDependentPoolName = DiskExtentProvider.parseElementsPoolName( propDependentElementName );
			
			// If the parsed set pool name is null, this throws. The catch then logs the error and
			// the pair counts as unrelated.
			rc = propAntecedentPoolName.equalsIgnoreCase(propDependentPoolName);
		}
		catch (Throwable th)
		{
			log(GenericBaseProvider.SMI_LOG_LEVEL.error, "isInstanceAssociated exception", th);
		}

		return rc;
	}
}
