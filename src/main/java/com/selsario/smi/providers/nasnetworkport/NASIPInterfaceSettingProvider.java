/*
 * Publishes one SELSARIO_NASIPInterfaceSetting per floating IP that the cluster service reports,
 * with its address, netmask and a generated identity. initialize must run first to fetch the
 * ClusterService bean. getInstrumentationData then fills one NASIPInterfaceSettingData per
 * Resource. generateInstance builds each CIMInstance from the single InstanceID key plus the
 * properties that getProperties lists after it.
 */
package com.selsario.smi.providers.nasnetworkport;

import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.common.spring.SpringApplicationContext;
import com.selsario.skywalk.ha.dto.Resource;
import com.selsario.skywalk.ha.service.ClusterService;
import com.selsario.smi.providers.common.BaseProvider;
import com.selsario.smi.providers.common.GenericBaseProvider;
import com.ws.wbem.CloseableAddableIterator;
import com.ws.wbem.GenericOperationErrors;

import java.util.List;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.cim.UnsignedInteger8;
import javax.wbem.WBEMException;
import javax.wbem.WBEMOperation;
import javax.wbem.WBEMOperationErrors;
import javax.wbem.provider.ProviderHandle;

public class NASIPInterfaceSettingProvider extends BaseProvider<NASIPInterfaceSettingData> {
	private ClusterService clusterService;
	@Override
	public void initialize(ProviderHandle handle) throws WBEMException {
		super.initialize(handle);
		// A lookup that throws is logged and rethrown as a WBEM other-failure error, so initialize
		// does not complete normally.
		try {
            clusterService = (ClusterService) SpringApplicationContext.getBean("clusterService");
        } catch (Throwable th) {
            log(GenericBaseProvider.SMI_LOG_LEVEL.error, "Unable to talk to instrumentation. ", th);
            throw WBEMOperationErrors.getOtherFailureException(new CIMObjectPath("SELSARIO_NASIPInterfaceSetting"), th, WBEMOperation.ENUMERATEINSTANCES, "GetInstrumentationData");
        }
	}

	
	@Override
	protected CIMInstance generateInstance(CIMObjectPath pOP, NASIPInterfaceSettingData nASIPInterfaceSettingData) throws WBEMException {
		// Keeps the request path's scheme, host, port and namespace, replacing only the class name
		// and keys. Any Throwable becomes CIM_ERR_FAILED with only its message.
		try {
			CIMProperty<?>[] keys= getKeys(nASIPInterfaceSettingData);
			CIMObjectPath op= new CIMObjectPath(pOP.getScheme(), pOP.getHost(), pOP.getPort(), pOP.getNamespace(), this.mClassName, keys);
			CIMProperty<?>[] props= getProperties(nASIPInterfaceSettingData, keys);
			return new CIMInstance(op, props);
		} catch(Throwable th) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.getMessage());
		}
	}

	@Override
	protected void getInstrumentationData(CloseableAddableIterator<NASIPInterfaceSettingData> pIter,
			String[] pPropertyList) throws WBEMException {
		try {
			List<Resource> ipList = clusterService.getFloatingIpList();
			// A null or empty list throws a ZebiException that the outer catch reports as an
			// enumeration failure instead of returning no instances.
			if (ipList != null && ipList.size() > 0 ) {
				for (Resource resource : ipList) {
					// A ZebiException for one resource is logged and that resource is skipped.
					// Other Throwables end the loop through the outer catch.
					try {
						String ip =  resource.getHostname();
						NASIPInterfaceSettingData nASIPInterfaceSettingData = new NASIPInterfaceSettingData(pPropertyList);
						nASIPInterfaceSettingData.setAddressType(1);
						String EName = String.format("%s_%s", this.getClassSuffix(), ip);
						nASIPInterfaceSettingData.setInstanceID(String.format("%s:%s", this.getClassSchema(), EName));
						nASIPInterfaceSettingData.setElementName(EName);
						nASIPInterfaceSettingData.setIPAddress(ip);
						// AddressType 1 and prefix length 64 are fixed for every resource; only
						// the IP, the netmask and the names derived from the IP vary.
						nASIPInterfaceSettingData.setIPv6PrefixLength("64");
						nASIPInterfaceSettingData.setSubnetMask(resource.getNetmask());
						pIter.add(nASIPInterfaceSettingData);
					} catch (ZebiException ex) {
						String msg = String.format("Unexpected error enumerating %s data. msg:%s",this.getClassName(), ex.getMessage());
						log(GenericBaseProvider.SMI_LOG_LEVEL.error, msg, ex);
					}
				}
			} else {
				throw new ZebiException("IP interface list is empty. ");
			}
		} catch (Throwable th) {
			log(GenericBaseProvider.SMI_LOG_LEVEL.error, String.format("Unexpected error trying to enumerate instances of %s in method getInstrumentationData", this.getClassName()) , th);
            throw GenericOperationErrors.getOtherFailureException(new CIMObjectPath("SELSARIO_NASIPInterfaceSetting"), 
                                                                  th, "EnumerateInstances","GetInstrumentationData");
        } finally {
            // Runs on every path, including the empty-list and failure cases, so the iterator is
            // always marked done.
            pIter.done();
        }
	}

	private CIMProperty<?>[] getKeys(NASIPInterfaceSettingData nASIPInterfaceSettingData) {
		return new CIMProperty[] {
				new CIMProperty<String>("InstanceID", CIMDataType.STRING_T, nASIPInterfaceSettingData.getInstanceID(), true)
				};
	}
	/**
	 * Reuses the key property object as the first entry, so InstanceID appears in both the object
	 * path and the property list.
	 */
	private CIMProperty<?>[] getProperties(NASIPInterfaceSettingData nASIPInterfaceSettingData,CIMProperty<?>[] keys) {
		return new CIMProperty[] {
				keys[0],
				new CIMProperty<String>("ElementName", CIMDataType.STRING_T, nASIPInterfaceSettingData.getElementName()),
				new CIMProperty<String>("IPAddress", CIMDataType.STRING_T, nASIPInterfaceSettingData.getIPAddress()),
				new CIMProperty<UnsignedInteger16>("AddressType", CIMDataType.UINT16_T, nASIPInterfaceSettingData.getAddressType()),
				new CIMProperty<String>("SubnetMask", CIMDataType.STRING_T, nASIPInterfaceSettingData.getSubnetMask()),
				new CIMProperty<UnsignedInteger8>("IPv6PrefixLength", CIMDataType.UINT8_T, nASIPInterfaceSettingData.getIPv6PrefixLength())
				};
	}
	@Override
	protected String getClassName() {
		return "SELSARIO_NASIPInterfaceSetting";
	}

}
