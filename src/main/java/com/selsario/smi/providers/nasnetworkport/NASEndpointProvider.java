/*
 * Publishes one SELSARIO_NASEndpoint instance per floating IP that the cluster service reports.
 * initialize must run first, because it fetches the ClusterService bean that
 * getInstrumentationData queries. getInstrumentationData turns each Resource into a
 * NASEndpointData. generateInstance then builds a CIMInstance from that record, and the four key
 * properties from getKeys form both the object path and the head of the property array.
 */
package com.selsario.smi.providers.nasnetworkport;

import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.common.spring.SpringApplicationContext;
import com.selsario.skywalk.ha.dto.Resource;
import com.selsario.skywalk.ha.service.ClusterService;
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

public class NASEndpointProvider extends BaseProvider<NASEndpointData> {
	/**
	 * Set only by initialize. Before that it is null, and the enumeration then fails through its
	 * outer catch.
	 */
	private ClusterService clusterService;
	@Override
	public void initialize(ProviderHandle handle) throws WBEMException {
		super.initialize(handle);
		// A lookup that throws is logged and rethrown as a WBEM other-failure error, so initialize
		// does not complete normally.
		try {
            clusterService = (ClusterService) SpringApplicationContext.getBean("clusterService");
        } catch (Throwable th) {
            log(GenericBaseProvider.SMI_LOG_LEVEL.error, "Unable to talk to instrumentation in " + getClassName() + " .", th);
            throw GenericOperationErrors.getOtherFailureException(new CIMObjectPath(getClassName()), th, "EnumerateInstances", "initialize");
        }
	}

	@Override
	protected CIMInstance generateInstance(CIMObjectPath pOP, NASEndpointData nASEndpointData) throws WBEMException {
		// The path keeps the request's scheme, host, port and namespace but takes this provider's
		// class name and the record's keys. Any Throwable becomes a CIM_ERR_FAILED WBEMException
		// that carries only the message text.
		try {
			
			CIMProperty<?>[] keys= getKeys(nASEndpointData);
			CIMObjectPath op= new CIMObjectPath(pOP.getScheme(), pOP.getHost(), pOP.getPort(), pOP.getNamespace(), this.mClassName, keys);
			CIMProperty<?>[] props= getProperties(nASEndpointData, keys);
			return new CIMInstance(op, props);
		} catch(Throwable th) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.getMessage());
		}
	}

	@Override
	protected void getInstrumentationData(CloseableAddableIterator<NASEndpointData> pIter, String[] pPropertyList)
			throws WBEMException {
		// A null or empty list throws a ZebiException that the outer catch logs and reports as a
		// failure, so having no floating IPs gives an error, not an empty result.
		try { 
            List<Resource> ipList = clusterService.getFloatingIpList();
            if (ipList != null && ipList.size() > 0) {
                for (Resource resource : ipList) {
                    // A ZebiException for one resource is logged and that endpoint is skipped
                    // while the loop goes on. Any other Throwable leaves the loop and fails the
                    // whole enumeration.
                    try {
                        NASEndpointData nasEndpointData = new NASEndpointData(pPropertyList);
                        nasEndpointData.setCreationClassName(this.getClassName());
                        // Joins the description and the group name with one space, so "Public IP"
                        // and "grp1" give "Public IP grp1"; a null part shows as the text null.
                        nasEndpointData.setDescription(resource.getDescription() + " " + resource.getGroupName());
                        nasEndpointData.setName(resource.getHostname());
                        nasEndpointData.setNameFormat("IPv4");
                        // ordinal() is the constant's position in SMIConst.OperationalStatus, so
                        // reordering that enum changes the reported value.
                        nasEndpointData.setOperationalStatus(new int[] {SMIConst.OperationalStatus.OK.ordinal()});
                        nasEndpointData.setProtocolIFType(SMIConst.ProtocolIFType.IPv4.getValue());
                        // Both scoping values use the entire-array scope, which leaves the
                        // hostname in Name to tell endpoints apart.
                        nasEndpointData.setSystemCreationClassName(StorageArrayLibrary.getNASScopingSystemClass(SMIConst.SystemScope.EntireArray));
                        nasEndpointData.setSystemName(StorageArrayLibrary.getScopingSystemName(clusterService,SMIConst.SystemScope.EntireArray));
                        pIter.add(nasEndpointData);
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
            throw GenericOperationErrors.getOtherFailureException(new CIMObjectPath("SELSARIO_NASEndpoint"), 
                                                                  th, "EnumerateInstances","GetInstrumentationData");
        } finally {
            // Runs on success and on every failure path, so the iterator is always marked done
            // even when an exception propagates.
            pIter.done();
        }
		
	}
	private CIMProperty<?>[] getKeys(NASEndpointData nASEndpointData) {
		return new CIMProperty[] {
				new CIMProperty<String>("SystemCreationClassName", CIMDataType.STRING_T, nASEndpointData.getSystemCreationClassName(), true),
				new CIMProperty<String>("SystemName", CIMDataType.STRING_T, nASEndpointData.getSystemName(), true),
				new CIMProperty<String>("CreationClassName", CIMDataType.STRING_T, nASEndpointData.getCreationClassName(), true),
				new CIMProperty<String>("Name", CIMDataType.STRING_T, nASEndpointData.getName(), true)
				};
	}
	/**
	 * Reuses the key property objects as the first four entries, so key values appear in both the
	 * object path and the instance properties.
	 */
	private CIMProperty<?>[] getProperties(NASEndpointData nASEndpointData,CIMProperty<?>[] keys) {
		return new CIMProperty[] {
				keys[0],
				keys[1],
				keys[2],
				keys[3],
				new CIMProperty<UnsignedInteger16[]>("OperationalStatus", CIMDataType.UINT16_ARRAY_T, nASEndpointData.getOperationalStatus()),
				new CIMProperty<String>("NameFormat", CIMDataType.STRING_T, nASEndpointData.getNameFormat()),
				new CIMProperty<UnsignedInteger16>("ProtocolIFType", CIMDataType.UINT16_T, nASEndpointData.getProtocolIFType()),
				new CIMProperty<String>("Description", CIMDataType.STRING_T, nASEndpointData.getDescription()),
				};
	}
	@Override
	protected String getClassName() {
		return "SELSARIO_NASEndpoint";
	}
	
}
