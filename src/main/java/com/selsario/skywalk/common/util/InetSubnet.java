package com.selsario.skywalk.common.util;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * A network subnet, expressed as a network address and a CIDR prefix.
 */
public class InetSubnet {
    private final InetAddress address;
    private final byte rawAddress[];
    private final int prefix;
    private final byte rawNetmask[];
    private final InetAddress netmask;

    private InetSubnet(InetAddress address, int prefix)
    {
        this( address, prefix, null );
    }

    /**
     * Stores the network address rather than the given host, with the host bits cleared by the
     * mask. Address and netmask must be the same class, so both raw arrays have equal length.
     */
    private InetSubnet(InetAddress address, int prefix, InetAddress netmask)
    {
        assert( netmask == null || address.getClass() == netmask.getClass() );

        this.prefix = prefix;

        if ( netmask == null ) {
            /* Build raw netmask based on the mask value */
            this.rawNetmask = buildRawNetmask(prefix, address.getAddress());
            InetAddress calculatedNetmask = null;
            try {
                // getByAddress rejects only arrays that are not 4 or 16 bytes long, which cannot
                // happen here.
                calculatedNetmask = InetAddress.getByAddress(rawNetmask);
            }
            catch(UnknownHostException ignore) {
            }
            this.netmask = calculatedNetmask;
        } else {
            /* Store provided netmask */
            this.netmask    = netmask;
            this.rawNetmask = this.netmask.getAddress();
        }

        /* Calculate raw network address */
        rawAddress = address.getAddress();
        for(int i=0; i<rawAddress.length; ++i)
            rawAddress[i] &= rawNetmask[i];

        InetAddress netAddress = null;
        try {
            netAddress = InetAddress.getByAddress(rawAddress);
        }
        catch(UnknownHostException ignore) {
        }
        this.address = netAddress;
    }

    /**
     * Creates an inet subnet object by the specified Inet address
     * and integer prefix. The prefix can be 0 to 32 for a IPv4 address.
     * For a IPv6 address, the prefix must be 0 (equals to /0) to
     * 128 (equals to /128).
     */
    public static InetSubnet getByInetAddress(InetAddress address, int prefix)
    {
        // length << 3 is the address bit count, 32 for IPv4 and 128 for IPv6.
        if(prefix < 0 || prefix > (address.getAddress().length << 3))
            throw new IllegalArgumentException("Mask value "+prefix+" is not valid for "+address.getClass());
        return new InetSubnet(address, prefix);
    }

    /**
     * Creates an inet subnet object by the specified Inet address
     * and inet netmask. The address and netmask must be the same
     * class type.
     */
    public static InetSubnet getByInetAddress(InetAddress address, InetAddress netmask)
    {
        if ( address.getClass() != netmask.getClass() ) {
            throw new IllegalArgumentException("Address and netmask are not the same class.");
        }

        // count number of bits, must be contiguous
        int prefix = 0;
        byte rawAddr[] = netmask.getAddress();
        boolean lookForSet = true;
        for(int i=0; i<rawAddr.length; i++) {
            for(byte bit = (byte) 0x80; bit != 0; bit = (byte)((bit & 0xff) >>> 1)) {
                boolean bitSet = (rawAddr[i]&bit) != 0;
                if ( lookForSet ) {
                    if ( bitSet ) {
                        prefix++;
                    } else {
                        // look for no more set bits, as we've cleared bits
                        lookForSet = false;
                    }
                } else {
                    // now, there should be no more set bits
                    if ( bitSet )
                        throw new IllegalArgumentException("'"+netmask+"' is not a valid netmask.");
                }
            }
        }

        // get the network address
        return new InetSubnet(address, prefix, netmask);
    }

    /** Creates an inet subnet object from the specified Inet address
     * and inet netmask.
     * 
     * The subnet expression can be express by using a CIDR mask:
     * <code>203.0.113.9/24</code>
     * </p>
     * <p>
     * or by address mask:
     * <code>203.0.113.9/255.255.255.0</code>
     * <p>
     */
    public static InetSubnet getByInetAddress(String subnet) {

        try {
            // The limit of 2 splits on the first slash only.
            String strs[] = subnet.trim().split("/", 2);
            if ( strs.length != 2 )
                throw new IllegalArgumentException("'"+subnet+"' is not a valid subnet expression."); 

            // A host name in place of an address is resolved through getByName.
            InetAddress netAddress = InetAddress.getByName(strs[0]);

            // Only a dotted mask is read as a netmask; any other suffix must be a decimal prefix.
            if ( strs[1].indexOf('.') < 0 ) {
                // a cidr
                return InetSubnet.getByInetAddress(netAddress, Integer.parseInt(strs[1]));
            } else {
                // A bitmask
                return InetSubnet.getByInetAddress(netAddress, InetAddress.getByName(strs[1]));
            }
        }catch(Exception w) {
            // Parse, lookup and range errors all surface as IllegalArgumentException, with the
            // cause attached.
            throw new IllegalArgumentException("'"+subnet+"' is not a valid subnet expression.", w);
        }
    }

