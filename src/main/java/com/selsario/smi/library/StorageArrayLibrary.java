/*
 * Derives the CIM names, classes and state codes for a storage array from cluster services, and
 * turns quota and pool-size strings into byte counts. It maps each cluster resource group to the
 * host names of its logical-hostname resources. It then picks one address per group from a
 * preferred IP, the Kerberos status and host names, and stores the choice for every group in a
 * shared Guava cache whose entries expire five minutes after writing. The domain name lives in
 * static fields shared by both getDomainName overloads. It is refreshed from the local host name
 * or the Kerberos configuration under the class lock.
 */
package com.selsario.smi.library;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.common.util.Pair;
import com.selsario.skywalk.common.util.StringUtil;
import com.selsario.skywalk.ha.dto.Resource;
import com.selsario.skywalk.ha.dto.ResourceGroup;
import com.selsario.skywalk.ha.service.ClusterService;
import com.selsario.skywalk.maintenance.service.DiskService;
import com.selsario.skywalk.service.kerberosAccess.dto.KrbIp;
import com.selsario.skywalk.service.kerberosAccess.service.KerberosAccessService;
import com.selsario.smi.servlet.SMIService;

import java.rmi.ConnectException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.slf4j.Logger;

public class StorageArrayLibrary {

    
    /**
     * Same result as getScopingSystemName(clusterService, LocalController): this node's host name
     * and address joined by a hyphen.
     */
    @Deprecated
    public static String getLocalScopingSystemName(ClusterService clusterService,
                                                   DiskService diskService) {
        return getScopingSystemName(clusterService, SMIConst.SystemScope.LocalController);
    }

    /**
     * Same result as getScopingSystemName(clusterService, PeerController): the peer's host name
     * and address joined by a hyphen.
     */
    @Deprecated
    public static String getPeerScopingSystemName(ClusterService clusterService,
                                                  DiskService diskService) {
        return getScopingSystemName(clusterService, SMIConst.SystemScope.PeerController);
    }

    /**
     * Gives the whole-array name: the management name with '|' replaced, then the management key,
     * joined by a hyphen.
     */
    @Deprecated
    public static String getScopingSystemName(ClusterService clusterService) {
        return getScopingArrayName(clusterService);
    }

    /**
     * Gives the same string as the two-argument overload for every scope.
     */
    @Deprecated
    public static String getScopingSystemName(ClusterService clusterService, DiskService diskService, SMIConst.SystemScope scope) {
        String name = "";
        switch (scope) {
            case EntireArray: {
                name = getScopingArrayName(clusterService);
              break;
            }
            case LocalController: {
                name = getLocalScopingSystemName(clusterService);
                break;
            }
            case PeerController: {
                name = getPeerScopingSystemName(clusterService);
                break;
            }
            default: {

            }

        }

        return name;
    }

    public static String getScopingSystemName(ClusterService clusterService,
                                                            SMIConst.SystemScope scope) {
        // Stays empty for any scope the switch does not list.
        String name = "";
        switch (scope) {
            case EntireArray: {
                name = getScopingArrayName(clusterService);
                break;
            }
            case LocalController: {
                name = getLocalScopingSystemName(clusterService);
                break;
            }
            case PeerController: {
                name = getPeerScopingSystemName(clusterService);
                break;
            }
            default: {
            }
        }

        return name;
    }
    
    /**
     * The class of the scoping system: the array for the entire array, the controller for either
     * controller.
     */
    public static String getScopingSystemClass(SMIConst.SystemScope scope) {
        return SMIConst.SystemScope.EntireArray == scope ? "SELSARIO_Array" : "SELSARIO_Controller";
    }

    /**
     * The class of the system that scopes the whole array.
     */
    public static String getScopingSystemClass() {
        return getScopingSystemClass(SMIConst.SystemScope.EntireArray);
    }

    /**
     * The NAS system is the array itself (it is what conforms to the Self-contained NAS profile),
     * so its scoping classes are those of the array.
     */
    public static String getNASScopingSystemClass(SMIConst.SystemScope scope) {
        return getScopingSystemClass(scope);
    }

