/*
 * Holds one IP interface and converts it to and from the comma-separated records of the network
 * script. The String constructor reads a getIPInterfaceList record; toIfconfigParams and
 * toRemoveParams write the set and remove records. The ifconfig name is kept split into linkName
 * and aliasIndex, and equals and hashCode rest on the name rebuilt from them. The netmask is
 * stored only as a prefix length, and getSubnetMask and setSubnetMask convert through cidr2mask
 * and mask2cidr.
 */
package com.selsario.skywalk.network.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;

/**
 * One IP interface (ifconfig name "link" or "link:alias") with its address, prefix length, flags,
 * MTU and IPMP group. Non-persisted interfaces are the floating IPs of the HA cluster; for them the
 * resource group and failover mode come from the cluster resource.
 * <p>
 * Records of the network script (separated by ','):
 * <ul>
 * <li>getIPInterfaceList: ifconfigName,ipAddress,cidrMask,flags (hex),mtu,ipmpGroupName,persisted (1/0)</li>
 * <li>setIPInterfaceList: ifconfigName,ipAddress,cidrMask,ipmpGroupName,mtu,persisted (1/0)</li>
 * <li>removeIPInterfaceList: ifconfigName,removeOptions (UNPLUMB, RESET_IP, RESET_GROUP bits)</li>
 * </ul>
 * Empty values are written as "null".
 */
public class IPInterface implements Serializable {
    private static final long serialVersionUID = 1L;

    public static final String FIELD_SEPARATOR = ",";

    /** Interface flags as in the OS's net/if.h. */
    public static final int IFF_DHCPRUNNING = 0x4000;
    public static final int IFF_FAILED = 0x10000000;
    public static final int IFF_OFFLINE = 0x80000000;
    /**
     * Declared long because this bit lies above bit 31, which is also why the flags field is a
     * long.
     */
    public static final long IFF_FIXEDMTU = 0x1000000000L;

    /** Bits of removeOptions. */
    public static final int UNPLUMB = 1;
    public static final int RESET_IP = 2;
    public static final int RESET_GROUP = 4;

    /** What removeIPInterfaceList does to this interface. */
    public int removeOptions;

    private String linkName;
    /**
     * Zero means the interface has no alias suffix in its ifconfig name.
     */
    private int aliasIndex;
    private String ipAddress;
    private String cidrMask;
    private long flags;
    private int mtu;
    private String ipmpGroupName;
    /**
     * Defaults to true. The String constructor overwrites it from the record's last field.
     */
    private boolean persisted = true;
    private String resourceGroupName;
    private String failoverMode;
    private String hostName;

    public IPInterface() {
    }

    public IPInterface(BaseLink link) {
        this.linkName = link.getLinkName();
    }

    public IPInterface(String ipParams) {
        if (ipParams == null || ipParams.isEmpty()) {
            return;
        }
        // A limit of -1 keeps trailing empty fields, so a record ending in empty values still
        // counts as seven. A null, empty or wrongly sized record leaves every field at its
        // default.
        String[] params = ipParams.split(FIELD_SEPARATOR, -1);
        if (params.length != 7) {
            return;
        }
        setIfconfigName(params[0].trim());
        setIpAddress(value(params[1]));
        setCidrMask(value(params[2]));
        String flagsText = value(params[3]);
        if (flagsText != null) {
            // Flags are parsed as hexadecimal with an optional "0x" prefix. For example, "0x4000"
            // gives 16384, which is IFF_DHCPRUNNING.
            setFlags(Long.parseLong(flagsText.startsWith("0x") ? flagsText.substring(2) : flagsText, 16));
        }
        String mtuText = value(params[4]);
        if (mtuText != null) {
            setMtu(Integer.parseInt(mtuText));
        }
        setIpmpGroupName(value(params[5]));
        // Only the exact text "1", after trimming, marks the interface as persisted; any other
        // value clears it.
        setPersisted("1".equals(params[6].trim()));
    }

    private static String value(String param) {
        param = param.trim();
        // This is the inverse of check: after trimming, both "" and the literal "null" read back
        // as a Java null.
        return (param.isEmpty() || param.equals("null")) ? null : param;
    }

    private static String check(String value) {
        // Missing values are written as the literal "null" so that the record keeps its field
        // count.
        return (value == null || value.isEmpty()) ? "null" : value;
    }

    /**
     * The IPMP group is the parent link when that is a group, or the link itself when it is one.
     */
    public void computeAndSetIpmpGroupName(BaseLink link) {
        // A null link fails both tests and clears the group name.
        if (link instanceof IpmpGroup) {
            ipmpGroupName = link.getLinkName();
        } else if (link != null && link.getParentLink() instanceof IpmpGroup) {
            ipmpGroupName = link.getParentLink().getLinkName();
        } else {
            ipmpGroupName = null;
        }
    }

