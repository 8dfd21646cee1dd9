/*
 * Publishes SELSARIO_SMBSetting instances from live cluster, Kerberos and SMI state. initialize
 * must run first, because it looks up the three Spring beans that getInstrumentationData
 * dereferences. getInstrumentationData adds one SMBSettingData when the SMI service reports NAS
 * enabled and none otherwise. generateInstance then converts each data object into a CIMInstance
 * keyed by InstanceID. When the requested host is a dotted IPv4 address, it first replaces
 * NETBIOSName with the result of a DNS PTR lookup done by getNetBIOSName.
 */
package com.selsario.smi.providers.fservermanipulation;

import com.selsario.skywalk.common.spring.SpringApplicationContext;
import com.selsario.skywalk.ha.service.ClusterService;
import com.selsario.skywalk.service.kerberosAccess.service.KerberosAccessService;
import com.selsario.smi.providers.common.BaseProvider;
import com.selsario.smi.providers.common.GenericBaseProvider;
import com.selsario.smi.servlet.SMIService;
import com.ws.wbem.CloseableAddableIterator;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.naming.NamingEnumeration;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.wbem.WBEMException;
import javax.wbem.WBEMOperation;
import javax.wbem.WBEMOperationErrors;
import javax.wbem.provider.ProviderHandle;