    /**
     * Every '|' in the cluster's management name becomes '-', so "m|1" gives "m-1"; the array
     * scoping name is built from this form.
     */
    public static String getManagementName(ClusterService clusterService) {
        String mgtId = clusterService.getManagementName();
        return mgtId.replace('|', '-');
    }
    
    /**
     * Management name and management key joined by '-', e.g. name "m|1" and key "k" give "m-1-k".
     */
    private static String getScopingArrayName(ClusterService clusterService) {
        String mgtName = getManagementName(clusterService);
        String mgtId = clusterService.getManagementKey();
        return mgtName + "-" + mgtId;

    }

    private static String getLocalScopingSystemName(ClusterService clusterService) {
        String localHost = clusterService.getLocalHostName();
        String  localIp = clusterService.getLocalHostAddress();

        return localHost + "-" + localIp;

    }

    private static String getPeerScopingSystemName(ClusterService clusterService) {
        String peerHost = clusterService.getPeerHostName();
        String peerIp = clusterService.getPeerHostAddress();

        return peerHost + "-" + peerIp;
    }

    /**
     * Only "online" (case ignored) maps to OK; "offline" and every other value map to Unknown. The
     * state must not be null, since equalsIgnoreCase is called on it.
     */
    public static int getIntegerHealthState(String state) {
        int iState;
        if (state.equalsIgnoreCase("online")) {
            iState = SMIConst.HealthState.OK.getValue();
        } else if (state.equalsIgnoreCase("offline")) {
            iState = SMIConst.HealthState.Unknown.getValue();
        } else {
            iState = SMIConst.HealthState.Unknown.getValue();
        }
        return iState;
    }
    
    /**
     * Uses the enum ordinal rather than getValue as getIntegerHealthState does, so the code is the
     * constant's position in OperationalStatus: online gives OK, offline Stopped, anything else
     * Unknown.
     */
    public static int getIntegerOperationalState(String state) {
        int iState;
        if (state.equalsIgnoreCase("online")) {
            iState = SMIConst.OperationalStatus.OK.ordinal();
        } else if (state.equalsIgnoreCase("offline")) {
            iState = SMIConst.OperationalStatus.Stopped.ordinal();
        } else {
            iState = SMIConst.OperationalStatus.Unknown.ordinal();
        }
        return iState;               
    }
    
    /**
     * Only the IEC unit names are recognised, case ignored, each a power of 1024. For example, 2.5
     * with "GiB" gives 2.5 * 1073741824 = "2684354560". A null unit yields "0" and any other unit
     * "-1". The cast to long drops fractions and caps values above Long.MAX_VALUE at that maximum.
     */
    public static String convertQuotaAndMetricToBytes(double quota, String quotaMetric) {

        final long Kb = 1024;
        final long Mb = Kb * Kb;
        final long Gb = Mb * Kb;
        final long Tb = Gb * Kb;
        final long Pb = Tb * Kb;
        // Eb is 2^60, which still fits in a long; the products with size are done in double.
        final long Eb = Pb * Kb;

        double size = quota;
        if (quotaMetric == null) {
            return "0";
        } else if (quotaMetric.equalsIgnoreCase("KiB")) {
            return Long.toString((long) (size * Kb));
        } else if (quotaMetric.equalsIgnoreCase("MiB")) {
            return Long.toString((long) (size * Mb));
        } else if (quotaMetric.equalsIgnoreCase("GiB")) {
            return Long.toString((long) (size * Gb));
        } else if (quotaMetric.equalsIgnoreCase("TiB")) {
            return Long.toString((long) (size * Tb));
        } else if (quotaMetric.equalsIgnoreCase("PiB")) {
            return Long.toString((long) (size * Pb));
        } else if (quotaMetric.equalsIgnoreCase("EiB")) {
            return Long.toString((long) (size * Eb));
        } else {
            return "-1";
        }
    }
    

