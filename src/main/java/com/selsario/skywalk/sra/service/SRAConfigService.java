/*
 * Keeps the SRA list of excluded storage subnets as one comma-joined CIDR string in a persistent
 * property, plus a parsed copy cached in memory, and derives the configured subnets from the
 * cluster's floating IPs. Reads go through getExcludedSubnetList, which re-parses only when the
 * stored string differs from the last one seen, and returns a clone. Add and delete take that
 * clone, change it, and write it back through updateExcludedSubnetList, which refreshes the cache
 * on success and clears it on failure. These three methods synchronize on the instance, so cache
 * reads and writes do not interleave; the String variants only parse input and format the results.
 */
package com.selsario.skywalk.sra.service;

import com.selsario.skywalk.common.exception.ZebiErrorCode;
import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.common.service.BaseService;
import com.selsario.skywalk.common.spring.Logging;
import com.selsario.skywalk.common.util.InetSubnet;
import com.selsario.skywalk.common.util.StringUtil;
import com.selsario.skywalk.ha.dto.Resource;
import com.selsario.skywalk.ha.service.ClusterService;
import com.selsario.skywalk.system.service.CommonInfoService;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.flex.remoting.RemotingDestination;
import org.springframework.flex.remoting.RemotingInclude;
import org.springframework.stereotype.Service;

/**
 * This service class provides data structure for SRA service to
 * query and modify its configurations. It builds upon
 * {@link CommonInfoService} in order to provide persistent configurations.
 */
@Service("sraConfigService")
@RemotingDestination
public class SRAConfigService extends BaseService implements ISRAConfigService {

    /**
     * Used both to join subnets when writing the property and to split it when reading, so both
     * sides must keep the same separator.
     */
    public static final String               DELIMITER         = ",";

    @Logging
    protected Logger                         logger;

    @Autowired
    private CommonInfoService                infoService;

    @Autowired
    private ClusterService                   clusterService;

    /**
     * The property string that latestSubnetList was built from, used as the cache key; it is set
     * to null when a write fails.
     */
    private String                           latestExString;

    private ArrayList<InetSubnet>             latestSubnetList   = new ArrayList<InetSubnet>();

    /**
     * Any entry that InetSubnet rejects is logged and dropped rather than failing the whole read,
     * so the result can hold fewer subnets than the string has entries.
     */
    private ArrayList<InetSubnet> parseExcludedSubnetList(String exString) {
        String[] subnetStrArray = exString.split(DELIMITER);

        ArrayList<InetSubnet> subnetList = new ArrayList<InetSubnet>();
        for (String subnetStr : subnetStrArray) {
            try {
                InetSubnet subnet = InetSubnet.getByInetAddress(subnetStr);
                subnetList.add(subnet);
            } catch (Exception e) {
                logger.warn("Unexpected exception when parsing \"{}\" in SRA excluded subnets:{}",
                        subnetStr, exString, e);
            }
        }

        return subnetList;
    }

    /**
     * Each subnet is followed by the delimiter, so two subnets give "A,B,"; String.split drops the
     * trailing empty piece, and parsing returns the same two subnets.
     */
    private String buildExcludedSubnetList(List<InetSubnet> subnetList) {
        StringBuilder sb = new StringBuilder();
        for (InetSubnet subnet : subnetList) {
            sb.append(subnet.toStringInCidr());
            sb.append(DELIMITER);
        }
        return sb.toString();
    }

    private void updateExcludedSubnetList(List<InetSubnet> subnetList) {
        String exString = buildExcludedSubnetList(subnetList);
        // The property is written before the cache is touched, so the cache only ever reflects a
        // value that was stored.
        try {
            infoService.setProperty("sra_storage_port_excludes", exString,
                    true);
        } catch (Exception e) {
            logger.warn("Failed to update {} to database.",
                    "sra_storage_port_excludes", e);
            // Clearing both cache fields means the next read compares against null and parses
            // whatever the property really holds, instead of trusting a list that was never saved.
            this.latestExString = null;
            this.latestSubnetList = new ArrayList<InetSubnet>();
            throw e;
        }
        this.latestExString = exString;
        // A fresh list is built instead of keeping the caller's list, so later edits by the caller
        // do not change the cache.
        this.latestSubnetList = new ArrayList<InetSubnet>();
        this.latestSubnetList.addAll(subnetList);
    }

    @Override
    @RemotingInclude
    public synchronized List<InetSubnet> getExcludedSubnetList() {
        String exString = infoService.getProperty("sra_storage_port_excludes");
        // Comparing strings avoids re-parsing on every call; a change made elsewhere to the
        // property is picked up on the next read.
        if (!StringUtil.equals(exString, latestExString)) {
            // We have not parsed the newly updated string, let's update our
            // subnet list.
            latestExString = exString;
            latestSubnetList = parseExcludedSubnetList(exString);
        }

        // The clone lets add and delete edit the returned list freely without altering the cache;
        // the InetSubnet objects inside are still shared.
        return (List<InetSubnet>) latestSubnetList.clone();
    }
    
