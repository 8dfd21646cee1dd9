/*
 * Enumerates SELSARIO_AuthorizedPrivilege instances, one per usable host group reported by the
 * STMF service, which initialize must first obtain from the Spring context. getInstrumentationData
 * hands the listing to threadedExecTask as a Runnable. getAllPrivileges fills the shared iterator,
 * records any failure on it and always closes it. generateInstance turns each record into an
 * instance keyed by InstanceID, and constructIndicationInstances builds a key-only instance for
 * host group events using the same InstanceID format, so indications name the same objects as
 * enumeration.
 */
package com.selsario.smi.providers.maskingmapping;

import com.selsario.skywalk.common.service.BaseStmfService;
import com.selsario.skywalk.common.spring.SpringApplicationContext;
import com.selsario.skywalk.common.util.StringUtil;
import com.selsario.skywalk.notificationSystem.events.san.host_group.HostGroupEventData;
import com.selsario.skywalk.san.sanGroups.dto.HostGroup;
import com.selsario.smi.providers.common.BaseProvider;
import com.selsario.smi.providers.common.GenericBaseProvider;
import com.selsario.smi.providers.common.SMIConst;
import com.ws.wbem.CloseableAddableIterator;
import com.ws.wbem.GenericOperationErrors;

import java.util.List;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.wbem.WBEMException;
import javax.wbem.provider.ProviderHandle;

public class AuthorizedPrivilegeProvider extends BaseProvider<AuthorizedPrivilegeData>{
	
	private BaseStmfService baseSTMFService;
	
	@Override
	public void initialize(ProviderHandle handle)
			throws WBEMException {

		super.initialize(handle);
		try {
			
			baseSTMFService = (BaseStmfService) SpringApplicationContext.getBean("baseSTMFService");

		} catch (Throwable th) {		
			log(GenericBaseProvider.SMI_LOG_LEVEL.error, String.format("Unable to initialize instrumentation, class:%s", getClassName()), th);	
			throw GenericOperationErrors.getOtherFailureException(new CIMObjectPath(getClassName()), th, "EnumerateInstances", "initialize");	
		}
	}
	
