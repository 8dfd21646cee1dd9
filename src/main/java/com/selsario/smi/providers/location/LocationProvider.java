/*
 * Publishes one SELSARIO_Location instance built from the customer record returned by the customer
 * info service. initialize must run first to obtain that service from the Spring context.
 * getInstrumentationData then reads the record, joins its address fields into a name, adds contact
 * details for the physical position and hands one LocationData to the iterator. generateInstance
 * turns that data into a CIM instance keyed by Name and PhysicalPosition.
 */
package com.selsario.smi.providers.location;

import com.selsario.skywalk.common.spring.SpringApplicationContext;
import com.selsario.skywalk.common.util.StringUtil;
import com.selsario.skywalk.zebiInfo.CustomerInfo;
import com.selsario.skywalk.zebiInfo.service.CustomerInfoService;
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

public class LocationProvider extends BaseProvider<LocationData> {

	private CustomerInfoService customerInfoService;
	
	/**
	 * Initialize the provider.
	 */
	@Override
	public void initialize(ProviderHandle handle)
	throws WBEMException {
		super.initialize(handle);
		try {
			// Any failure here, including a missing bean, is logged and rethrown as a CIM failure,
			// so the provider does not go on with a null service.
			customerInfoService = (CustomerInfoService) SpringApplicationContext.getBean("customerInfoService");
		} catch (Throwable th) {		
			log(GenericBaseProvider.SMI_LOG_LEVEL.error, "Unable to talk to instrumentation. initialize ", th);	
			throw GenericOperationErrors.getOtherFailureException(new CIMObjectPath("SELSARIO_Location"), th, "EnumerateInstances", "initialize");	
		}
	}

	@Override
	protected CIMInstance generateInstance(CIMObjectPath pOP,
			LocationData locationData) throws WBEMException {
		
		String classname = pOP.getObjectName();
		try {

			CIMProperty<?>[] keys = LocationProvider.this.getKeys(locationData);
			CIMObjectPath op = new CIMObjectPath(
					pOP.getScheme(), pOP.getHost(), pOP.getPort(), pOP.getNamespace(), 
					mClassName, keys);

			CIMProperty<?>[] props = getProperties(locationData, classname, keys);

			return new CIMInstance(op, props);
		}
		catch (Throwable th) {
			// Any error while building the instance is reported as CIM_ERR_FAILED, carrying only
			// the original message.
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.getMessage());
		}		
	}

	@Override
	protected String getClassName() {
		return "SELSARIO_Location";
	}
	
	/**
	 * Joins a non-empty value onto the current text with one space. An empty value leaves the text
	 * as it was, and an empty current text yields the value alone. For example, "" then "X" gives
	 * "X", then "" keeps "X", then "Y" gives "X Y".
	 */
	private String appendLocation(String current, String valueToAppend)
	{
		String currentLoc = current;
		
		if(!StringUtil.isEmpty(valueToAppend))
		{
			if(!StringUtil.isEmpty(currentLoc))
			{
				currentLoc = String.format("%s %s", currentLoc, valueToAppend);
			}
			else
			{
				currentLoc = valueToAppend;
			}
		}		
		
		return currentLoc;
	}
	
	@Override
	protected void getInstrumentationData(
			CloseableAddableIterator<LocationData> pIter,
			String[] pPropertyList) throws WBEMException {
		boolean elevated = false;
		try {
			
			LocationData locationData = new LocationData(pPropertyList);			
			// A null customer record or any service error ends in the catch below, which logs it
			// and throws an other-failure exception.
			CustomerInfo customer = customerInfoService.readCustomerInfo();		
			
			//customer name.
			String location = "";
			location = appendLocation(location, customer.getCustomerName());
		
			//street.
			location = appendLocation(location, customer.getCustomerStreet());
			//city.
			location = appendLocation(location, customer.getCustomerCity());
			//state.
			location = appendLocation(location, customer.getCustomerState());
			//country.
			location = appendLocation(location, customer.getCustomerCountry());
			
			// The physical position extends the name with the contact name and email, so it equals
			// the name when both are empty.
			String customerLocationFull = location;
			
			//contact.
			customerLocationFull = appendLocation(customerLocationFull, customer.getContactName());
			//contact email.
			customerLocationFull = appendLocation(customerLocationFull, customer.getContactEmail());
			locationData.setName(location);
			locationData.setElementName(location);
			locationData.setPhysicalPosition(customerLocationFull);
			
			pIter.add(locationData);
		} catch (Throwable th) {
			log(GenericBaseProvider.SMI_LOG_LEVEL.error, "Unable to talk to instrumentation", th);				
			throw GenericOperationErrors.getOtherFailureException(new CIMObjectPath("SELSARIO_Location"), th, "EnumerateInstances", "GetInstrumentationData");			
		}
		finally {
			// The iterator is marked done on both paths, before any exception leaves the method.
			pIter.done();
		}			
	}
	
    private CIMProperty<?>[] getKeys(LocationData locationData) {	
        CIMProperty<?>[] keys = {
                               	new CIMProperty<String>("Name", CIMDataType.STRING_T, locationData.getName(), true),
                               	new CIMProperty<String>("PhysicalPosition", CIMDataType.STRING_T, locationData.getPhysicalPosition(), true)
                               };
		return keys;
	}
	
    private CIMProperty<?>[] getProperties(LocationData locationData, String pClassname, CIMProperty<?>[] keys) {
        // Reuses the key property objects so the instance's Name and PhysicalPosition equal the
        // keys in its object path; ElementName carries the same text as Name.
        CIMProperty<?>[] props = {
                                   keys[0], //name key
                                   keys[1], //physical position key
                                   new CIMProperty<String>("ElementName", CIMDataType.STRING_T, locationData.getElementName()),
                                  };
		return props;
	}
	
}