    public static String convertPoolSizeToBytes(String poolSize) {

        final long Kb = 1024;
        final long Mb = Kb * Kb;
        final long Gb = Mb * Kb;
        final long Tb = Gb * Kb;
        final long Pb = Tb * Kb;
        final long Eb = Pb * Kb;

        Double size;
        // Group 1 is the leading digits with an optional fraction; group 2 is everything after,
        // taken as the unit. A string not starting with a digit does not match, and the method
        // returns "0".
        Pattern pattern = Pattern.compile("(^\\d+\\.?\\d*)(.*)");
        Matcher matcher = pattern.matcher(poolSize);

        if (matcher.find()) {
            size = Double.parseDouble(matcher.group(1));
            String unit = matcher.group(2);
            double result = size;
            // The unit must match a case exactly, and K, KB and KiB all mean 1024. An empty or
            // unlisted unit leaves the number as bytes, so "512" gives "512" and "1.5 G" (with a
            // space) gives "1". "1.5G" gives 1.5 * 1073741824 = 1610612736.
            switch(unit) {
                case "K":
                case "KB":
                case "KiB":
                    result = size * Kb;
                    break;
                case "M":
                case "MB":
                case "MiB":
                    result = size * Mb;
                    break;
                case "G":
                case "GB":
                case "GiB":
                    result = size * Gb;
                    break;
                case "T":
                case "TB":
                case "TiB":
                    result= size * Tb;
                    break;
                case "P":
                case "PB":
                case "PiB":
                    result= size * Pb;
                    break;
                case "E":
                case "EB":
                case "EiB":
                    result= size * Eb;
                    break;
            }

            // longValue drops any fractional byte.
            return String.valueOf(Double.valueOf(result).longValue());
        } else {
            return "0";
        }
    }

    /**
     * Names of all groups except arrayResourceGroup, in the order the cluster lists them.
     */
    public static List<String> getResourceGroups(ClusterService clusterService) throws ConnectException {
        List<String> result = new ArrayList<>();
        for (ResourceGroup resourceGroup : clusterService.getResourceGroupList()) {
            if (!resourceGroup.getGroupName().equals("arrayResourceGroup")) {
                result.add(resourceGroup.getGroupName());
            }
        }
        return result;
    }

    /**
     * Keyed by group name, and leaves out arrayResourceGroup and groups with an empty name.
     */
    public static Map<String, List<String>> getIPsByResourceGroup(ClusterService clusterService) throws ConnectException {
        Map<String, List<String>> result = new HashMap<>();
        for (ResourceGroup resourceGroup : clusterService.getResourceGroupListWithResources()) {
            if ("arrayResourceGroup".equals(resourceGroup.getGroupName())) continue;
            if (StringUtil.isEmpty(resourceGroup.getGroupName())) continue;

            
            List<String> resourceIPs = new ArrayList<>();
            List<Resource> resourceList = resourceGroup.getResourceList();
            for (Resource resource : resourceList) {
                // Resources whose type contains "LogicalHostname" contribute their host name. A
                // group with none still maps to an empty list, which getResourceGroupIP caches as
                // "".
                if (resource.getResourceType().contains("LogicalHostname")) {
                    resourceIPs.add(resource.getHostname());
                }
            }
            result.put(resourceGroup.getGroupName(), resourceIPs);
        }
        return result;
    }

    /**
     * Created lazily by getIPCache and shared by every caller. volatile is what makes the
     * double-checked creation there publish a fully built cache.
     */
    static volatile Cache<String, String>  resourceGroupIPCache = null;
    
