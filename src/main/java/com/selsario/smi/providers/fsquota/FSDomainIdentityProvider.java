/*
 * Produces one SELSARIO_FSDomainIdentity instance that describes the host's domain and the
 * logged-in user. initialize looks up the system-info and authentication services from the Spring
 * context and keeps them in fields, and getInstrumentationData depends on those fields.
 * getInstrumentationData reads the domain name and user name into one FSDomainIdentityData.
 * generateInstance then turns that data into a CIMInstance whose object path is keyed by
 * InstanceID alone.
 */
package com.selsario.smi.providers.fsquota;

import com.selsario.skywalk.common.spring.SpringApplicationContext;
import com.selsario.skywalk.network.dto.SystemHost;
import com.selsario.skywalk.security.service.AuthenticationService;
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

public class FSDomainIdentityProvider extends BaseProvider<FSDomainIdentityData> {

	private SystemInfoService systemInfoService;

    private AuthenticationService authService;

    /**
     * Base initialization runs first, then both beans are resolved; a lookup error in either is
     * logged and rethrown as an other-failure WBEMException, which stops initialization.
     */
    @Override
    public void initialize(ProviderHandle pHandle) throws WBEMException {
        super.initialize(pHandle);
        try {
        	systemInfoService = (SystemInfoService) SpringApplicationContext.getBean("systemInfoService");
        	authService = (AuthenticationService) SpringApplicationContext.getBean("authenticationService");        	
        } catch (Throwable t) {

            log(GenericBaseProvider.SMI_LOG_LEVEL.error, "Unable to talk to instrumentation in " + getClassName() + " .", t);
            throw GenericOperationErrors.getOtherFailureException(new CIMObjectPath(getClassName()), t,
                    "EnumerateInstances", "initialize");
        }
    }

    @Override
    protected CIMInstance generateInstance(CIMObjectPath pOP, FSDomainIdentityData fSDomainIdentityData)
            throws WBEMException {

        try {
            // The key array is built first because both the object path and the property list use
            // it, with keys[0] repeated as the first property.
            CIMProperty<?>[] keys = getKeys(fSDomainIdentityData);
            CIMObjectPath op =
                    new CIMObjectPath(pOP.getScheme(), pOP.getHost(), pOP.getPort(), pOP.getNamespace(), mClassName,
                            keys);

            CIMProperty<?>[] props = getProperties(fSDomainIdentityData, keys);
            return new CIMInstance(op, props);
        } catch (Throwable t) {
            // Any failure surfaces as CIM_ERR_FAILED, carrying only the original exception's
            // message.
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, t.getMessage());
        }
    }

    @Override
    protected void getInstrumentationData(CloseableAddableIterator<FSDomainIdentityData> pIter, String[] pPropertyList)
            throws WBEMException {

        try {
        	SystemHost systemInfo = systemInfoService.getSystemHost();
        	String loggedInUser = authService.getLoggedInUserName();
            FSDomainIdentityData fSDomainIdentityData = new FSDomainIdentityData(pPropertyList);
            
            // Domain type 3 and principal type 2 are fixed; only the IDs come from the running
            // system, so domain name "lab" and user "admin" yield InstanceID "lab" and PrincipalID
            // "admin".
            fSDomainIdentityData.setDomainType(3);
            fSDomainIdentityData.setInstanceID(systemInfo.getDomainName());
            fSDomainIdentityData.setPrincipalID(loggedInUser);
            fSDomainIdentityData.setPrincipalType(2);
            
            // Only one entry is added per call.
            pIter.add(fSDomainIdentityData);
            
        } catch (Throwable e) {

            log(GenericBaseProvider.SMI_LOG_LEVEL.error, String.format(
                    "Unexpected error trying to enumerate instances of %s in method getInstrumentationData",
                    getClassName()), e);
            throw GenericOperationErrors.getOtherFailureException(
                    new CIMObjectPath("SELSARIO_FSDomainIdentity"), e, "EnumerateInstances", "GetInstrumentationData");
        } finally {

            // done() runs in finally, so the iterator is closed both after a successful add and
            // while an exception is being rethrown.
            pIter.done();
        }
    }

    private CIMProperty<?>[] getKeys(FSDomainIdentityData fSDomainIdentityData) {

        return new CIMProperty[] 
        		{
	                new CIMProperty<String>("InstanceID", CIMDataType.STRING_T, fSDomainIdentityData.getInstanceID(), true),
	            };

    }

    /**
     * Properties are ordered InstanceID, PrincipalID, DomainType, PrincipalType; the two type
     * values are UnsignedInteger16 to match UINT16_T.
     */
    private CIMProperty<?>[] getProperties(FSDomainIdentityData fSDomainIdentityData, CIMProperty<?>[] keys) {

        return new CIMProperty[] 
        		{ 
        			keys[0],
            		new CIMProperty("PrincipalID", CIMDataType.STRING_T, fSDomainIdentityData.getPrincipalID()),
            		new CIMProperty("DomainType", CIMDataType.UINT16_T, fSDomainIdentityData.getDomainType()),
            		new CIMProperty("PrincipalType", CIMDataType.UINT16_T,  fSDomainIdentityData.getPrincipalType()),
               };

    }

    @Override
    protected String getClassName() {
        return "SELSARIO_FSDomainIdentity";
    }

}
