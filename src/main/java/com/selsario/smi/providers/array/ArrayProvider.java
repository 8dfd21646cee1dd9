/*
 * Serves a single SELSARIO_Array instance that describes the appliance, built from cluster service
 * data. initialize looks up the cluster service bean and registers this provider for internal
 * CIM_ComputerSystem events. getInstrumentationData needs that bean in order to fill one
 * ArrayData, which generateInstance turns into a CIMInstance through getKeys and getProperties.
 * getInstance enumerates instances and returns the one whose model path matches the target, and
 * pool or disk reconfigure events clear the shared disk cache.
 */
package com.selsario.smi.providers.array;

import com.selsario.skywalk.common.spring.SpringApplicationContext;
import com.selsario.skywalk.ha.service.ClusterService;
import com.selsario.skywalk.notificationSystem.actionHandlers.actionHandlersDto.SMISActionHandlerDto;
import com.selsario.smi.library.IndicationLibrary;
import com.selsario.smi.library.SmisDiskCache;
import com.selsario.smi.library.StorageArrayLibrary;
import com.selsario.smi.providers.common.BaseProvider;
import com.selsario.smi.providers.common.GenericBaseProvider;
import com.selsario.smi.providers.common.SMIConst;
import com.ws.wbem.CloseableAddableIterator;
import com.ws.wbem.GenericOperationErrors;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.wbem.CloseableIterator;
import javax.wbem.WBEMException;
import javax.wbem.provider.ProviderHandle;

public class ArrayProvider extends BaseProvider<ArrayData> {
	/**
	 * Assigned only in initialize and still null before that call.
	 */
	private  ClusterService clusterService;  
	@Override
	public void initialize(ProviderHandle handle) throws WBEMException {
		super.initialize(handle);
		// Any failure while looking up the bean or registering for events is logged and rethrown
		// as a WBEM other-failure error.
		try {
			clusterService = (ClusterService) SpringApplicationContext.getBean("clusterService");	
			IndicationLibrary.addInternalEventProvider("CIM_ComputerSystem", this);		
		} catch (Throwable th) {
			log(GenericBaseProvider.SMI_LOG_LEVEL.error, "Unable to talk to instrumentation. ", th);
			throw GenericOperationErrors.getOtherFailureException(
					new CIMObjectPath(getClassName()), th,
					"EnumerateInstances", "initialize");
		}
	}

	@Override
	protected CIMInstance generateInstance(CIMObjectPath pOP, ArrayData arrayData)
			throws WBEMException {
		String classname = pOP.getObjectName();
		try {
			// The same two key properties are used in the object path and as the first two
			// instance properties, so both carry identical Name and CreationClassName values.
			CIMProperty<?>[] keys = getKeys(arrayData);

			// The namespace is fixed to "Selsario" and the class is mClassName. Only scheme, host
			// and port come from pOP.
			CIMObjectPath op = new CIMObjectPath(pOP.getScheme(),
					pOP.getHost(), pOP.getPort(), "Selsario", mClassName,
					keys);

			CIMProperty<?>[] props = getProperties(arrayData, classname, keys);

			return new CIMInstance(op, props);
		} catch (Throwable th) {
			// Every failure is reported as CIM_ERR_FAILED, and only the cause's message is carried
			// over.
			throw new WBEMException(WBEMException.CIM_ERR_FAILED , th.getMessage());
		}
	}

	@Override
	protected String getClassName() {
		return "SELSARIO_Array";
	}