	@Override
	protected CIMInstance generateInstance(CIMObjectPath pOP, AuthorizedPrivilegeData authorizedPrivilege) throws WBEMException {
				
		String classname = pOP.getObjectName();
		try {
			
			CIMProperty<?>[] keys = getKeys(authorizedPrivilege);
			
			CIMObjectPath op = new CIMObjectPath(
					pOP.getScheme(), pOP.getHost(), pOP.getPort(), pOP.getNamespace(), 
					mClassName, keys);
			
			CIMProperty<?>[] props = getProperties(authorizedPrivilege, classname, keys);
			
			return new CIMInstance(op, props);
		}
		catch (Throwable th) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.getMessage());
		}		
	}

	@Override
	protected void getInstrumentationData(
			final CloseableAddableIterator<AuthorizedPrivilegeData> pIter,
			final String[] pPropertyList) throws WBEMException {
		
	    Runnable r = new Runnable() {
	        @Override
	        public void run()
	        {
	        	// The iterator and property list are final so the Runnable can use them; results
	        	// and errors reach the caller only through pIter.
	        	getAllPrivileges(pIter, pPropertyList);
	}
	    };
	    threadedExecTask(r);
	}
	
	private void getAllPrivileges(final CloseableAddableIterator<AuthorizedPrivilegeData> pIter, 
							      final String[] pPropertyList)
	{
		try {
			// A null list, or a group whose intended protocol is null, throws into the catch
			// below, which ends the listing; records already added stay in the iterator.
			List<HostGroup> hostGroups = baseSTMFService.listHostGroup();
			for(HostGroup hostGroup : hostGroups)
			{
				//skip groups with an empty name or an unknown protocol.
				if(!StringUtil.isEmpty(hostGroup.getHostGroupName())
				   && !hostGroup.getIntendedProtocol().equals("Unknown"))
				{
					AuthorizedPrivilegeData authorizedPrivilege = new AuthorizedPrivilegeData(pPropertyList);
					String elementName = hostGroup.getHostGroupName();
					// The ID is the schema, a colon, the class suffix, an underscore and the group
					// name, so for schema S, suffix P and group hg1 it is S:P_hg1. Group names are
					// used as they are, so two groups with the same name give the same ID.
					String instanceID = String.format("%s:%s_%s", getClassSchema(), getClassSuffix(), elementName);
					
					authorizedPrivilege.setInstanceID(instanceID);
				    authorizedPrivilege.setElementName(elementName);			
			
					//every host group is granted all available privileges.
					authorizedPrivilege.setActivities(new int[] { 
								SMIConst.AuthorizedPrivilegeActivities.Create.getValue(),
								SMIConst.AuthorizedPrivilegeActivities.Delete.getValue(),
								SMIConst.AuthorizedPrivilegeActivities.Detect.getValue(),
								SMIConst.AuthorizedPrivilegeActivities.Read.getValue(),
								SMIConst.AuthorizedPrivilegeActivities.Write.getValue(),
								SMIConst.AuthorizedPrivilegeActivities.Execute.getValue(),
						});
					pIter.add(authorizedPrivilege);
				}
			}
		} catch (Throwable th) {
			log(GenericBaseProvider.SMI_LOG_LEVEL.error, "Unable to talk to instrumentation. ", th);	
			// Errors are stored on the iterator instead of thrown, so the consumer of pIter
			// receives them; done in finally closes the iterator on both paths.
			pIter.setException(GenericOperationErrors.getOtherFailureException(new CIMObjectPath(getClassName()), th, "EnumerateInstances", "GetInstrumentationData"));
		}
		finally {
			pIter.done();		
		}			
	}
	
    private CIMProperty<?>[] getKeys(AuthorizedPrivilegeData authorizedPrivilege) {	
       // InstanceID is the only key, so the object path and indication instances depend on nothing
       // else.
       CIMProperty<?>[] keys = {new CIMProperty<String>("InstanceID", CIMDataType.STRING_T, authorizedPrivilege.getInstanceID(), true)};
		return keys;
	}
	
    private CIMProperty<?>[] getProperties(AuthorizedPrivilegeData authorizedPrivilege,
                                           String pClassname, 
                                           CIMProperty<?>[] keys) {
    	// Reuses the key object so the instance's InstanceID equals the key in its path.
    	CIMProperty<?>[] props = {
    								keys[0], //instanceID key
    								new CIMProperty<String>("ElementName", CIMDataType.STRING_T, authorizedPrivilege.getElementName()),
    								new CIMProperty<Boolean>("PrivilegeGranted", CIMDataType.BOOLEAN_T, authorizedPrivilege.getPrivilegeGranted()),
    								new CIMProperty<UnsignedInteger16[]>("Activities", CIMDataType.UINT16_ARRAY_T, authorizedPrivilege.getActivities()),
                                   };
		return props;
	}
    
	@Override
	protected String getClassName() {
		return "SELSARIO_AuthorizedPrivilege";
	}

	@Override
	public CIMInstance[] constructIndicationInstances(CIMObjectPath objectPath,
			Object eventData) {
		if(eventData instanceof HostGroupEventData)
		{
			// A null property list is passed because only the InstanceID is set and used here.
			AuthorizedPrivilegeData authorizedPrivilege = new AuthorizedPrivilegeData(null);
			authorizedPrivilege.setInstanceID(String.format("%s:%s_%s", getClassSchema(), getClassSuffix(), ((HostGroupEventData)eventData).getHostGroupName()));
			
			CIMProperty<?>[] keys = getKeys(authorizedPrivilege);
			CIMObjectPath op = new CIMObjectPath(objectPath.getScheme(), 
												 objectPath.getHost(), 
												 objectPath.getPort(), 
												 objectPath.getNamespace(),
												 getClassName(), 
												 keys);
			
			
			// The key array doubles as the property list, so the indication instance carries
			// InstanceID alone; events of any other type fall through to the base class.
			return new CIMInstance[] {new CIMInstance(op, keys)};	
		}
		
		return super.constructIndicationInstances(objectPath, eventData);
	}
}
