package com.selsario.smi.providers.physical;

import com.selsario.skywalk.common.spring.SpringApplicationContext;
import com.selsario.skywalk.ha.service.ClusterService;
import com.selsario.skywalk.system.service.SystemInfoService;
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
import javax.wbem.WBEMException;
import javax.wbem.provider.ProviderHandle;

/**
 * Provider for SELSARIO_ArrayPackage. It exposes one package for the entire array, keyed by
 * CreationClassName and Tag.
 */
public class ArrayPackageProvider extends BaseProvider<ArrayPackageData> {
			private SystemInfoService systemInfoService;
			private ClusterService clusterService;

		
		
			
			/**
			 * Acquires the services required by this Array Package provider.
			 */
			@Override
			public void initialize(ProviderHandle handle)throws WBEMException {
				super.initialize(handle);
				
				try {
					// Both services are required. If either lookup fails, initialize ends with a
					// CIM failure.
					systemInfoService = (SystemInfoService) SpringApplicationContext.getBean("systemInfoService");
					clusterService = (ClusterService) SpringApplicationContext.getBean("clusterService");	
				} catch (Throwable  t) {
					log(GenericBaseProvider.SMI_LOG_LEVEL.error,"Unable initialize ArrayPackageProvider for instrumentation",t);
					throw GenericOperationErrors.getOtherFailureException(new CIMObjectPath("SELSARIO_ArrayPackage"), t, "EnumerateInstances", "initialize");
				}
			}

			/**
			 * Creates a CIM instance from the array package data obtained from instrumentation.
			 * @param pOP the object path the instance is built for
			 * @param sas the array package data
			 * @returns a CIM instance, used for further identification
			 */

			@Override
			protected CIMInstance generateInstance(final CIMObjectPath pOP, final ArrayPackageData sas) throws WBEMException {
				final String classname = pOP.getObjectName();
				try {
					final CIMProperty<?> [] keys = getKeys(sas);
					// The path keeps the request's scheme, host, port and namespace, but uses this
					// provider's class name and the package keys.
					final CIMObjectPath op = new CIMObjectPath(pOP.getScheme(), pOP.getHost(), pOP.getPort(), pOP.getNamespace(), mClassName, keys);	
					final CIMProperty<?> [] props = getProperties(sas, classname, keys);

					return new CIMInstance(op, props);
				} catch(Throwable th){
					// Any failure while building the instance reaches the client as a
					// WBEMException with code 1 and only the message.
					throw new WBEMException(1, th.getMessage());
				}
			}

	
		
			
			
			/**
			 * Obtains the array package data from instrumentation and adds it to the iterator.
			 * 
			 * @param pIter the iterator that receives the array package data
			 * @param pPropertyList the requested properties
			 */
		
			
			
			@Override
			protected void getInstrumentationData(final CloseableAddableIterator<ArrayPackageData> pIter, String[] pPropertyList) throws WBEMException 
			{
				boolean elevated = false;
				
		
				
				try 
				{				

			
			
					// Exactly one package is added per enumeration.
					ArrayPackageData arrayPackage = new ArrayPackageData(pPropertyList);
					arrayPackage.setCreationClassName(getClassName());
					arrayPackage.setManufacturer(systemInfoService.getSwVendor());
					// Model and revision are joined with a space, e.g. "M" and "R" give "M R".
					// ArrayProductProvider joins the same values with a hyphen.
					String model = String.format("%s %s", systemInfoService.getApplianceModel(), systemInfoService.getApplianceRevision());
					arrayPackage.setModel(model);
					// The serial number is the cluster management key, the same value
					// ArrayProductProvider reports as IdentifyingNumber.
					arrayPackage.setSerialNumber(clusterService.getManagementKey());
					arrayPackage.setTag(getSmiArrayPackageTag());	
					
					
			    	pIter.add(arrayPackage);			
					
					
				} catch (Throwable th) {
					log(GenericBaseProvider.SMI_LOG_LEVEL.error,"Unable to talk to instrumentation, getInstrumentationData", th);
					throw GenericOperationErrors.getOtherFailureException(new CIMObjectPath("SELSARIO_ArrayPackage"), th, "EnumerateInstances", "GetInstrumentationData");
				}finally{
					// Marked done in finally, so the iterator is completed on success and on
					// failure alike.
					pIter.done();
				}
				
			}
			
			
			/**
			 * Generates the keys needed for the CIM object path supported by this instance.
			 * <p>
			 *  
			 * @param arrayPackage the array package data
			 * 
			 * @return an array of CIMProperty key values. 
			 *  
			 */
			
			
			private CIMProperty<?> [] getKeys(final ArrayPackageData arrayPackage){
				// Order matters: getProperties copies keys[0] and keys[1] by index.
				final CIMProperty<?>[] keys = {
						new CIMProperty<String>("CreationClassName",CIMDataType.STRING_T, arrayPackage.getCreationClassName() , true),
						new CIMProperty<String>("Tag", CIMDataType.STRING_T, arrayPackage.getTag(), true),	
				};  
				return keys;
			}
			
			
			/**
			 * 
			 * Obtains the intrinsic properties associated with the this CIM instance.
			 * 
			 *@param arrayPackage represents the CIM data model supported by this CIM provider, which has been obtained from the storage array.
			 *@param pClassname the object name of the requested path
			 *@param keys The implementation of CIM object keys
			 */
						
			
			private CIMProperty<?> [] getProperties(final ArrayPackageData arrayPackage, final String pClassname, final CIMProperty<?>[] keys){
			
				// Tag appears in the instance only through keys[1].
				final CIMProperty<?> []props = {
						keys[0],
						keys[1],
						new CIMProperty<String>("Manufacturer", CIMDataType.STRING_T, arrayPackage.getManufacturer()),
						new CIMProperty<String>("Model", CIMDataType.STRING_T, arrayPackage.getModel()),
						new CIMProperty<String>("SerialNumber", CIMDataType.STRING_T, arrayPackage.getSerialNumber()),
			  				
				};
				return props;
			}
			
			
			/**
			 * The tag is "PACKAGE_" followed by the array's scoping system name, e.g. "A1" gives
			 * "PACKAGE_A1". It uses clusterService, so call it only after initialize.
			 */
			public String getSmiArrayPackageTag() {
				String array = StorageArrayLibrary.getScopingSystemName(clusterService, SMIConst.SystemScope.EntireArray);
		        return String.format("PACKAGE_%s", array);
			}
			
			/**
			 * Returns the CIM class name of this provider ("Array Package")
			 */
			@Override
			protected String getClassName() {
		        return "SELSARIO_ArrayPackage";
			}
    
	
}