    /**
     * @return the network address of this object
     */
    public InetAddress getAddress() { return address; }

    /**
     * @return the prefix length
     */
    public int getPrefix() { return prefix; }

    /**
     * generates a newly instantiated, raw address array based on the
     * specified address prefix value.
     *
     * @param cidrPrefix the specified address prefix.
     * @param fromRawAddress a raw address from which the address type can be determined
     * @return a newly initialised raw address representing the cidrPrefix subnet mask for
     *     the fromRawAddress parameter.
     */
    private byte[] buildRawNetmask(int cidrPrefix, byte fromRawAddress[]) {
        byte rawAddr[] = new byte[fromRawAddress.length];
        int bits = -cidrPrefix + 8;
        // Example, prefix 20: bits of -12, -4 and 4 give 0xFF, 0xFF and 0xF0, and the loop stops
        // when bits reaches 12, leaving the rest 0. A negative bits value shifts by 0. Prefix 0
        // runs no iteration, giving an all-zero mask.
        for(int i=0; i<rawAddr.length && bits < 8; i++,bits+=8) {
            rawAddr[i] = (byte)(0xFF << (bits > 0 ? bits : 0));
        }
        return rawAddr;
    }

    /**
     * Gets the netmask of this subnet.
     * 
     * @return the netmask
     */
    public InetAddress getNetmask() {
        return netmask;
    }

    private void checkCompatible(InetAddress address) {
        if (this.address.getClass() !=  address.getClass()) {
            throw new IllegalArgumentException("Not compatible InetAddress class.");
        }
    }

    private void checkCompatible(InetSubnet subnet) {
        if (this.address.getClass() !=  subnet.address.getClass()) {
            throw new IllegalArgumentException("Not compatible InetAddress class.");
        }
    }

    /**
     * The address must be the same class as the subnet, or IllegalArgumentException is thrown.
     */
    public boolean contains(InetAddress address) {
        checkCompatible(address);
        byte rawCheckAddress[] = address.getAddress();        
        for(int i=0; i<rawAddress.length; ++i) {
            if ( rawAddress[i] != (rawCheckAddress[i]&rawNetmask[i]) )
                return false;
        }

        return true;
    }

    public boolean contains(InetSubnet subnet) {
        checkCompatible(subnet);
        // An equal or longer prefix is an equal or narrower range, so containing its network
        // address is enough.
        if (prefix <= subnet.prefix) {
            return contains(subnet.address);
        } else {
            return false;
        }
    }

    /**
     * Prefix-aligned subnets overlap only when one contains the other, so the shorter prefix is
     * tested against the other's network address.
     */
    public boolean overlaps(InetSubnet subnet) {
        checkCompatible(subnet);
        if (prefix <= subnet.prefix) {
            return contains(subnet.address);
        } else {
            return subnet.contains(this.address);
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        } else if ( obj == null || !(obj instanceof InetSubnet) ) {
            return false;
        } else {
            InetSubnet s = (InetSubnet) obj;
            return s.address.equals(this.address) && s.prefix == this.prefix;
        }
    }

    @Override
    public int hashCode() {
        return 31 * address.hashCode() + prefix;
    }

    @Override
    public String toString() {
        return toStringInCidr();
    }

    public String toStringInCidr() {
        return this.address.getHostAddress()+"/"+prefix;
    }

    public String toStringInNetmask() {
        return this.address.getHostAddress()+"/"+getNetmask().getHostAddress();
    }


    /**
     * Calculates the network address of a subnet expression.
     *
     * @param subNetmask a subnet expression in CIDR or address/netmask form
     * @return the network address as a host address string
     */
    public static String calculateNetworkAddress(final String subNetmask) {

        InetSubnet subNet = getByInetAddress(subNetmask);
        return subNet.getAddress().getHostAddress();
    }


}
