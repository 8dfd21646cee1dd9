/*
 * Names the SNIA_LocallyAccessibleFileSystemSetting class and its many setting properties,
 * extending CIM_SettingDataConstants. The names fall into groups: failure and retry handling,
 * enabled state, caching and buffer sizes, attribute caching, and read, write, lock and access
 * preferences. Callers read or set a setting by passing one of these strings as the property key.
 */
package com.selsario.wbem.schema.snia;

import com.selsario.wbem.schema.cim.CIM_SettingDataConstants;

public class SNIA_LocallyAccessibleFileSystemSettingConstants extends CIM_SettingDataConstants {

    public final static String CCN_NAME = "SNIA_LocallyAccessibleFileSystemSetting";

    // property names
    public final static String CPN_FAILUREPOLICY = "FailurePolicy";
    public final static String CPN_RETRIESMAX = "RetriesMax";
    public final static String CPN_INITIALENABLEDSTATE = "InitialEnabledState";
    public final static String CPN_OTHERENABLEDSTATE = "OtherEnabledState";
    public final static String CPN_REQUESTRETRYPOLICY = "RequestRetryPolicy";
    public final static String CPN_TRANSMISSIONRETRIESMAX = "TransmissionRetriesMax";
    public final static String CPN_RETRANSMISSIONTIMEOUTMIN = "RetransmissionTimeoutMin";
    public final static String CPN_CACHINGOPTIONS = "CachingOptions";
    public final static String CPN_BUFFERSSUPPORT = "BuffersSupport";
    /**
     * Read and write buffer sizes come as Min and Max pairs. These constants only name the bounds;
     * nothing here keeps a Min below its Max or gives a unit.
     */
    public final static String CPN_READBUFFERSIZEMIN = "ReadBufferSizeMin";
    public final static String CPN_READBUFFERSIZEMAX = "ReadBufferSizeMax";
    public final static String CPN_WRITEBUFFERSIZEMIN = "WriteBufferSizeMin";
    public final static String CPN_WRITEBUFFERSIZEMAX = "WriteBufferSizeMax";
    public final static String CPN_ATTRIBUTECACHING = "AttributeCaching";
    public final static String CPN_ATTRIBUTECACHINGOBJECTS = "AttributeCachingObjects";
    /**
     * AttributeCachingTimeMin and AttributeCachingTimeMax follow the same Min and Max pattern as
     * the buffer sizes.
     */
    public final static String CPN_ATTRIBUTECACHINGTIMEMIN = "AttributeCachingTimeMin";
    public final static String CPN_ATTRIBUTECACHINGTIMEMAX = "AttributeCachingTimeMax";
    public final static String CPN_READWRITEPOLICY = "ReadWritePolicy";
    public final static String CPN_LOCKPOLICY = "LockPolicy";
    public final static String CPN_ENABLEONSYSTEMSTART = "EnableOnSystemStart";
    public final static String CPN_READWRITEPREF = "ReadWritePref";
    public final static String CPN_EXECUTEPREF = "ExecutePref";
    public final static String CPN_ROOTACCESSPREF = "RootAccessPref";

}
