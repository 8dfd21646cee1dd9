package com.selsario.skywalk.sra.service;

import com.selsario.skywalk.common.util.InetSubnet;

import java.util.List;

/**
 * Three views of one excluded subnet list: InetSubnet objects, CIDR strings and IP-netmask
 * strings. Each add or delete returns the whole list after the change, in the same form as its
 * argument. The string forms are equivalent: prefix /16 means 16 leading one bits, which is
 * netmask 255.255.0.0.
 */
public interface ISRAConfigService {

    /**
     * @return the excluded subnets' list.
     */
    List<InetSubnet> getExcludedSubnetList();

    /**
     * @return the excluded subnets' list in CIDR form.
     */
    List<String> getExcludedSubnetListInCidr();

    /**
     * @return the excluded subnets' list in IP-netmask form.
     */
    List<String> getExcludedSubnetListInNetmask();

    /**
     * Add a new excluded subnet to list.
     *
     * @param subnet Subnet to be added.
     * @return the excluded subnets' list.
     */
    List<InetSubnet> addExcludedSubnet(InetSubnet subnet);

    /**
     * Add a new excluded subnet to list.
     *
     * @param cidr Subnet to be added, in CIDR form (i.e., '1.2.3.4/16').
     * @return the excluded subnets' list in CIDR form.
     */
    List<String> addExcludedSubnetInCidr(String cidr);

    /**
     * Add a new excluded subnet to list.
     *
     * @param netmask Subnet to be added, in IP-netmask form (i.e., '1.2.3.4 255.255.0.0').
     * @return the excluded subnets' list in IP-netmask form.
     */
    List<String> addExcludedSubnetInNetmask(String netmask);

    /**
     * Delete an existing excluded subnet from list.
     *
     * @param subnet Subnet to be deleted.
     * @return the excluded subnets' list.
     */
    List<InetSubnet> deleteExcludedSubnet(InetSubnet subnet);

    /**
     * Delete an existing excluded subnet from list.
     *
     * @param cidr Subnet to be deleted, in CIDR form (i.e., '1.2.3.4/16').
     * @return the excluded subnets' list in CIDR form.
     */
    List<String> deleteExcludedSubnetInCidr(String cidr);

    /**
     * Delete an existing excluded subnet from list.
     *
     * @param netmask Subnet to be deleted, in IP-netmask form (i.e., '1.2.3.4 255.255.0.0').
     * @return the excluded subnets' list in IP-netmask form.
     */
    List<String> deleteExcludedSubnetInNetmask(String netmask);
}