    public static String getResourceGroupIP(String resourceGroup, ClusterService clusterService,  KerberosAccessService kerberosAccessService,SMIService smiService,Logger logger) throws ConnectException {
        final Cache<String, String> ipCache =   getIPCache();

        
        // Guava runs this loader only on a miss for resourceGroup. Holding the cache's monitor
        // makes concurrent misses fill the cache one at a time, and each fill stores an entry for
        // every group, not just the requested one.
        Callable<String> loadIPs =   () ->  {
            synchronized (ipCache) {
                try {
                    // Logging failures are swallowed so tracing cannot stop the load.
                    try {
                        if (null != logger) {
                           logger.trace(String.format("Load resource Ips: %s", resourceGroup));
                        }
                    } catch (Throwable e) {
                    }

                    // Re-check under the lock, because a thread that held it before may already
                    // have stored this group.
                    String IP = ipCache.getIfPresent(resourceGroup);
                    if (IP != null) {
                        return IP;
                    }
                    Map<String, List<String>> resourceGroupIPMap = getIPsByResourceGroup(clusterService);    // <RG1, [192.168.10.100, 192.168.10.101]>
                    // An unknown group fails the load; the exception passes through the catch
                    // below and ends as the ZebiException thrown at the end of the method.
                    if (!resourceGroupIPMap.containsKey(resourceGroup)) {
                        throw new ZebiException("Floating IP not found for resource group " + resourceGroup);
                    }

                    // Kerberos records are indexed by address for the host-name lookups, and their
                    // addresses are gathered into a set for the retainAll filter.
                    List<KrbIp>  krbStatus = kerberosAccessService.getKrbStatus();
                    Map<String,KrbIp > krbIpsMap = new HashMap<>();
                    for (KrbIp status:krbStatus){
                        krbIpsMap.put(status.getIpAddress(), status);
                    }  
                    Set<String> krbIps = krbStatus.stream().map(KrbIp::getIpAddress).collect(Collectors.toSet());
                    

                    for (Map.Entry<String, List<String>> mapEntry : resourceGroupIPMap.entrySet()) {
                        String elementName;
                        String chosenIP = "";
                        String resGroup = mapEntry.getKey();
                        List<String> resourceGroupIPs = mapEntry.getValue();
                        if (resourceGroupIPs != null && !resourceGroupIPs.isEmpty()) {                    
                            String preferredIP = smiService.getPreferredIP(resGroup);
                            // In forced mode the preferred IP is used even when it is not among
                            // the group's addresses.
                            if (smiService.isForcePreferredIP()) {
                                chosenIP = preferredIP;
                            } else {
                                    if (resourceGroupIPs.contains(preferredIP)) {
                                        chosenIP = preferredIP;
                                    } else {
                                        //
                                        // No preferred IP is in the list of floating IPs
                                        // so choose one using krb information. Default is the first one in the list
                                        //
                                        chosenIP = resourceGroupIPs.get(0); 
                                        //
                                        // try to choose by krb information
                                        //
                                        try {
                                            // retainAll keeps only addresses Kerberos reports. It
                                            // changes the list object held in resourceGroupIPMap,
                                            // not a copy. If none remain, the first address of the
                                            // original list stays chosen.
                                            resourceGroupIPs.retainAll(krbIps);
                                            if (!resourceGroupIPs.isEmpty()) {
                                                chosenIP = resourceGroupIPs.get(0);
                                            }
                                            //
                                            // Build a list where IPs are sorted by order of preference:
                                            //  preferred : working krb and a host name other than the IP
                                            //  second preferred : a host name other than the IP
                                            // We choose the first entry.
                                            //
                                            LinkedList<String> candidateResIPs = new LinkedList<>();
                                            // Only addresses with a Kerberos record whose host
                                            // name differs from the address become candidates.
                                            for (String resGroupIp : resourceGroupIPs) {
                                                KrbIp kip = krbIpsMap.get(resGroupIp);
                                                if (null == kip) {
                                                    continue;
                                                }
                                                String dnsResIP = "";
                                                if (!kip.getHostName().equals(kip.getIpAddress())) {
                                                    dnsResIP = kip.getHostName();
                                                }
                                                // A qualifying address with working Kerberos goes to
                                                // the front, and through the next check also to the
                                                // back. So among several such addresses the last one
                                                // seen wins: for A then B the list becomes [B, A, A,
                                                // B] and B is chosen.
                                                if (kip.isKrbStatus() && !dnsResIP.isEmpty()) {
                                                    //
                                                    // put  preferred at the begining
                                                    //
                                                    candidateResIPs.addFirst(resGroupIp); // this is max preference
                                                }
                                                if (!dnsResIP.isEmpty()) {
                                                    //
                                                    // put second preference at the end
                                                    //
                                                    candidateResIPs.addLast(resGroupIp); // this is the second preference
                                                }
                                            }
                                            //
                                            // If the list is not empty choose the top preferred
                                            //
                                            if (!candidateResIPs.isEmpty()) {
                                                // With no candidate, chosenIP keeps the first
                                                // filtered address, or the first address overall.
                                                chosenIP = candidateResIPs.getFirst();
                                            } 
                                        } catch ( Exception ex) {
                                            // A failure during Kerberos ranking leaves chosenIP at
                                            // whatever value it had reached.
                                            if (logger != null) {
                                                logger.error(String.format("Exception populating the cache(KrbIp): %s", resourceGroup), ex);
                                            }
                                        }
                                    }
                            }
                            
                            
                            //
                            // Convert the elementName to the IP for this resourceGroup
                            // 1. try get the name from the the KerbroseIP info. This can be hostname if kerbrose or the Ip
                            // 2. try get the first element in the list. THis is most likely an IP
                            // 3. If all else fails use the chosen IP as the returned value.
                            //
                            if (krbIpsMap.containsKey(chosenIP)) {
                                // The host name Kerberos records for the address; it equals the
                                // address when no separate name is known.
                                elementName = krbIpsMap.get(chosenIP).getHostName();    
                            } else if (resourceGroupIPMap.containsKey(chosenIP)) {
                                elementName = resourceGroupIPMap.get(resGroup).get(0);
                            } else {
                                    elementName = chosenIP;
                            }                        
                        } else {
                            // A group without addresses is cached as an empty string, which is
                            // what the caller then receives.
                            elementName ="";
                        }
                        // Every group gets an entry, so later requests for other groups hit the
                        // cache until their five minutes pass.
                        ipCache.put(resGroup, elementName);
                    }            
                } catch (Exception ex) {
                    if (null != logger) { 
                        logger.error(String.format("Exception populating the cache(loadips): %s", resourceGroup), ex);  
                    }
                    // Rethrowing makes Guava's get fail, so the requested key stays unloaded.
                    throw ex;
                }
            }
            // Guava stores this return value under the requested key; a null here would make get
            // fail.
            return ipCache.getIfPresent(resourceGroup);
        };
        
        try {
            // On a miss Guava calls loadIPs. A checked exception from the loader comes back
            // wrapped in ExecutionException, and runtime failures in an unchecked wrapper.
            return ipCache.get(resourceGroup, loadIPs);
        }
        catch (Exception e) {
            try {
                if (null != logger) {
                    logger.error(String.format("Floating IP not found for resource group: %s", resourceGroup), e);
                }
            } catch (Throwable ex) {
            }
            // Every load failure, including an unknown group, surfaces as a ZebiException carrying
            // the cause.
            throw new ZebiException(String.format("Floating IP not found for resource group %s", resourceGroup), e);
        }
    }

