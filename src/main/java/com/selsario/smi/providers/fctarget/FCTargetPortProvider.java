/*
 * Publishes the array's Fibre Channel target ports as CIM instances. initialize fetches the
 * network, HA and cluster services from the Spring context, and every later call depends on them.
 * getInstrumentationData reads the HBA port list and turns each port's strings into CIM codes,
 * speeds and addresses in one FCTargetPortData. generateInstance then turns that data into an
 * object path built from four key properties plus the full property array. getInstance enumerates
 * all instances and returns the first one whose model path matches.
 */
package com.selsario.smi.providers.fctarget;

import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.common.spring.SpringApplicationContext;
import com.selsario.skywalk.fc.dto.FcHbaPort;
import com.selsario.skywalk.ha.service.ClusterService;
import com.selsario.skywalk.ha.service.HAService;
import com.selsario.skywalk.network.dto.IPInterface;
import com.selsario.skywalk.network.service.NetworkService;
import com.selsario.smi.library.StorageArrayLibrary;
import com.selsario.smi.providers.common.BaseProvider;
import com.selsario.smi.providers.common.GenericBaseProvider;
import com.selsario.smi.providers.common.SMIConst;
import com.ws.wbem.CloseableAddableIterator;
import com.ws.wbem.GenericOperationErrors;

import java.math.BigInteger;
import java.util.List;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.cim.UnsignedInteger64;
import javax.wbem.CloseableIterator;
import javax.wbem.WBEMException;
import javax.wbem.provider.ProviderHandle;

/**
 * Enumerates the array's Fibre Channel target ports as SELSARIO_FCTargetPort instances. When HA is
 * supported, the peer controller's ports are included.
 */
public class FCTargetPortProvider extends BaseProvider<FCTargetPortData> {
    /**
     * These three services are null until initialize has run.
     */
    private HAService haService;
	private ClusterService clusterService;
    private NetworkService networkService;