    /**
     * Null when there is nothing to configure: no address and no IPMP group.
     */
    public String toIfconfigParams() {
        // An interface that has only an IPMP group still gets a record, with "null" in the address
        // field. For alias 1 of net0 with prefix 24, no group, MTU 1500 and persisted, the record
        // ends ",24,null,1500,1".
        if (isEmpty() && (ipmpGroupName == null || ipmpGroupName.isEmpty())) {
            return null;
        }
        StringBuilder params = new StringBuilder();
        params.append(getIfconfigName()).append(FIELD_SEPARATOR);
        params.append(check(ipAddress)).append(FIELD_SEPARATOR);
        params.append(check(cidrMask)).append(FIELD_SEPARATOR);
        params.append(check(ipmpGroupName)).append(FIELD_SEPARATOR);
        params.append(mtu).append(FIELD_SEPARATOR);
        params.append(persisted ? "1" : "0");
        return params.toString();
    }

    public String toRemoveParams() {
        // The options are written as the decimal sum of their bits, so UNPLUMB plus RESET_GROUP on
        // net0 gives "net0,5".
        return getIfconfigName() + FIELD_SEPARATOR + removeOptions;
    }

    /**
     * True without an address (or with 0.0.0.0).
     */
    @JsonIgnore
    public boolean isEmpty() {
        // A whitespace-only address also counts as empty.
        return ipAddress == null || ipAddress.trim().isEmpty() || ipAddress.equals("0.0.0.0");
    }

    /**
     * "24" gives "255.255.255.0". Null for a missing or invalid length.
     */
    public static String cidr2mask(String cidr) {
        int bits;
        try {
            // Catching Exception covers a null argument as well as non-numeric text; both return
            // null.
            bits = Integer.parseInt(cidr.trim());
        } catch (Exception e) {
            return null;
        }
        if (bits < 0 || bits > 32) {
            return null;
        }
        long mask = bits == 0 ? 0 : (0xFFFFFFFFL << (32 - bits)) & 0xFFFFFFFFL;
        return ((mask >> 24) & 0xFF) + "." + ((mask >> 16) & 0xFF) + "." + ((mask >> 8) & 0xFF) + "." + (mask & 0xFF);
    }

    /**
     * "255.255.255.0" gives "24". Null for a missing or invalid mask.
     */
    public static String mask2cidr(String mask) {
        if (mask == null) {
            return null;
        }
        String[] parts = mask.trim().split("\\.");
        if (parts.length != 4) {
            return null;
        }
        int bits = 0;
        try {
            for (String part : parts) {
                bits += Integer.bitCount(Integer.parseInt(part) & 0xFF);
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return String.valueOf(bits);
    }

    public String getIfconfigName() {
        // Alias 2 of net0 yields "net0:2"; alias 0 yields just "net0".
        return aliasIndex == 0 ? linkName : linkName + ":" + aliasIndex;
    }

    public void setIfconfigName(String ifconfigName) {
        // "net0:2" splits into "net0" and 2; a name without a colon resets aliasIndex to 0. A
        // non-numeric suffix throws NumberFormatException.
        int i = ifconfigName == null ? -1 : ifconfigName.indexOf(':');
        if (i < 0) {
            linkName = ifconfigName;
            aliasIndex = 0;
        } else {
            linkName = ifconfigName.substring(0, i);
            aliasIndex = Integer.parseInt(ifconfigName.substring(i + 1));
        }
    }

    public String getLinkName() {
        return linkName;
    }

    public void setLinkName(String linkName) {
        this.linkName = linkName;
    }

    public int getAliasIndex() {
        return aliasIndex;
    }

    public void setAliasIndex(int aliasIndex) {
        this.aliasIndex = aliasIndex;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public String getCidrMask() {
        return cidrMask;
    }

    public void setCidrMask(String cidrMask) {
        this.cidrMask = cidrMask;
    }

    public String getSubnetMask() {
        return cidrMask == null ? null : cidr2mask(cidrMask);
    }

    public void setSubnetMask(String subnetMask) {
        // A mask that mask2cidr rejects leaves cidrMask null.
        this.cidrMask = mask2cidr(subnetMask);
    }

    public long getFlags() {
        return flags;
    }

    public void setFlags(long flags) {
        this.flags = flags;
    }

    public int getMtu() {
        return mtu;
    }

    public void setMtu(int mtu) {
        this.mtu = mtu;
    }

    public String getIpmpGroupName() {
        return ipmpGroupName;
    }

    public void setIpmpGroupName(String ipmpGroupName) {
        this.ipmpGroupName = ipmpGroupName;
    }

    public boolean isPersisted() {
        return persisted;
    }

    public void setPersisted(boolean persisted) {
        this.persisted = persisted;
    }

    public String getResourceGroupName() {
        return resourceGroupName;
    }

    public void setResourceGroupName(String resourceGroupName) {
        this.resourceGroupName = resourceGroupName;
    }

    public String getFailoverMode() {
        return failoverMode;
    }

    public void setFailoverMode(String failoverMode) {
        this.failoverMode = failoverMode;
    }

    /**
     * The host name of the address, when one is known.
     */
    public String getHostName() {
        return hostName;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    @Override
    public boolean equals(Object obj) {
        // Two interfaces with link names are equal when their ifconfig names match, so net0:1 and
        // net0:2 differ. Without a link name, the object falls back to identity, and hashCode
        // below follows the same split.
        if (linkName != null && obj instanceof IPInterface) {
            return getIfconfigName().equals(((IPInterface) obj).getIfconfigName());
        }
        return super.equals(obj);
    }

    @Override
    public int hashCode() {
        return linkName == null ? super.hashCode() : getIfconfigName().hashCode();
    }
}