	@Override
	protected void getInstrumentationData( final CloseableAddableIterator<ArrayData> pIter, String[] pPropertyList) throws WBEMException {
		try {
			// These are assigned in the inner try, and its catch always throws, so all of them are
			// definitely set once that block completes.
			final String providerIp, localHostName, remoteHostName, name, clusterMode, haManagementKey, applianceRevision;
			try {

				providerIp = clusterService.getArrayManagementAddress();
				name = StorageArrayLibrary.getManagementName(clusterService);
				clusterMode = clusterService.haSupported() ? "HA" : "Single-node";
				localHostName = clusterService.getLocalHostName();
				remoteHostName = clusterService.getPeerHostName();
				haManagementKey = clusterService.getManagementKey();
				applianceRevision = clusterService.applianceRevision;

			} catch (Throwable th) {
				log(GenericBaseProvider.SMI_LOG_LEVEL.error, "Unable to talk to instrumentation. ", th);
				throw GenericOperationErrors.getOtherFailureException(
						new CIMObjectPath(getClassName()), th,
						"EnumerateInstances", "GetInstrumentationData");
			}

			final ArrayData arrayData = new ArrayData(pPropertyList);
			arrayData.setCreationClassName(getClassName());
			arrayData.setName(providerIp);
			arrayData.setElementName(name);
			// The five values must stay in the same order as the five "; "-separated labels on the
			// next line, because getProperties splits those labels into IdentifyingDescriptions.
			// Reordering one list without the other mislabels the values.
			arrayData.setOtherIdentifyingInfo(new String[] { clusterMode, localHostName, remoteHostName, haManagementKey, applianceRevision });
			arrayData.setIdentifyingDescription("HA status; Local host name; Peer host name; HA management key; Appliance revision");
			arrayData.setHealthState(SMIConst.HealthState.OK.getValue());
			// OperationalStatus and Dedicated send enum ordinal positions, while HealthState sends
			// getValue(), so reordering those enum constants changes the numbers sent.
			arrayData.setOperationalStatus(new int[] { SMIConst.OperationalStatus.OK.ordinal() });
			arrayData.setDedicated(new int[] { SMIConst.Dedicated.Storage.ordinal(), SMIConst.Dedicated.BlockServer.ordinal(),
					SMIConst.Dedicated.FileServer.ordinal() });
			arrayData.setNameFormat("IP");
			pIter.add(arrayData);

		} finally {
			// done() runs even when the cluster lookup throws, so the iterator is always marked
			// finished.
			pIter.done();
		}
	}

	private  CIMProperty<?> [] getKeys(ArrayData arrayData){

		CIMProperty<?>[] keys = new CIMProperty<?>[] { 
				new CIMProperty("Name", CIMDataType.STRING_T, arrayData.getName(), true),
				new CIMProperty("CreationClassName", CIMDataType.STRING_T, mClassName, true) };
		return keys;
	}

	private CIMProperty<?> [] getProperties(ArrayData arrayData, String pClassname, CIMProperty<?> []keys){

		// keys[0] and keys[1] are Name and CreationClassName, in the order getKeys builds them.
		CIMProperty<?>[] props = new CIMProperty<?>[]{                 
				keys[0],
				keys[1],
				new CIMProperty("ElementName", CIMDataType.STRING_T, arrayData.getElementName()),
				new CIMProperty("OtherIdentifyingInfo", CIMDataType.STRING_ARRAY_T, arrayData.getOtherIdentifyingInfo()),
				new CIMProperty("IdentifyingDescriptions", CIMDataType.STRING_ARRAY_T,
						arrayData.getIdentifyingDescription() == null ? null : arrayData.getIdentifyingDescription().split("; ")),
				new CIMProperty("OperationalStatus", CIMDataType.UINT16_ARRAY_T, arrayData.getOperationalStatus()),
				new CIMProperty("NameFormat", CIMDataType.STRING_T, arrayData.getNameFormat()),
				new CIMProperty("Dedicated", CIMDataType.UINT16_ARRAY_T, arrayData.getDedicated()),
				new CIMProperty("HealthState", CIMDataType.UINT16_T, arrayData.getHealthState())				
		};
		return props;
	}

	@Override
	public CIMInstance getInstance(CIMObjectPath target, String[] propertyList)
			throws WBEMException {
		CloseableIterator<CIMInstance> iterInstances = enumerateInstances(target, propertyList, null, null, false);
		// On a match the iterator is closed and the instance is returned filtered to propertyList.
		// If nothing matches, an instance-not-found error naming the target is thrown.
		while (iterInstances.hasNext()) {
			CIMInstance inst = iterInstances.next();
			if (target.equalsModelPath(inst.getObjectPath())) {
				iterInstances.close();
				return inst.filterProperties(propertyList);
			}
		}
		throw GenericOperationErrors.getInstanceNotFoundException(target, "GetInstance", target.getObjectName());
	}

	@Override
	public void handleProviderInternalEvent (SMISActionHandlerDto smisActionHandler){
		// Only pool and disk reconfigure events invalidate the disk cache; every other event type
		// is ignored.
		switch(smisActionHandler.getEventType()){
		case EVENT_POOL_RECONFIGURE:
		case EVENT_DISK_RECONFIGURE:
			SmisDiskCache.invalidateCache(getLogger());
			break;
		default:
			break;
		}		
	}
}