    /**
     * Double-checked creation under the class lock, so exactly one cache is built. It holds at
     * most 100 groups, and each entry expires five minutes after it was written.
     */
    private static Cache<String, String> getIPCache() {
        if (resourceGroupIPCache == null) {
            synchronized (StorageArrayLibrary.class) {
                if (resourceGroupIPCache == null) {
                    resourceGroupIPCache = CacheBuilder.newBuilder()
                            .maximumSize(100)
                            .expireAfterWrite(5, TimeUnit.MINUTES)
                            .build();
                }
            }
        }
        return resourceGroupIPCache;
    }

    /**
     * Returns the management floating IPs as a comma-separated list, or an empty string if there are none.
     *
     * @param clusterService
     * @return
     */
    public static String getControllerManagementIps(ClusterService clusterService) {
        List<String> floatingIPList = clusterService.getManagementLogicalHostnameList();
        if (null != floatingIPList && !  floatingIPList.isEmpty()) {
            return String.join(",", floatingIPList);
        } else {
            return "";
        }
    }

    /**
     * Both getDomainName overloads read and write this cache under the class lock; a Kerberos-only
     * call refreshes a cached value that did not come from Kerberos.
     */
    private static long lastDomainNameUpdate = 0;
    /**
     * An empty or blank value means unknown and forces a refresh on the next call of either
     * overload.
     */
    private static String lastDomainName = "";
    /**
     * True only when the current name came, non-blank, from the Kerberos configuration.
     */
    private static boolean lastDomainNameFromKerberos = false;