    /**
     * Keeps input order, so the strings line up index for index with the subnet list.
     */
    List<String> convertSubnetListToCidr(List<InetSubnet> subnetList){
    	List<String> listCidr = new ArrayList<String>();
    	for(InetSubnet s : subnetList){
    		listCidr.add(s.toStringInCidr());
    	}
    	return listCidr;
    }
    
    List<String> convertSubnetListToNetmask(List<InetSubnet> subnetList){
    	List<String> listNetmask = new ArrayList<String>();
    	for(InetSubnet s : subnetList){
    		listNetmask.add(s.toStringInNetmask());
    	}
    	return listNetmask;
    }

    @Override
    @RemotingInclude
    public List<String> getExcludedSubnetListInCidr() {
        List<InetSubnet> subnetList = getExcludedSubnetList();
        return convertSubnetListToCidr(subnetList);
    }

    @Override
    @RemotingInclude
    public List<String> getExcludedSubnetListInNetmask() {
        List<InetSubnet> subnetList = getExcludedSubnetList();
        return convertSubnetListToNetmask(subnetList);
    }

    @Override
    @RemotingInclude
    public synchronized List<InetSubnet> addExcludedSubnet(InetSubnet subnet) {
        List<InetSubnet> subnetList = getExcludedSubnetList();
        for (InetSubnet s : subnetList) {
            if (s.overlaps(subnet)) {
                throw new ZebiException("Failed to add \"" + subnet.toStringInCidr()
                        + "\" into exclude subnet list becasue it overlapps with "
                        + s.toStringInCidr() + ".", ZebiErrorCode.EZEBI_RESOURCE_EXIST);
            }
        }

        // The returned list is the updated clone, so callers see the new subnet at the end.
        subnetList.add(subnet);
        updateExcludedSubnetList(subnetList);
        return subnetList;
    }

    @Override
    @RemotingInclude
    public List<String> addExcludedSubnetInCidr(String subnet) {
        InetSubnet subnetObj = InetSubnet.getByInetAddress(subnet);
        return convertSubnetListToCidr(addExcludedSubnet(subnetObj));
    }

    @Override
    @RemotingInclude
    public List<String> addExcludedSubnetInNetmask(String subnet) {
        InetSubnet subnetObj = InetSubnet.getByInetAddress(subnet);
        return convertSubnetListToNetmask(addExcludedSubnet(subnetObj));
    }

    @Override
    @RemotingInclude
    public synchronized List<InetSubnet> deleteExcludedSubnet(InetSubnet subnet) {
        List<InetSubnet> subnetList = getExcludedSubnetList();
        for (InetSubnet s : subnetList) {
            // Matching uses equals, so a subnet that only overlaps an entry is not removed and
            // ends in the not-found error below.
            if (s.equals(subnet)) {
                // Removing inside the for-each is allowed here only because the method returns
                // right after, before the iterator advances again.
                subnetList.remove(s);
                updateExcludedSubnetList(subnetList);
                return subnetList;
            }
        }

        throw new ZebiException("Failed to delete \"" + subnet.toStringInCidr()
                + "\" from exclude subnet list.", ZebiErrorCode.EZEBI_RESOURCE_NOT_FOUND);
    }

    @Override
    @RemotingInclude
    public List<String> deleteExcludedSubnetInCidr(String subnet) {
        InetSubnet subnetObj = InetSubnet.getByInetAddress(subnet);
        return convertSubnetListToCidr(deleteExcludedSubnet(subnetObj));
    }

    @Override
    @RemotingInclude
    public List<String> deleteExcludedSubnetInNetmask(String subnet) {
        InetSubnet subnetObj = InetSubnet.getByInetAddress(subnet);
        return convertSubnetListToNetmask(deleteExcludedSubnet(subnetObj));
    }
    
    /**
     * Each floating IP resource gives "networkAddress/netmask" text; excluded subnets are then
     * removed by exact string match against their netmask form, so both must be written in the
     * same way for an exclusion to apply.
     */
    @RemotingInclude
    public Set<String> getConfigSubnetList()
    {
		// The TreeSet sorts the results and merges floating IPs that fall in the same network into
		// one entry.
		Set<String> inetSet = new TreeSet<String>();

		List<Resource> floatingIpList = clusterService.getFloatingIpList();
		
		List<String> excludedSubnetList = getExcludedSubnetListInNetmask();

		for (Resource resource : floatingIpList) {

			try {
				String networkAddress = InetSubnet.calculateNetworkAddress(resource.getHostname() 
																	+ "/" + resource.getNetmask());
				inetSet.add(networkAddress + "/" + resource.getNetmask());
				
			} catch (Exception e) {
				// A resource whose address cannot be computed is logged and left out; the
				// remaining resources are still returned.
				logger.error("Exception happened while calculating network address for resource {} ",
						resource.getHostname(), e);
			}
		}

		inetSet.removeAll(excludedSubnetList);
		
		return inetSet;
    }

}
