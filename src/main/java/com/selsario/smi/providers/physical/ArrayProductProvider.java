/*
 * Publishes one SELSARIO_ArrayProduct instance that describes the whole array. initialize must run
 * first, because it fetches the cluster and system-info services from the Spring context.
 * getInstrumentationData then reads those services into an ArrayProductData, and generateInstance
 * turns that record into a CIM instance whose path holds the four keys and whose body repeats them
 * with ElementName added. Failures in any of these steps are logged and rethrown as WBEM failures.
 */
package com.selsario.smi.providers.physical;

import com.selsario.skywalk.common.spring.SpringApplicationContext;
import com.selsario.skywalk.ha.service.ClusterService;
import com.selsario.skywalk.system.service.SystemInfoService;
import com.selsario.smi.providers.common.BaseProvider;
import com.selsario.smi.providers.common.GenericBaseProvider;
import com.ws.wbem.CloseableAddableIterator;
import com.ws.wbem.GenericOperationErrors;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.wbem.WBEMException;
import javax.wbem.provider.ProviderHandle;

/**
 * Provider for SELSARIO_ArrayProduct. It exposes one product per enumeration, keyed by Name,
 * IdentifyingNumber, Vendor and Version.
 */
public class ArrayProductProvider extends BaseProvider<ArrayProductData>{
		private SystemInfoService systemInfoService;
		private ClusterService clusterService;


		/**
		 * Acquires the services required by this Array Product provider.
		 *
		 */
		@Override
		
		public void initialize(ProviderHandle handle)throws WBEMException {
			super.initialize(handle);
			
			try {
				// Both beans are looked up by name; any Throwable here, including a failed cast,
				// is logged and rethrown as a WBEM other-failure exception.
				systemInfoService = (SystemInfoService) SpringApplicationContext.getBean("systemInfoService");
				clusterService = (ClusterService) SpringApplicationContext.getBean("clusterService");	
			} catch (Throwable  t) {
				log(GenericBaseProvider.SMI_LOG_LEVEL.error,"Unable to talk to instrumentation. initialize ",t);
				throw GenericOperationErrors.getOtherFailureException(new CIMObjectPath("SELSARIO_ArrayProduct"), t, "EnumerateInstances", "initialize");
			}
		}

		/**
		 * Creates a CIM instance from the array product data obtained from instrumentation.
		 *
		 */
		@Override
		protected CIMInstance generateInstance(final CIMObjectPath pOP, final ArrayProductData sas) throws WBEMException {
			final String classname = pOP.getObjectName();
			try {
				final CIMProperty<?> [] keys = getKeys(sas);
				// The path keeps the caller's scheme, host, port and namespace but uses this
				// provider's class name and the record's own keys, so the instance is identified
				// by its product values.
				final CIMObjectPath op = new CIMObjectPath(pOP.getScheme(), pOP.getHost(), pOP.getPort(), pOP.getNamespace(), mClassName, keys);	
				final CIMProperty<?> [] props = getProperties(sas, classname, keys);

				return new CIMInstance(op, props);
			} catch(Throwable th){
				// Any failure while building the path or properties becomes a WBEMException with
				// code 1 that carries only the original message.
				throw new WBEMException(1, th.getMessage());
			}
		}
		
		/**
		 * Obtains the array product data from instrumentation and adds it to the iterator.
		 */
		@Override
		protected void getInstrumentationData(final CloseableAddableIterator<ArrayProductData> pIter, String[] pPropertyList)throws WBEMException {
			boolean elevated = false;

			
			try 
			{				

				

				
				ArrayProductData arrayProduct = new ArrayProductData(pPropertyList);

				String name = String.format("%s-%s", clusterService.getManagementAddress(), clusterService.getManagementName());
				arrayProduct.setName(name);
				arrayProduct.setIdentifyingNumber(clusterService.getManagementKey());
				arrayProduct.setVendor(systemInfoService.getSwVendor());
				// Version also joins model and revision with a hyphen, so model M2 and revision
				// 3.1 give M2-3.1; ArrayPackageProvider joins the same values with a space for its
				// Model.
				String arrayVersion = String.format("%s-%s", systemInfoService.getApplianceModel(), systemInfoService.getApplianceRevision());
				arrayProduct.setVersion(arrayVersion);
				arrayProduct.setElementName(clusterService.getManagementName());
				
				
				
		    	pIter.add(arrayProduct);			
				
			
			} catch (Throwable th) {
				log(GenericBaseProvider.SMI_LOG_LEVEL.error,"Unable to talk to instrumentation, getInstrumentationData", th);
				throw GenericOperationErrors.getOtherFailureException(new CIMObjectPath("SELSARIO_ArrayProduct"), th, "EnumerateInstances", "GetInstrumentationData");
			}finally{
				// done is called in finally, so the iterator is finished on success and on failure
				// alike.
				pIter.done();
			}
			
			
		}
		
		/**
		 * The order matters because getProperties copies these keys by index 0 to 3.
		 */
		private CIMProperty<?> [] getKeys(final ArrayProductData arrayProduct){
			final CIMProperty<?>[] keys = {
					new CIMProperty<String>("Name",CIMDataType.STRING_T, arrayProduct.getName() , true),
					new CIMProperty<String>("IdentifyingNumber", CIMDataType.STRING_T, arrayProduct.getIdentifyingNumber(), true),	
					new CIMProperty<String>("Vendor", CIMDataType.STRING_T, arrayProduct.getVendor(), true),	
					new CIMProperty<String>("Version", CIMDataType.STRING_T, arrayProduct.getVersion(), true)	
			};  
			return keys;
		}
		
		/**
		 * Repeats the four keys by position so the instance body carries them too, then adds
		 * ElementName.
		 */
		private CIMProperty<?> [] getProperties(final ArrayProductData arrayProduct, final String pClassname, final CIMProperty<?>[] keys){
			
			final CIMProperty<?> []props = { 
					keys[0],
					keys[1],
					keys[2],
					keys[3],
					new CIMProperty<String>("ElementName", CIMDataType.STRING_T, arrayProduct.getElementName()),		
			};
			return props;
		}
		
		/**
		 * Obtains the cim model class name of this provider's data
		 * @return  SELSARIO_ArrayProduct
		 */
		@Override
		protected String getClassName() {
	        return "SELSARIO_ArrayProduct";
		};
}
