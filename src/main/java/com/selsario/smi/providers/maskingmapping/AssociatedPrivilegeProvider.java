/*
 * Associates storage hardware IDs, in the Subject role, with SCSI protocol controllers, in the
 * Target role, as SELSARIO_AssociatedPrivilege. initialize must first fetch the STMF service from
 * the Spring context. isInstanceAssociated then decides each pair by checking whether the hardware
 * ID's initiator is a member of the host group named by the controller's DeviceID. For each
 * association, getAdditionalAssociationProperties adds a UseKey derived from the hardware ID's
 * InstanceID, a granted flag and the full activity list.
 */
package com.selsario.smi.providers.maskingmapping;

import com.selsario.skywalk.common.service.BaseStmfService;
import com.selsario.skywalk.common.spring.SpringApplicationContext;
import com.selsario.smi.library.ViewLibrary;
import com.selsario.smi.providers.common.BaseAssociationProvider;
import com.selsario.smi.providers.common.GenericBaseProvider;
import com.selsario.smi.providers.common.ProviderRegistry;
import com.selsario.smi.providers.common.SMIConst;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.wbem.WBEMException;
import javax.wbem.WBEMOperation;
import javax.wbem.WBEMOperationErrors;
import javax.wbem.provider.ProviderHandle;

public class AssociatedPrivilegeProvider extends BaseAssociationProvider {
	
	private BaseStmfService baseSTMFService;

	public AssociatedPrivilegeProvider() {
		super("SELSARIO_StorageHardwareID", 
        		"SELSARIO_SCSIProtocolController", 
        		"Subject", 
        		"Target",
        		com.selsario.smi.providers.maskingmapping.StorageHardwareIDProvider.class,
        		com.selsario.smi.providers.maskingmapping.SCSIProtocolControllerProvider.class);
	}

	@Override
	public void initialize(ProviderHandle handle)
			throws WBEMException {
		super.initialize(handle);
		try {
			baseSTMFService = (BaseStmfService) SpringApplicationContext.getBean("baseSTMFService");
		} catch (Throwable th) {		
			log(GenericBaseProvider.SMI_LOG_LEVEL.error, String.format("Unable to initialize instrumentation, class:%s", getClassName()), th);	
			throw WBEMOperationErrors.getOtherFailureException(
					new CIMObjectPath("SELSARIO_AssociatedPrivilege"), 
					th, 
					WBEMOperation.ENUMERATEINSTANCES, 
					"initialize");
		}
	}
	
	@Override
	protected boolean isInstanceAssociated(CIMObjectPath mOPTarget,
			CIMInstance instAntecedent, CIMInstance instDependent) {
		String initiatorGroupName = (String)instDependent.getPropertyValue("DeviceID");
		String initiatorID = (String)instAntecedent.getPropertyValue("StorageID");
		// A null result means the StorageID is not a recognised initiator, and the pair is logged
		// and reported as unassociated.
		Boolean initiatorIsIscsi = ViewLibrary.isIscsiNode(initiatorID);
	
		if(null == initiatorIsIscsi)
		{
			log(GenericBaseProvider.SMI_LOG_LEVEL.error, String.format("Passed in invalid initiatorPortID : %s", initiatorID), null);
			return false;
		}
		
		try {
			List<String> initiators = baseSTMFService.listHostGroupMember(initiatorGroupName);					
			
			if(!initiatorIsIscsi)
			{
				// Member names for non-iSCSI initiators carry a wwn. prefix, so the bare StorageID
				// is prefixed before comparing. For example, 2100abcd becomes wwn.2100abcd, which
				// matches a member WWN.2100ABCD because the comparison ignores case.
				initiatorID = String.format("wwn.%s", initiatorID);
			}
			
			// associated when the initiator is a member of the host group
			for(String initiator : initiators)
			{
				if(initiator.equalsIgnoreCase(initiatorID))
				{
					return true;
				}
			}
		} catch (Throwable t) {
			// An error while listing group members, including a null member list, makes the pair
			// unassociated instead of failing the whole request.
			log(GenericBaseProvider.SMI_LOG_LEVEL.error, String.format(
							"Error in association, class:%s", getClassName()), t);
			return false;
		}
		return false;
	}
	
	@Override
	public void getAdditionalAssociationProperties(ArrayList<CIMProperty<?>> properties) throws WBEMException {
		//we need the instance id of the initiator_member from the StorageHardwareID relationship.

		String initiatorID = null;

		// Stops at the first property named Subject, compared without regard to case; if there is
		// none, the list is left unchanged.
		for(int i = 0; i < properties.size() && null == initiatorID; ++i)
		{
			CIMProperty<?> prop = properties.get(i);
			if(prop.getName().equalsIgnoreCase("Subject"))
			{
				CIMObjectPath initiatorOP = (CIMObjectPath) prop.getValue();
				initiatorID = (String)initiatorOP.getKeyValue("InstanceID");
			}
		}

		if(null != initiatorID)
		{	
			// All three properties are added only when the Subject path carried an InstanceID key.
			// The activities are the same six values, in the same order, that
			// AuthorizedPrivilegeProvider assigns to every host group.
			properties.add(new CIMProperty<String>("UseKey", CIMDataType.STRING_T, encodeKey(initiatorID)));
			properties.add(new CIMProperty<Boolean>("PrivilegeGranted", CIMDataType.BOOLEAN_T, true));
			properties.add(new CIMProperty<UnsignedInteger16[]>("Activities",
					                                            CIMDataType.UINT16_ARRAY_T,
					                                            new UnsignedInteger16[] { new UnsignedInteger16(SMIConst.AuthorizedPrivilegeActivities.Create.getValue()),
																						  new UnsignedInteger16(SMIConst.AuthorizedPrivilegeActivities.Delete.getValue()),
																						  new UnsignedInteger16(SMIConst.AuthorizedPrivilegeActivities.Detect.getValue()),
																						  new UnsignedInteger16(SMIConst.AuthorizedPrivilegeActivities.Read.getValue()),
																						  new UnsignedInteger16(SMIConst.AuthorizedPrivilegeActivities.Write.getValue()),
																						  new UnsignedInteger16(SMIConst.AuthorizedPrivilegeActivities.Execute.getValue())
																						  }));
		}
	}
	
	@Override
	protected String getClassName() {
		return "SELSARIO_AssociatedPrivilege";
	}
	
	/**
	 * Swaps the StorageHardwareID suffix in the instance ID for this class's suffix and keeps the
	 * rest. With schema S, hardware ID suffix H and own suffix P, S:H_abc becomes S:P_abc. When
	 * the pattern is not found, the result is S:P with no tail. Because find is used, the pattern
	 * may match later in the string, not only at its start.
	 */
	private String encodeKey(String instanceID)
	{
		// reuse the suffix of the StorageHardwareID instance id in this class's key
		String patternString = String.format("%s:%s_(.+)", getClassSchema(),
				ProviderRegistry.getProvider(StorageHardwareIDProvider.class).getClassSuffix());
		Pattern r = Pattern.compile(patternString);

		Matcher m = r.matcher(instanceID);
		if (m.find( ) && m.groupCount() == 1) {
			return String.format("%s:%s_%s", getClassSchema(), getClassSuffix(), m.group(1));
		}
		else
		{
			return String.format("%s:%s", getClassSchema(), getClassSuffix());
		}
	}
}
