package com.selsario.solaris.lib.dladm.jna;

/**
 * Status codes are mapped by ordinal, as in dladm_handle_t.initHandle, so each constant's position
 * must equal the libdladm code in its trailing comment. Adding, removing or reordering a constant
 * shifts every later code. New codes belong only at the end, in library order. A code of 84 or
 * more has no constant, so values()[code] throws ArrayIndexOutOfBoundsException.
 */
public enum dladm_status_t {
	    /**
	     * Must stay at ordinal 0; it is the only status initHandle accepts as success.
	     */
	    DLADM_STATUS_OK,	/*  0 successful call */
	    DLADM_STATUS_BADARG,	/*  1 invalid argument */
	    DLADM_STATUS_FAILED,	/*  2 generic failure */
	    DLADM_STATUS_TOOSMALL,	/*  3 value too small */
	    DLADM_STATUS_NOTSUP,	/*  4 operation not supported */
	    DLADM_STATUS_NOTFOUND,	/*  5 object not found */
	    DLADM_STATUS_BADVAL,	/*  6 invalid value been set */
	    DLADM_STATUS_NOMEM,	/*  7 memory is not enough */
	    DLADM_STATUS_EXIST,	/*  8 object already exists */
	    DLADM_STATUS_LINKINVAL,	/*  9 invalid link */
	    DLADM_STATUS_PROPRDONLY,	/* 10 property is read-only */
	    DLADM_STATUS_BADVALCNT, 	/* 11 too many valued specified */
	    DLADM_STATUS_DBNOTFOUND,	/* 12 link property database not found */
	    DLADM_STATUS_DENIED,	/* 13 permission denied */
	    DLADM_STATUS_IOERR,	/* 14 I/O error */
	    DLADM_STATUS_TEMPONLY,	/* 15 temporary change not allowed */
	    DLADM_STATUS_TIMEDOUT,	/* 16 operation timed out */
	    DLADM_STATUS_ISCONN,	/* 17 connection already established */
	    DLADM_STATUS_NOTCONN,	/* 18 no link connection yet */
	    DLADM_STATUS_REPOSITORYINVAL,	/* 19 repository content is corrupt */
	    DLADM_STATUS_MACADDRINVAL,	/* 20 invalid MAC address */
	    DLADM_STATUS_KEYINVAL,	/* 21 bad key */
	    DLADM_STATUS_INVALIDMACADDRLEN,	/* 22 MAC address length is invalid */
	    DLADM_STATUS_INVALIDMACADDRTYPE,	/* 23 MAC address type invalid */
	    DLADM_STATUS_LINKBUSY,	/* 24 link is busy */
	    DLADM_STATUS_VIDINVAL,	/* 25 invalid VLAN ID */
	    DLADM_STATUS_NONOTIF,	/* 26 no notification to daemon */
	    DLADM_STATUS_TRYAGAIN,	/* 27 please retry */
	    DLADM_STATUS_IPTUNTYPE,	/* 28 invalid IP tunnel secondary type */
	    DLADM_STATUS_IPTUNTYPEREQD,	/* 29 IP tunnel secondary type required */
	    DLADM_STATUS_BADIPTUNLADDR,	/* 30 invalid IP tunnel local address */
	    DLADM_STATUS_BADIPTUNRADDR,	/* 31 invalid IP tunnel remote address */
	    DLADM_STATUS_ADDRINUSE,	/* 32 address already in use */
	    DLADM_STATUS_BADTIMEVAL,	/* 33 invalid time value */
	    DLADM_STATUS_INVALIDMACADDR,	/* 34 MAC address invalid */
	    DLADM_STATUS_INVALIDMACADDRNIC,	/* 35 MAC address does not belong to NIC */
	    DLADM_STATUS_INVALIDMACADDRINUSE,	/* 36 MAC address already in use */
	    /**
	     * Codes 37 to 42 have no description but still hold their positions. Dropping any of them
	     * would shift BADCPUID and every later constant to the wrong code.
	     */
	    DLADM_STATUS_MACFACTORYSLOTINVALID,	/* 37 */
	    DLADM_STATUS_MACFACTORYSLOTUSED,	/* 38 */
	    DLADM_STATUS_MACFACTORYSLOTALLUSED,	/* 39 */
	    DLADM_STATUS_MACFACTORYNOTSUP,	/* 40 */
	    DLADM_STATUS_INVALIDMACPREFIX,	/* 41 */
	    DLADM_STATUS_INVALIDMACPREFIXLEN,	/* 42 */
	    DLADM_STATUS_BADCPUID,	/* 43 invalid CPU ID */
	    DLADM_STATUS_CPUERR,	/* 44 cannot access CPU information */
	    DLADM_STATUS_CPUNOTONLINE,	/* 45 CPU not online */
	    DLADM_STATUS_BADRANGE,	/* 46 out of range */
	    DLADM_STATUS_TOOMANYELEMENTS,	/* 47 too many elements specified */
	    DLADM_STATUS_DB_NOTFOUND,	/* 48 DB does not exist */
	    DLADM_STATUS_DB_PARSE_ERR,	/* 49 Error while parsing DB */
	    DLADM_STATUS_PROP_PARSE_ERR,	/* 50 Error while parsing prop val */
	    DLADM_STATUS_ATTR_PARSE_ERR,	/* 51 Error while parsing attr val */
	    DLADM_STATUS_FLOW_DB_ERR,	/* 52 Error while querying flow db */
	    DLADM_STATUS_FLOW_DB_OPEN_ERR,	/* 53 Error while opening flow db */
	    DLADM_STATUS_FLOW_DB_PARSE_ERR,	/* 54 Error while parsing flow db */
	    DLADM_STATUS_FLOWPROP_DB_PARSE_ERR,	/* 55 Error while parsing flowprop db */
	    DLADM_STATUS_FLOW_ADD_ERR,	/* 56 error creating dynamic flow */
	    DLADM_STATUS_FLOW_WALK_ERR,	/* 57 error when walking flows */
	    DLADM_STATUS_FLOW_IDENTICAL,	/* 58 identical dynamic flow exists */
	    DLADM_STATUS_FLOW_INCOMPATIBLE,	/* 59 incompatible dynamic flow exists */
	    DLADM_STATUS_FLOW_EXISTS,	/* 60 active flows exist */
	    DLADM_STATUS_PERSIST_FLOW_EXISTS,	/* 61 persistent flows exist */
	    DLADM_STATUS_INVALID_IP,	/* 62 Invalid IP Address */
	    DLADM_STATUS_INVALID_PREFIXLEN,	/* 63 Invalid Prefix length */
	    DLADM_STATUS_INVALID_PROTOCOL,	/* 64 Invalid Protocol */
	    DLADM_STATUS_INVALID_PORT,	/* 65 Invalid Port number */
	    DLADM_STATUS_INVALID_DSF,	/* 66 Invalid Differentiated Serv field */
	    DLADM_STATUS_INVALID_DSFMASK,	/* 67 Invalid Serv field mask */
	    DLADM_STATUS_INVALID_MACMARGIN,		/* 68 Invalid MAC margin  */
	    DLADM_STATUS_NOTDEFINED,	/* 69 dedicated properties undefined */
	    DLADM_STATUS_BADPROP,	/* 70 request property not valid     */
	    DLADM_STATUS_MINMAXBW,	/* 71 request actual bandwidth is 0 */
	    DLADM_STATUS_NO_HWRINGS, /* 72 Datalink does not have H/W rings */
	    DLADM_STATUS_PERMONLY,  /* 73 Property modification not allowed */
	    DLADM_STATUS_OPTMISSING, /*74 required option was missing for ops*/
	    DLADM_STATUS_POOLCPU, /* 75 Property modification not allowed on CPUs configured for a pool */
	    DLADM_STATUS_INVALID_PORT_INSTANCE, /* 76 invalid port plumbed */
	    DLADM_STATUS_PORT_IS_DOWN, /* 77 doing an operation on a port which is down */
	    DLADM_STATUS_PKEY_NOT_PRESENT, /* 78 pkey doesn't exist */
	    DLADM_STATUS_PARTITION_EXISTS, /* 79 partition already linkcreated on the port */
	    DLADM_STATUS_INVALID_PKEY, /* 80 invalid pkey value */
	    DLADM_STATUS_NO_IB_HW_RESOURCE, /* 81 no more resources to support new partition */
	    DLADM_STATUS_INVALID_PKEY_TBL_SIZE, /* 82 invalid P_Key table size */
	    DLADM_STATUS_PORT_NOPROTO, /* 83 port P_Key is not associated with protocol */
}
