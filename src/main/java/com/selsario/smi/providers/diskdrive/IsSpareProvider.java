/*
 * Publishes a spare association between a disk extent and a storage redundancy set. The base class
 * gets the two end classes, their reference names and their providers. This subclass decides for
 * each candidate pair whether the two are linked, and adds the properties each link carries. A
 * pair matches only when the extent's Usage equals the ReservedForSparing ordinal and the pool
 * name parsed from its ElementName equals, ignoring case, the pool name parsed from the set's
 * InstanceID. Every link reports the same two uint16 values held in the fields.
 */
package com.selsario.smi.providers.diskdrive;

import com.selsario.smi.providers.common.BaseAssociationProvider;
import com.selsario.smi.providers.common.GenericBaseProvider;
import com.selsario.smi.providers.common.SMIConst;

import java.util.ArrayList;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.wbem.WBEMException;

public class IsSpareProvider extends BaseAssociationProvider
{
	public static final String	CCN_NAME					= "SELSARIO_IsSpare";
	public static final String	CCN_ANTECEDENT				= "SELSARIO_DiskExtent";
	public static final String	CCN_DEPENDENT				= "SELSARIO_StorageRedundancySet";

	public static final String	CPN_ANTECEDENT				= "Antecedent";
	public static final String	CPN_DEPENDENT				= "Dependent";
	public static final String	CPN_SPARESTATUS				= "SpareStatus";
	public static final String	CPN_FAILOVERSUPPORTED		= "FailoverSupported";

	/**
	 * Both values are enum ordinals, so reordering the SMIConst enums changes the numbers every
	 * association reports.
	 */
	UnsignedInteger16			mSpareStatus				= new UnsignedInteger16(SMIConst.SpareStatus.HotStandby.ordinal());
	UnsignedInteger16			mFailoverSupported			= new UnsignedInteger16(SMIConst.FailoverSupport.Automatic.ordinal());

	public IsSpareProvider()
	{
		super(CCN_ANTECEDENT, 
				CCN_DEPENDENT, 
				CPN_ANTECEDENT, 
				CPN_DEPENDENT, 
				DiskExtentProvider.class, 
				StorageRedundancySetProvider.class);
	}

	@Override
	protected String getClassName()
	{
		return CCN_NAME;
	}

	@Override
	public void
			getAdditionalAssociationProperties(ArrayList<CIMProperty<?>> properties) throws WBEMException
	{
		// Any failure while building the two properties is rethrown as CIM_ERR_FAILED, with the
		// original throwable attached as the cause.
		try
		{
			properties.add(new CIMProperty<UnsignedInteger16>(CPN_SPARESTATUS, 
					CIMDataType.UINT16_T, mSpareStatus));
			
			properties.add(new CIMProperty<UnsignedInteger16>(CPN_FAILOVERSUPPORTED, 
					CIMDataType.UINT16_T, mFailoverSupported));
		}
		catch (Throwable th)
		{
			throw new WBEMException(WBEMException.CIM_ERR_FAILED,
					"Failed to set spare failover properties", null, th);
		}
	}

	@Override
	protected boolean isInstanceAssociated(CIMObjectPath mOPTarget, CIMInstance instAntecedent,
			CIMInstance instDependent)
	{
		boolean	rc = false;
		try
		{
            // A missing Usage property or value throws here, and the catch below turns that into
            // "not associated".
            UnsignedInteger16 propAntecedentUsage = (UnsignedInteger16)instAntecedent.getProperty( "Usage" ).getValue();
            // Extents not reserved for sparing are rejected before any pool names are parsed.
            if ( propAntecedentUsage.intValue( ) != SMIConst.StorageUsage.ReservedForSparing.ordinal() )
            	return false;

			String	propAntecedentElementName = "";
			propAntecedentElementName = (String)instAntecedent.getProperty( "ElementName" ).getValue();
			String  propAntecedentPoolName = DiskExtentProvider.parseElementsPoolName( propAntecedentElementName );

            String	propDependentInstanceId = (String)instDependent.getProperty( StorageRedundancySetProvider.CPN_INSTANCEID ).getValue();
            String	propDependentPoolName = StorageRedundancySetProvider.parsePoolNameFromInstanceID( propDependentInstanceId );

            // If the extent's parsed pool name is null, this throws and the pair counts as
            // unrelated, not as a match.
            rc = propAntecedentPoolName.equalsIgnoreCase(propDependentPoolName);
		}
		catch (Throwable th)
		{
			// Errors are logged and the method returns false, so one malformed instance drops out
			// instead of failing the whole request.
			log(GenericBaseProvider.SMI_LOG_LEVEL.error, "isInstanceAssociated exception", th);
		}

		return rc;
    }
}