public class SMBSettingProvider
    extends BaseProvider<SMBSettingData>
{
    /**
     * Set in initialize; it supplies the local host name and controller name.
     */
    private ClusterService clusterService;
    /**
     * Set in initialize; it supplies the Kerberos domain name.
     */
    private KerberosAccessService kerberosAccessService;
    /**
     * Set in initialize; it decides whether any SMB instance is published.
     */
    private SMIService smiService;

    //==========================================================================
    @Override
    public void initialize(ProviderHandle pProviderHandle)
        throws WBEMException
    {
        // The base class initialize runs before the bean lookups.
        super.initialize(pProviderHandle);

        // Look up the services from the Spring application context
        try
        {
            // Beans are fetched by name; a missing bean or a wrong type, which fails the cast,
            // lands in the catch below.
            clusterService = (ClusterService) SpringApplicationContext.getBean("clusterService");
            kerberosAccessService =  (KerberosAccessService) SpringApplicationContext.getBean("kaService");
            smiService = (SMIService) SpringApplicationContext.getBean("smiService");
        }
        catch (Throwable th)
        {
            log(
                GenericBaseProvider.SMI_LOG_LEVEL.error,
                "Unable to talk to instrumentation. ", th);

            // The failure is reported with the same operation and method label that
            // getInstrumentationData uses.
            throw
                WBEMOperationErrors.getOtherFailureException(
                    new CIMObjectPath(getClassName()),
                    th,
                    WBEMOperation.ENUMERATEINSTANCES,
                    "GetInstrumentationData");
        }
    }

    //==========================================================================
    @Override
    protected CIMInstance generateInstance(
        CIMObjectPath pOP,
        SMBSettingData aData)
        throws WBEMException
    {
        try
        {
        	String ipV4Pattern =
        	        "(([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.){3}" +
        	        "([01]?\\d\\d?|2[0-4]\\d|25[0-5])";

        	Pattern VALID_IPV4_PATTERN = Pattern.compile(ipV4Pattern, Pattern.CASE_INSENSITIVE);
			// matches() requires the whole host string to fit the pattern, and a null host fails
			// with an exception that the catch below turns into CIM_ERR_FAILED.
			Matcher matcher = VALID_IPV4_PATTERN.matcher(pOP.getHost());
			
			// When addressed by IPv4, report the reverse-DNS name instead
			if(matcher.matches())
            {
                // Overwrites the controller name stored by getInstrumentationData on this data
                // object; for a host name, the stored value is kept.
                aData.setNETBIOSName(getNetBIOSName(pOP.getHost()));
            }
        	
            // InstanceID is the only key, and the path takes its scheme, host, port and namespace
            // from the requested path.
            CIMProperty<?>[] keyProperties = getKeys(aData);
            CIMObjectPath op = new CIMObjectPath(
                pOP.getScheme(),
                pOP.getHost(),
                pOP.getPort(),
                pOP.getNamespace(),
                mClassName,
                keyProperties);

            CIMProperty<?>[] propertyArray = getProperties(aData, keyProperties);

            return new CIMInstance(op, propertyArray);
        }
        catch (Throwable th)
        {
            // Any failure, including one from the IPv4 check or the DNS lookup, becomes
            // CIM_ERR_FAILED carrying only the message.
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.getMessage());
        }
    }


    //==========================================================================
    /**
     * Adds the SMB setting instance when NAS is enabled.
     *
     * @param pIter
     * @param pPropertyList
     * @throws WBEMException
     */
    @Override
    protected void getInstrumentationData(
        CloseableAddableIterator<SMBSettingData> pIter,
        String[] pPropertyList)
        throws WBEMException
    {
        try
        {
        	// With NAS disabled, nothing is added, and the finally block still closes the
        	// iterator, so the enumeration is empty.
        	if(smiService.isNasEnabled())
        	{
        		 SMBSettingData data = new SMBSettingData(pPropertyList);

                 String authenticationDomain = null;
                 // Read before the Kerberos lookup so it is ready as the fallback domain.
                 String serverName = clusterService.getLocalHostName();

                 // Fall back to the local host name when no Kerberos domain is available
                 try
                 {
                      // A missing configuration, whether it throws or comes back null, is caught
                      // as an Exception and triggers the fallback.
                      authenticationDomain = kerberosAccessService.getKerberosConfig().getDomainName();
                 }
                 catch(Exception e)
                 {
                       // For example, with no Kerberos configuration, AuthenticationDomain becomes
                       // the local host name.
                       authenticationDomain = serverName;
                  }

                 // InstanceID and ElementName are the same "<schema>:SELSARIO_SMBSetting" string,
                 // built from getClassSchema() and the class name.
                 data.setInstanceID(String.format("%s:%s", getClassSchema(), getClassName()));
                 data.setElementName(String.format("%s:%s", getClassSchema(), getClassName()));
                 data.setEnabled(true);
                 // The controller name is the default NETBIOSName; generateInstance replaces it
                 // when the request addresses the server by IPv4.
                 data.setNETBIOSName(clusterService.getLocalControllerName());
                 data.setAuthenticationDomain(authenticationDomain);
                 // Exactly one protocol version is reported.
                 String[] protocolVersions = {"3.0"};
                 data.setProtocolVersions(protocolVersions);
                 data.setAuthenticationMode((short) 1);
                 // Set to true even when the domain fell back to the host name.
                 data.setUseKerberos(true);

                 pIter.add(data);
        	}
        }
        catch (Throwable th)
        {
            log(
                GenericBaseProvider.SMI_LOG_LEVEL.error,
                String.format(
                    "Unexpected error trying to enumerate instances of %s in method getInstrumentationData",
                    getClassName()),
                th);

            throw
                WBEMOperationErrors.getOtherFailureException(
                    new CIMObjectPath(getClassName()),
                    th,
                    WBEMOperation.ENUMERATEINSTANCES,
                    "GetInstrumentationData");
        }
        finally
        {
            // done() runs in finally, so the iterator is closed after success, after the
            // NAS-disabled path and after a failure.
            pIter.done();
        }
    }

    private CIMProperty<?>[] getKeys(SMBSettingData data)
    {
        // The fourth argument, true, marks InstanceID as a key.
        CIMProperty<?>[] keyProperties =
        {
            new CIMProperty<>(
                "InstanceID",
                CIMDataType.STRING_T,
                data.getInstanceID(),
                true),
        };

        return keyProperties;

    }

    private CIMProperty<?>[] getProperties(
        SMBSettingData data,
        CIMProperty<?>[] keyProperties)
    {
        // Index 0 is the InstanceID key. The order is InstanceID, ElementName, Enabled,
        // NETBIOSName, AuthenticationDomain, ProtocolVersions, AuthenticationMode, UseKerberos,
        // and STRING_ARRAY_T matches the String[] value.
        CIMProperty<?>[] propertyArray =
        {
            keyProperties[0],

            new CIMProperty<>("ElementName",
                CIMDataType.STRING_T,
                data.getElementName()),

            new CIMProperty<>("Enabled",
                CIMDataType.BOOLEAN_T,
                data.getEnabled()),

            new CIMProperty<>("NETBIOSName",
                CIMDataType.STRING_T,
                data.getNETBIOSName()),

            new CIMProperty<>("AuthenticationDomain",
                CIMDataType.STRING_T,
                data.getAuthenticationDomain()),

            new CIMProperty<>("ProtocolVersions",
                CIMDataType.STRING_ARRAY_T,
                data.getProtocolVersions()),

            new CIMProperty<>("AuthenticationMode",
                CIMDataType.UINT8_T,
                data.getAuthenticationMode()),

            new CIMProperty<>("UseKerberos",
                CIMDataType.BOOLEAN_T,
                data.getUseKerberos())
        };

        return propertyArray;
    }

    @Override
    protected String getClassName()
    {
        // The class name also forms part of InstanceID and ElementName, after the schema prefix.
        return "SELSARIO_SMBSetting";
    }
    
    // Reverse DNS (PTR) lookup of an IPv4 address; returns the address itself if none is found
    private static String getNetBIOSName(String ip) {        
        // Starting from the input means that any failure or a missing PTR record returns the IPv4
        // string itself.
        String retVal = ip;
        String[] bytes = ip.split("\\.");
        // Only a four-part address is looked up; generateInstance calls this only after the IPv4
        // pattern matched.
        if (bytes.length == 4) {
            try {
                Hashtable<String, String> env = new Hashtable<String, String>();
                // The environment sets only the JNDI DNS context factory.
                env.put("java.naming.factory.initial","com.sun.jndi.dns.DnsContextFactory");                
                DirContext ctx = new InitialDirContext( env );
                try {
                String reverseDnsDomain = bytes[3] + "." + bytes[2] + "." + bytes[1] + "." + bytes[0] + ".in-addr.arpa";
                // Only PTR records are requested.
                Attributes attrs = ctx.getAttributes( reverseDnsDomain, new String[] { "PTR" });
                NamingEnumeration<? extends Attribute> ae = attrs.getAll();
                while (ae.hasMoreElements()) {
                    Attribute attr = ae.next();
                    String attrId = attr.getID();
                    // If several PTR values come back, each overwrites retVal, so the last one is
                    // returned.
                    for (Enumeration<?> vals = attr.getAll(); vals.hasMoreElements();) {
                        String value = vals.nextElement().toString();
                        if ("PTR".equals(attrId)) {
                            int len = value.length();
                            // Drops the trailing root dot, so "nas01." becomes "nas01"; an empty
                            // value throws here, and the catch below keeps the earlier retVal.
                            if (value.charAt(len - 1) == '.') {
                                value = value.substring(0, len - 1);
                            }
                            retVal = value;
                        }
                    }
                }
                } finally {
                    // The inner finally closes the DNS context even when the lookup throws.
                    ctx.close();
                }
            } catch (Exception e) {
            	// lookup failed; keep the last value found
            }
        }
        return retVal;
    }
}