    public static synchronized String getDomainName(final boolean kerberosOnly, KerberosAccessService kerberosAccessService, ClusterService clusterService, Logger logger) {
        try {
            long elapsedTime = (System.currentTimeMillis() - lastDomainNameUpdate);
            // The value refreshes when blank, not from Kerberos in Kerberos-only mode, or older
            // than 5 minutes (300000 ms). A blank result is therefore fetched again on every call.
            if (StringUtil.isWhite(lastDomainName) || (kerberosOnly && !lastDomainNameFromKerberos) || (elapsedTime > (5 * 60 * 1000))) {
                try {
                    // The timestamp is taken before the lookups, so even a failed lookup starts a
                    // new five-minute window; a blank result is fetched again anyway because of
                    // the blank check.
                    lastDomainNameUpdate = System.currentTimeMillis();
                    lastDomainName = "";
                    lastDomainNameFromKerberos = false;
                    if (! kerberosOnly) {
                        // The local host name is the fallback. When Kerberos is configured its
                        // domain name replaces it, even if that name is blank. In Kerberos-only
                        // mode without Kerberos configured, the result is "".
                        lastDomainName = clusterService.getLocalHostName();
                    }
                    if (kerberosAccessService.isKerberosConfigured()) {
                        lastDomainName = kerberosAccessService.getKerberosConfig().getDomainName();
                        lastDomainNameFromKerberos = !(StringUtil.isWhite(lastDomainName));
                    }
                } catch (Exception e) {
                    if (null != logger) {
                        logger.debug("Error retrieving domain name", e);
                    }
                }
            }
        } catch (Exception ex) {
            // Clearing the name makes the next call of either overload fetch again.
            lastDomainName = "";
            if (null != logger) {
                logger.error("Unexpected error getting domain name", ex);
            }
        }

        return lastDomainName;
    }

    /* return pair with domain name and whether it was taken from the Kerberos configuration */
    public static synchronized Pair<String, Boolean> getDomainName(KerberosAccessService kerberosAccessService, ClusterService clusterService, Logger logger) {
        final boolean requestKerberoseOnly = false;
        try {
            long elapsedTime = (System.currentTimeMillis() - lastDomainNameUpdate);
            // Refreshes only when the name is blank or older than 300000 ms.
            if (StringUtil.isWhite(lastDomainName) || (elapsedTime > (5 * 60 * 1000))) {
                try {
                    lastDomainNameUpdate = System.currentTimeMillis();
                    lastDomainNameFromKerberos = false;
                    lastDomainName = "";
                    if (! requestKerberoseOnly) {
                        lastDomainName = clusterService.getLocalHostName();
                    }
                    if (kerberosAccessService.isKerberosConfigured()) {
                        lastDomainName = kerberosAccessService.getKerberosConfig().getDomainName();
                        lastDomainNameFromKerberos = !(StringUtil.isWhite(lastDomainName));
                    }
                } catch (Exception e) {
                    if (null != logger) {
                        logger.debug("Error retrieving domain name", e);
                    }
                }
            }
        } catch (Exception ex) {
            lastDomainName = "";
            if (null != logger) {
                logger.error("Unexpected error getting domain name", ex);
            }
        }

        // The flag tells whether the returned name, fresh or cached, came from Kerberos.
        return new Pair<>(lastDomainName, lastDomainNameFromKerberos);
    }

}