    @Override
	protected CIMInstance generateInstance(CIMObjectPath pOP, FCTargetPortData fcTargetPort) throws WBEMException 
	{
        final String classname = pOP.getObjectName();

        try {
			// The key properties are built once and reused as the first four instance properties,
			// so the path and the instance always carry identical key values.
			CIMProperty<?>[] keys = getKeys(fcTargetPort);
			CIMObjectPath op = new CIMObjectPath(pOP.getScheme(), pOP.getHost(), pOP.getPort(), pOP.getNamespace(), mClassName, keys);
			CIMProperty<?>[] props = getProperties (fcTargetPort, classname, keys);
			
			return new CIMInstance(op, props);
		}  
        catch(Throwable th)
        {
            // Any failure, including runtime exceptions, is reported as CIM_ERR_FAILED with only
            // the message of the original error.
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.getMessage());
        }
	}

    @Override
    protected String getClassName() {
        return "SELSARIO_FCTargetPort";
    }


	@Override
    public void getInstrumentationData(CloseableAddableIterator<FCTargetPortData> pIter, String[] pPropertyList) throws WBEMException 
	{
		try 
		{
			// The first argument is true here and false in the peer-controller call below.
			List<FcHbaPort> hbaPortList = haService.getFcHbaPortList(true, true);
			
			if(haService.haSupported() == true)
			{
				try
				{
					// Peer ports are appended to the returned list, so that list must accept
					// additions. A ZebiException from the peer is only logged, and the local ports
					// are still reported.
					hbaPortList.addAll(haService.getFcHbaPortList(false, true));//Get peer controller FC ports
				}
				catch (ZebiException ex) 
				{
					log(com.selsario.smi.providers.common.GenericBaseProvider.SMI_LOG_LEVEL.warn, "Could not reach host '" + clusterService.getPeerHostName() + "' in Enumerate FCTargetPort", ex);
				}
			}
				
			for (FcHbaPort fcPort : hbaPortList) 
			{
			    // A ZebiException for one port is logged and only that port is skipped. Any other
			    // Throwable leaves this loop and ends the whole enumeration through the outer
			    // catch.
			    try 
			    {
			    	FCTargetPortData fcTargetPortData = new FCTargetPortData(pPropertyList);
			    	fcTargetPortData.setSystemCreationClassName(StorageArrayLibrary.getScopingSystemClass(SMIConst.SystemScope.EntireArray)); //Constant
			    	fcTargetPortData.setCreationClassName(getClassName()); //Constant
			    	fcTargetPortData.setSystemName(StorageArrayLibrary.getScopingSystemName(clusterService, SMIConst.SystemScope.EntireArray));
			    	fcTargetPortData.setDeviceID(fcPort.getTargetName());
			    	// A null WWN would throw NullPointerException here, which ends the enumeration
			    	// instead of skipping the port.
			    	fcTargetPortData.setPermanentAddress(fcPort.getPortWWN().toUpperCase());
			    	fcTargetPortData.setPortType(this.getIntegerPortType(fcPort.getType()));
			    	fcTargetPortData.setUsageRestriction(this.getIntegerUsageRestriction(fcPort.getPortMode()));
			    	UnsignedInteger64 speed = this.getCurrentSpeedBitsPerSec(fcPort.getCurrentSpeed());
			    	fcTargetPortData.setSpeed(speed);
			    	fcTargetPortData.setMaxSpeed(this.getMaxSpeedBitsPerSec(fcPort.getSupportedSpeeds()));
			    	// When there are no IP interfaces this is an empty array, and the port is still
			    	// reported.
			    	fcTargetPortData.setNetworkAddresses(getNetworkAddressesForFCTarget());
			    	fcTargetPortData.setHealthState(StorageArrayLibrary.getIntegerHealthState(fcPort.getState()));
			    	// Operational status is always a one-element array derived from the same port
			    	// state as HealthState.
			    	fcTargetPortData.setOperationalStatus(new int[]{StorageArrayLibrary.getIntegerOperationalState(fcPort.getState())});
			    	fcTargetPortData.setElementName(fcPort.getTargetName());
			    	// The enum ordinal is used as the CIM value, so reordering the LinkTechnology
			    	// constants changes what is published.
			    	fcTargetPortData.setLinkTechnology(SMIConst.LinkTechnology.FC.ordinal());
			    	fcTargetPortData.setName(fcPort.getTargetName());
			    	// Port number is always reported as 0.
			    	fcTargetPortData.setPortNumber(0);
		    	  
			        pIter.add(fcTargetPortData);
			    } 
			    catch (ZebiException ex) 
			    {
			        String msg = String.format("Unexpected error enumerating %s data. msg:%s", getClassName(), ex.getMessage());
			    	log(GenericBaseProvider.SMI_LOG_LEVEL.error, msg, ex);
			    }
			}	
		} 
		catch (Throwable th) {
            log(com.selsario.smi.providers.common.GenericBaseProvider.SMI_LOG_LEVEL.error, "Unable to talk to instrumentation. ", th);
            // Ports added before the failure stay in the iterator; the exception still reaches the
            // caller.
            throw GenericOperationErrors.getOtherFailureException(new CIMObjectPath(getClassName()), th, "EnumerateInstances", "GetInstrumentationData");
		}
		finally
		{
			// done is called on every path, on success or failure, so the consumer of the iterator
			// is always told that enumeration has ended.
			pIter.done();
		}
	}
	
	/**
	 * Returns the iSCSI target interface addresses in list order. It never returns null; it
	 * returns an empty array when there are none.
	 */
	private String[] getNetworkAddressesForFCTarget() 
	{
		List<IPInterface> ipList = networkService.getIPInterfaceListForIscsiTarget();
		
        // A null list and an empty list both produce the empty array.
        if(ipList != null && ipList.size() > 0)
        {
        	String[] addresses = new String[ipList.size()];
        	int index = 0;
        	for (IPInterface ipInterface : ipList) {
        		addresses[index] = ipInterface.getIpAddress();
        		index++;
			}
        	
        	return addresses;
        }
        else
        	return new String[0];
		
	}

	/**
	 * The match ignores case. TARGET and INITIATOR both map to FrontEndOnly, NOTRESTRICTED maps to
	 * NotRestricted, and any other string gives Unknown. A null mode throws NullPointerException.
	 */
	private int getIntegerUsageRestriction(String usageRestriction) 
	{
		int ur = SMIConst.UsageRestriction.Unknown.getValue();
		if(usageRestriction.equalsIgnoreCase("TARGET") || usageRestriction.equalsIgnoreCase("INITIATOR"))
		{
			ur = SMIConst.UsageRestriction.FrontEndOnly.getValue();
		}
		else if(usageRestriction.equalsIgnoreCase("NOTRESTRICTED"))
		{
			ur = SMIConst.UsageRestriction.NotRestricted.getValue();
		}
		
		return ur;
	}

	/**
	 * Each spelling must match exactly apart from case, and the separators differ: "N-port" uses a
	 * hyphen while "Nx_port" and "B_port" use an underscore. Any other text gives Unknown.
	 */
	private int getIntegerPortType(String sPortType) 
	{
		int iPortType = SMIConst.PortType.Unknown.getValue();

		if(sPortType.equalsIgnoreCase("N-port"))
		{
			iPortType = SMIConst.PortType.N.getValue();
		}
		else if(sPortType.equalsIgnoreCase("F-port"))
		{
			iPortType = SMIConst.PortType.F.getValue();
		}
		else if(sPortType.equalsIgnoreCase("FNL-port"))
		{
			iPortType = SMIConst.PortType.FNL.getValue();
		}
		else if(sPortType.equalsIgnoreCase("NL-port"))
		{
			iPortType = SMIConst.PortType.NL.getValue();
		}
		else if(sPortType.equalsIgnoreCase("FL-port"))
		{
			iPortType = SMIConst.PortType.FL.getValue();
		}
		else if(sPortType.equalsIgnoreCase("E-port"))
		{
			iPortType = SMIConst.PortType.E.getValue();
		}
		else if(sPortType.equalsIgnoreCase("G-port"))
		{
			iPortType = SMIConst.PortType.G.getValue();
		}
		else if(sPortType.equalsIgnoreCase("Nx_port"))
		{
			iPortType = SMIConst.PortType.Nx.getValue();
		}
		else if(sPortType.equalsIgnoreCase("B_port"))
		{
			iPortType = SMIConst.PortType.B.getValue();
		}
		
		return iPortType;
	}
	
	/**
	 * Null, blank and "not established" all yield 0. Otherwise the value is trimmed and its last
	 * two characters are dropped before parsing, so "4Gb" becomes 4 and then 28500000000.
	 */
	private UnsignedInteger64 getCurrentSpeedBitsPerSec(String speed)
	{
		if (null == speed || speed.trim().isEmpty())
			return new UnsignedInteger64("0");
		speed = speed.trim();
		if(speed.equalsIgnoreCase("not established"))
			return new UnsignedInteger64("0");
			
		String str = speed.substring(0,speed.length()-2);
		// A value whose remaining text is not an integer throws NumberFormatException, which ends
		// the enumeration rather than skipping the port.
		int speedInGB = Integer.parseInt(str);
		long bits = 0;
		
		switch(speedInGB)
		{
		case 1:
			bits = 8500000000L;
			break;
		case 2:
			bits = 14025000000L;
			break;
		case 4:
			bits = 28500000000L;
			break;
		// Any other number, for example 8 from "8Gb", gives 0.
		default:
			//unknown will be 0
			break;
		}
		
		BigInteger bi = BigInteger.valueOf(bits);
	    return new UnsignedInteger64(bi);
	}
	
	/**
	 * The string is split on whitespace and its last token is taken as the maximum, so the list
	 * must be in ascending order. For example, "1Gb 2Gb 4Gb" gives "4Gb", then 4, then 1024^3*32 =
	 * 34359738368. A null argument throws NullPointerException.
	 */
	private UnsignedInteger64 getMaxSpeedBitsPerSec(String supportedSpeed )
	{
		String[] speeds = supportedSpeed.split("\\s+");
		String maxSpeed = speeds[speeds.length-1].trim();
		
		String str = maxSpeed.substring(0,maxSpeed.length()-2);
		int i = Integer.parseInt(str);
		long bits = 0;
		
		switch(i)
		{
		case 1:
			// The L suffix makes the product a long; in int arithmetic 1024^3*8 = 8589934592 would
			// overflow.
			bits = 1024L*1024*1024*8;
			break;
		case 2:
			bits = 1024L*1024*1024*16;
			break;
		case 4:
			bits = 1024L*1024*1024*32;
			break;
		default:
			//unknown will be 0
			break;
		}
		
		BigInteger bi = BigInteger.valueOf(bits);
	    return new UnsignedInteger64(bi);
	}
	
	private CIMProperty<?>[] getKeys(FCTargetPortData fcTargetPortData){ 
        // The order matters because getProperties reads keys[0] to keys[3] by position, and the
        // true flag marks each one as a key.
        CIMProperty<?> [] keys = new CIMProperty<?>[] {
                new CIMProperty<String>("SystemName", CIMDataType.STRING_T, fcTargetPortData.getSystemName(), true), 
                new CIMProperty<String>("CreationClassName", CIMDataType.STRING_T , fcTargetPortData.getCreationClassName(), true),
                new CIMProperty<String>("SystemCreationClassName", CIMDataType.STRING_T, fcTargetPortData.getSystemCreationClassName(), true),
                new CIMProperty<String>("DeviceID", CIMDataType.STRING_T, fcTargetPortData.getDeviceID(), true)
        };
        return keys;
	}
	
	private CIMProperty<?>[] getProperties(FCTargetPortData fcTargetPortData, String pClassname, CIMProperty<?>[] keys)
	{
		// The instance repeats the four key properties first and then adds the rest of the port
		// data; values that were never set go out as null.
		CIMProperty<?> [] props = new CIMProperty<?>[] {
			keys[0],//SystemName
			keys[1],//CreationClassName
			keys[2],//SystemCreationClassName
			keys[3],//DeviceID
			new CIMProperty<UnsignedInteger16[]>("OperationalStatus", CIMDataType.UINT16_ARRAY_T, fcTargetPortData.getOperationalStatus()),
			new CIMProperty<String>("PermanentAddress", CIMDataType.STRING_T, fcTargetPortData.getPermanentAddress()),
			new CIMProperty<UnsignedInteger16>("PortType", CIMDataType.UINT16_T, fcTargetPortData.getPortType()),
			new CIMProperty<UnsignedInteger16>("UsageRestriction", CIMDataType.UINT16_T, fcTargetPortData.getUsageRestriction()), 
			
			new CIMProperty<UnsignedInteger64>("Speed", CIMDataType.UINT64_T, fcTargetPortData.getSpeed()),
			new CIMProperty<UnsignedInteger64>("MaxSpeed", CIMDataType.UINT64_T, fcTargetPortData.getMaxSpeed()), 
			new CIMProperty<String[]>("NetworkAddresses", CIMDataType.STRING_ARRAY_T, fcTargetPortData.getNetworkAddresses()),
			new CIMProperty<UnsignedInteger16>("HealthState", CIMDataType.UINT16_T, fcTargetPortData.getHealthState()),
			
			new CIMProperty<String>("ElementName", CIMDataType.STRING_T, fcTargetPortData.getElementName()),
			new CIMProperty<UnsignedInteger16>("LinkTechnology", CIMDataType.UINT16_T, fcTargetPortData.getLinkTechnology()),
			new CIMProperty<String>("Name", CIMDataType.STRING_T, fcTargetPortData.getName()),
			new CIMProperty<UnsignedInteger16>("PortNumber", CIMDataType.UINT16_T, fcTargetPortData.getPortNumber())
        };

		return props;
	}
	
	@Override
	 public void initialize(ProviderHandle handle) throws WBEMException 
	 {
        // The base class is initialized before the services are looked up, and a failed lookup
        // surfaces as a WBEM failure tagged "initialize".
        super.initialize(handle);
        try 
        {
        	networkService = (NetworkService) SpringApplicationContext.getBean("networkService");
            haService = (HAService) SpringApplicationContext.getBean("haService");
            clusterService = (ClusterService) SpringApplicationContext.getBean("clusterService");
		
		}
		catch(Throwable th){
            log(com.selsario.smi.providers.common.GenericBaseProvider.SMI_LOG_LEVEL.error, "Unable to talk to instrumentation. ", th);
            throw GenericOperationErrors.getOtherFailureException(new CIMObjectPath(getClassName()), th, "EnumerateInstances", "initialize");
		}
	}
	
	@Override
	public CIMInstance getInstance(CIMObjectPath target, String[] propertyList) throws WBEMException {

        // Every instance is generated on each lookup, so the cost grows with the number of ports,
        // local and peer.
        CloseableIterator<CIMInstance> iterInstances = enumerateInstances(target, propertyList, null, null, false);

        while(iterInstances.hasNext()) {
        
        	CIMInstance inst = iterInstances.next();
            if(target.equalsModelPath(inst.getObjectPath())) {
                iterInstances.done();
                // Only the requested properties are returned. If nothing matches, the loop ends
                // and the not-found exception below is thrown.
                return inst.filterProperties(propertyList);
            }
        }
        
        throw GenericOperationErrors.getInstanceNotFoundException(target, "GetInstance", target.getObjectName());
    }
}
