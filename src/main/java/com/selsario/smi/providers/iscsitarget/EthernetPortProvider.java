/*
 * Builds SELSARIO_EthernetPort CIM instances from the network service's physical links. initialize
 * fetches the network and cluster services from the Spring context. getInstrumentationData then
 * fills one EthernetPortData per link with the array-wide scoping system, the device name, the
 * link status and fixed port values. generateInstance turns each data object into a CIMInstance
 * through getKeys and getProperties, which share the same four key objects.
 */
package com.selsario.smi.providers.iscsitarget;

import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.common.spring.SpringApplicationContext;
import com.selsario.skywalk.ha.service.ClusterService;
import com.selsario.skywalk.network.dto.NetworkConfiguration;
import com.selsario.skywalk.network.dto.PhysicalLink;
import com.selsario.skywalk.network.service.NetworkService;
import com.selsario.smi.library.StorageArrayLibrary;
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

/**
 * Enumerates one SELSARIO_EthernetPort instance for each physical link that the network service
 * reports. It needs initialize to have run first so that both services are set.
 */
public class EthernetPortProvider extends BaseProvider<EthernetPortData>
{
    /**
     * Set by initialize from the "networkService" bean and read for the physical link list, so it
     * is null until initialize succeeds.
     */
    private NetworkService networkService;
    /**
     * Set by initialize from the "clusterService" bean and passed to StorageArrayLibrary to derive
     * the scoping system name.
     */
    private ClusterService clusterService;

	/**
	 * Every port gets this as its PortNumber, whatever the link.
	 */
	public static final int ISCSI_DISCOVERY_PORT = 3260;
	
