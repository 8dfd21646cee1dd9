package com.selsario.skywalk.snmp.agent;

import com.selsario.skywalk.monitoring.dto.query.UserDataAnalyticsEntity;
import com.selsario.skywalk.monitoring.dto.results.SingleTimestampResult;

import java.util.HashMap;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.snmp4j.smi.UnsignedInteger32;

public class SelsarioSnmpCommon {

	Logger logger = LoggerFactory.getLogger(SelsarioSnmpCommon.class);

    /**
     * Tolerances are in milliseconds: 5000 and 10000.
     */
    public static final int TOLERANCE_FOR_STALE_ANALYTIC_DATA = 5*1000; // 5sec.
    public static final int TOLERANCE_FOR_STALE_SPACE_INFO = 10*1000; // 10sec.
    public static final String SYSTEM_POOL_A = "ZebiSystem-a";
    public static final String SYSTEM_POOL_B = "ZebiSystem-b";

    /**
     * 2^32 - 1, the largest value an SNMP Unsigned32 can hold.
     */
    public static final long UINT32_MAX_VALUE = 4294967295L;

    // Convert to UInt32:
    // null, non-positive or too large values yield 0
    public static UnsignedInteger32 UInt32(Double dbl) {
        if (  (dbl == null) || (dbl <= 0.0) ) {
            return new UnsignedInteger32(0);
        }
        else if (dbl > UINT32_MAX_VALUE) {
            return new UnsignedInteger32(0);
        }
        else {
            // Fractions are truncated, so 3.9 becomes 3. Values that reach here are at most
            // UINT32_MAX_VALUE, so the mask leaves them unchanged. NaN passes both checks and
            // still ends as 0, because its longValue is 0.
            return new UnsignedInteger32( dbl.longValue() & 0xffffffffL);
        }
    }

    /**
     * Only the first element is used. A null or empty array yields 0.
     */
    public static UnsignedInteger32 UInt32(double[] dblArray) {
        if ( (dblArray == null) || (dblArray.length <= 0) ) {
            return new UnsignedInteger32(0);
        }
        else {
            return UInt32(dblArray[0]);
        }
    }

    // Parses the object's string form as a number and converts it into UInt32
    public static UnsignedInteger32 Obj2UInt32(Object obj) {
        if (obj == null) {
            return new UnsignedInteger32(0);
        }
        else {
            // Parsing "12.7" gives 12. A string that is not a number throws NumberFormatException,
            // and values outside the UInt32 range yield 0.
            return UInt32(new Double(obj.toString()));
        }
    }

    // Convert latency result (nano) into a milli
    public static Double latencyToMsec(Double latency) {
        // For example, 2,500,000 ns gives 2.5 ms. A null latency throws NullPointerException on
        // unboxing.
        return (latency/(double)(1000*1000));
    }

    // Convert List<SingleTimestampResult> into a HashMap with key being aggregated filters
    public static HashMap<String, SingleTimestampResult> formulateAnalyticsMap(List<SingleTimestampResult> analyticsList) {
        HashMap<String, SingleTimestampResult> map = new HashMap<String, SingleTimestampResult>();

        analyticsList.forEach(result -> {
            UserDataAnalyticsEntity udae = result.getEntity();
            String pool = udae.getPoolFilter();
            String project = udae.getProjectFilter();
            String dataset = udae.getDatasetFilter();
            // Example key: "p/proj/ds/nfs". A null filter appears as "null" in the key, and a
            // later result with the same key replaces the earlier one.
            String key = pool+"/"+project+"/"+dataset+"/"+udae.getProtocolFilter();
            map.put(key, result);
        });

        return map;
    }

    // Convert List<SingleTimestampResult> into a HashMap with key being the VM filter
    public static HashMap<String, SingleTimestampResult> formulateVMAnalyticsMap(List<SingleTimestampResult> analyticsList) {
        HashMap<String, SingleTimestampResult> map = new HashMap<String, SingleTimestampResult>();


        analyticsList.forEach(result -> {
            UserDataAnalyticsEntity udae = result.getEntity();
            String vmFilter = udae.getVmFilter();
            // A later result with the same VM filter replaces the earlier one. A null filter is
            // kept as a null key.
            map.put(vmFilter, result);
        });

        return map;
    }

}
