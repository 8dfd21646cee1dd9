package com.selsario.wbem.schema.cim;

/**
 * Every value is a compile-time String constant and is copied into each class that reads it, so
 * changing a value means recompiling those classes. CCN_NAME hides any same-named inherited field,
 * and the class named at the access decides which value is read.
 */
public class CIM_DNSSettingDataConstants extends CIM_IPAssignmentSettingDataConstants {
//	CIM_IPAssignmentSettingData represents data required to configure a layer 3 network address, 
//	that is an IP address or a DNS domain name. How the IP address (e.g. static address, DHCP, BOOTP, etc.) 
//	is obtained determines what properties are relevant.
	public static final String CCN_NAME = "CIM_DNSSettingData";
	
	/**
	 * The other DNS properties are read according to this value. 0 (Other) makes DHCPOptionsToUse
	 * valid and DNSServerAddresses ignored, 1 (Static) applies DNSServerAddresses, and 2 (Client
	 * Specified) enables RequestedHostname and DomainName.
	 */
	public static final String CPN_ADDRESSORIGIN = "AddressOrigin";
	
//	This property is used to specify the domain name part of the network address when the AddressOrigin property is set to 2 (Client Specified) and
//	the RequrestedHostName property is set.  Otherwise, this property value is ignored. How the domain name is obtained is determined by the DhcpOptionsToUse property.
	public static final String CPN_DOMAINNAME = "DomainName";
	
//	This property is used to specify the host name part of the network address when the AddressOrigin property is set to 2 (Client Specified).
//	Otherwise, this property value is ignored.
	public static final String CPN_REQUESTEDHOSTNAME = "RequestedHostname";
	
//	This property indicates whether the host name should be suffixed with the domain name in DNS registrations.  
//	This property is valid only when both the RequestedHostName and DomainName properties are populated. In all other cases this property value is ignored.
	public static final String CPN_USESUFFIXWHENREGISTERING = "UseSuffixWhenRegistering";
	
//	This property indicates whether the network adapter should register its address in DNS.
	public static final String CPN_REGISTERTHISCONNECTIONSADDRESS = "RegisterThisConnectionsAddress";
	
//	This property defines the array of DNS server addresses.  
//	This property is ignored when the AddressOrigin property has a value of 0 (Other), indicating that the DNS server may have been obtained through DHCP or some other means.  
//	When the AddressOrigin property has a value of 1 (Static), then this property will be used to populate the underlying network interface. 
	public static final String CPN_DNSSERVERADDRESSES = "DNSServerAddresses";
	
//	This property defines additional DNS and NetBIOS information retrieved from a DHCP server. 
//	This property is valid only when the AddressOrigin property has a value of 0 (Other). 
//	In all other cases, this property value is ignored.
	public static final String CPN_DHCPOPTIONSTOUSE = "DHCPOptionsToUse";
}