	/*
	 * Generate the specific instance required
	 * 
	 * @param pOP
	 *                CIMObjectPath template
	 * @param ethernetPort
	 *                EthernetPortData Object
	 */
	@Override
	protected CIMInstance generateInstance(CIMObjectPath pOP, EthernetPortData ethernetPort) throws WBEMException
	{
		String classname = pOP.getObjectName();

		try
		{
			CIMProperty<?>[] keys = getKeys(ethernetPort);

			// The new path keeps the template's scheme, host, port and namespace, but uses this
			// provider's class name and the port's four keys.
			CIMObjectPath op = new CIMObjectPath(pOP.getScheme(), pOP.getHost(), pOP.getPort(), pOP.getNamespace(),
					mClassName, keys);

			// The same key objects go into both the path and the property list, so the two always
			// agree.
			CIMProperty<?>[] props = getProperties(ethernetPort, classname, keys);

			return new CIMInstance(op, props);
		}

		catch (Throwable th)
		{
			// Any failure while building the keys, path or properties surfaces as CIM_ERR_FAILED
			// carrying the cause's message.
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.getMessage());
		}
	}

	/**
	 * Get the data required to support the specific instance
	 * 
	 * @param pIter
	 *                Iterator
	 * @param pPropertyList
	 *                String[] of properties
	 * @throws WBEMException
	 */
	@Override
	protected void getInstrumentationData(CloseableAddableIterator<EthernetPortData> pIter, String[] pPropertyList)
			throws WBEMException
	{
		try
		{
		    List<PhysicalLink> phyList = networkService.getPhysicalLinkList();
		    // A null or empty list throws here, outside the per-link try. The outer catch then
		    // logs it and fails the whole enumeration instead of returning no ports.
		    if((phyList == null) || (phyList.size() <= 0)){
                throw new ZebiException("Physical Link list is empty. ");
		    }
		    for(PhysicalLink physicalLink: phyList){
	            // Only ZebiException is caught per link: that link is logged and skipped while the
	            // rest continue. Any other exception reaches the outer catch and ends the
	            // enumeration.
	            try
	            {

	                EthernetPortData ethernetPortData = new EthernetPortData(pPropertyList);
	                    
	                String scopingClass = StorageArrayLibrary.getScopingSystemClass(SMIConst.SystemScope.EntireArray);
	                ethernetPortData.setSystemCreationClassName(scopingClass);

	                String systemName = StorageArrayLibrary.getScopingSystemName(clusterService, SMIConst.SystemScope.EntireArray);
	                ethernetPortData.setSystemName(systemName);

	                ethernetPortData.setCreationClassName(getClassName());
	                ethernetPortData.setName(physicalLink.getDeviceName());
	                // The device name serves as both Name and DeviceID, so DeviceID is what tells
	                // ports of the same system apart.
	                ethernetPortData.setDeviceID(physicalLink.getDeviceName());
	                
	                // Set Operational Status.
	                int status = physicalLink.getLinkState().equalsIgnoreCase("up")? SMIConst.OperationalStatus.OK.ordinal() : SMIConst.OperationalStatus.Unknown.ordinal();
	                // The status is the OK ordinal when the link state equals "up" in any case,
	                // such as "UP", and the Unknown ordinal otherwise. A null state throws
	                // NullPointerException, which aborts the enumeration through the outer catch.
	                ethernetPortData.setOperationalStatus(new int[]{status});

	                // PermanentAddress is not read from the link; every port gets an empty string.
	                ethernetPortData.setPermanentAddress("");
	                // HealthState has its own value map, where 5 is OK and 0 is Unknown.
	                ethernetPortData.setHealthState(status == SMIConst.OperationalStatus.OK.ordinal() ? SMIConst.HealthState.OK.getValue() : SMIConst.HealthState.Unknown.getValue());
	                // LinkTechnology uses the enum's ordinal while its neighbours use getValue, so
	                // reordering SMIConst.LinkTechnology changes the reported number.
	                ethernetPortData.setLinkTechnology(SMIConst.LinkTechnology.Ethernet.ordinal());
	                ethernetPortData.setUsageRestriction(SMIConst.UsageRestriction.NotRestricted.getValue());
	                
	                ethernetPortData.setPortNumber(ISCSI_DISCOVERY_PORT);  // 3260 for iSCSI
	                ethernetPortData.setPortType(SMIConst.PortType.Other.getValue());
	                
	                // The object is added only after every setter succeeds, so a link that throws
	                // adds nothing.
	                pIter.add(ethernetPortData);
	            }
	            catch(ZebiException ex){
	                String msg = String.format("Unexpected error enumerating %s data. msg:%s", getClassName(), ex.getMessage());
	                log(GenericBaseProvider.SMI_LOG_LEVEL.error, msg, ex);
	            }
		    }
		}
		catch (Throwable th)
		{
			// Log the unexpected error
			log(GenericBaseProvider.SMI_LOG_LEVEL.error, "Unable to talk to instrumentation. ", th);
			// The error is rethrown as an other-failure exception tagged EnumerateInstances and
			// GetInstrumentationData. The finally block still runs before the method exits.
			throw GenericOperationErrors.getOtherFailureException(new CIMObjectPath(getClassName()), th,
					"EnumerateInstances", "GetInstrumentationData");
		}

		// Always mark the iterator as done
		finally
		{
			pIter.done();
		}
	}

	/**
	 * Builds the four keys in a fixed order: SystemName, CreationClassName,
	 * SystemCreationClassName, DeviceID. getProperties copies them by index 0 to 3, so any change
	 * to their order or count must be matched there.
	 */
	private CIMProperty<?>[] getKeys(EthernetPortData ethernetPortData)
	{
		CIMProperty<?>[] keys = { new CIMProperty<String>("SystemName", CIMDataType.STRING_T,
				ethernetPortData.getSystemName(), true),
				new CIMProperty<String>("CreationClassName", CIMDataType.STRING_T,
						ethernetPortData.getCreationClassName(), true),
				new CIMProperty<String>("SystemCreationClassName", CIMDataType.STRING_T,
						ethernetPortData.getSystemCreationClassName(), true),
				new CIMProperty<String>("DeviceID", CIMDataType.STRING_T, ethernetPortData.getDeviceID(), true) };

		return keys;
	}

	private CIMProperty<?>[] getProperties(EthernetPortData ethernetPortData, String pClassname, CIMProperty<?>[] keys)
	{
		// OperationalStatus is declared as Object with UINT16_ARRAY_T because its value is an
		// UnsignedInteger16 array. Any value that was never set is carried as null.
		CIMProperty<?>[] props = { keys[0], keys[1], keys[2], keys[3], 
				new CIMProperty<Object>("OperationalStatus", CIMDataType.UINT16_ARRAY_T,
						ethernetPortData.getOperationalStatus()),
				new CIMProperty<String>("PermanentAddress", CIMDataType.STRING_T, ethernetPortData.getPermanentAddress()),
				new CIMProperty<UnsignedInteger16>("HealthState", CIMDataType.UINT16_T,
						ethernetPortData.getHealthState()),
				new CIMProperty<String>("Name", CIMDataType.STRING_T, ethernetPortData.getName()),
				new CIMProperty<UnsignedInteger16>("LinkTechnology", CIMDataType.UINT16_T,
						ethernetPortData.getLinkTechnology()),
				new CIMProperty<UnsignedInteger16>("UsageRestriction", CIMDataType.UINT16_T,
						ethernetPortData.getUsageRestriction()),
				new CIMProperty<UnsignedInteger16>("PortNumber", CIMDataType.UINT16_T,
						ethernetPortData.getPortNumber()),
				new CIMProperty<UnsignedInteger16>("PortType", CIMDataType.UINT16_T,
						ethernetPortData.getPortType()),};

		return props;
	}

        /**
         * Runs the base initialize first, then looks up both services by bean name. A lookup
         * failure is logged and rethrown, tagged EnumerateInstances and initialize.
         */
        @Override
        public void initialize(
            ProviderHandle handle)
            throws WBEMException
        {
            super.initialize(handle);
            try
            {
                networkService = (NetworkService) SpringApplicationContext.getBean("networkService");
                clusterService = (ClusterService) SpringApplicationContext.getBean("clusterService");
            }
            catch (Throwable th)
            {
                // Log the unexpected error
                log(GenericBaseProvider.SMI_LOG_LEVEL.error, "Unable to talk to instrumentation. ", th);
                throw GenericOperationErrors.getOtherFailureException(new CIMObjectPath(getClassName()), th,
                    "EnumerateInstances", "initialize");
            }
        }    
        
	/*
	 * @see com.selsario.smi.providers.common.BaseProvider#getClassName()
	 */
	@Override
	protected String getClassName()
	{
		return "SELSARIO_EthernetPort";
	}
	
	static NetworkConfiguration net = null;
	static int updateCount = 0;
        
        /**
         * Returns true whatever the arguments. EthernetPortIPImplementationProvider returns this
         * value as its isInstanceAssociated result.
         */
        public boolean matchPortToIpmpGroup(String portName, String ipmpGroupName)
        {
		return true;
        }    
}
