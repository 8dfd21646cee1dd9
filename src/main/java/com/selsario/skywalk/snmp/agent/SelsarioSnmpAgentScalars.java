/*
 * Publishes storage-array identity, controller and performance figures as SNMP scalar managed
 * objects. Each is an inner MOScalar subclass built from an OID and access mode that the caller
 * supplies. Most of them recompute their value on each getValue call from the shared
 * SNMPAccessService (cluster, system info, HA, analytics, disk and pool services), store it with
 * setValue and then return the stored object. Where a lookup yields nothing, or throws inside a
 * catch block, the value from the earlier read is returned instead. Controller scalars use the
 * isControllerA flag, which the constructor resolves once, to map the local and peer nodes to A
 * and B. Performance scalars sum keyed analytics values, weight them, or take the first live
 * result for one protocol, then truncate the double into an unsigned 32-bit value.
 */
package com.selsario.skywalk.snmp.agent;

import com.selsario.skywalk.maintenance.dto.Disk;
import com.selsario.skywalk.monitoring.collectors.cache.AnalyticsKey;
import com.selsario.skywalk.monitoring.collectors.system.CPUMonitorCollector;
import com.selsario.skywalk.monitoring.dto.query.enums.ProtocolType;
import com.selsario.skywalk.monitoring.dto.results.SingleTimestampResult;
import com.selsario.skywalk.monitoring.dto.results.SingleTimestampResultContainer;
import com.selsario.skywalk.project.dto.Pool;
import com.selsario.skywalk.snmp.service.SNMPAccessService;

import java.util.HashMap;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.snmp4j.agent.MOAccess;
import org.snmp4j.agent.mo.MOScalar;
import org.snmp4j.smi.IpAddress;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UnsignedInteger32;

/**
 * Holds the state that every inner scalar reads. The scalars are non-static inner classes with
 * package-private constructors, so code in this package creates them as instance.new
 * ArrayHostName(oid, access) and similar, and each one reads this instance's service and
 * controller flag.
 */
public class SelsarioSnmpAgentScalars {
    /**
     * Instance logger, used by the constructor and by the catch blocks of the scalars that trap
     * lookup failures.
     */
    Logger logger = LoggerFactory.getLogger(SelsarioSnmpAgentScalars.class);
    /**
     * Dereferenced by the refreshing scalars on each read. It is assigned before the
     * controller-role lookup, so it is kept even when that lookup throws.
     */
    private SNMPAccessService snmpAccessService;
    /**
     * True when the local node is controller A. It is assigned only in the constructor, so the A/B
     * mapping of names, addresses and uptimes follows the role at construction time. It stays
     * false if the role lookup throws.
     */
    private boolean isControllerA = false;

    /**
     * Stores the service, then asks system info for the controller role. Any Exception is logged
     * and swallowed, so construction does not fail because of it, and the role falls back to
     * false, which reports this node as controller B.
     */
    public SelsarioSnmpAgentScalars(SNMPAccessService snmpAccessService) {

        try {
            this.snmpAccessService = snmpAccessService;
            // If this throws, isControllerA stays false. ControllerAName then reports the peer
            // host name and ControllerBName reports the local one.
            isControllerA = snmpAccessService.systemInfoService.isControllerA();
        } catch (Exception ex) {
            logger.error("SelsarioSnmpAgentScalars ctor error : ", ex);
        }
    }

    /**
     * Converts a possibly null double into an SNMP unsigned 32-bit value. Null gives 0. Otherwise
     * Double.intValue truncates toward zero, so 7.9 becomes 7, NaN becomes 0, and anything above
     * 2147483647 is clamped to 2147483647 before it is wrapped.
     */
    private UnsignedInteger32 UInt32(Double dbl) {
        if (dbl != null) {
            return new UnsignedInteger32(dbl.intValue());
        }
        return new UnsignedInteger32(0);
    }

    protected Double latencyToMsec(Double latency) {
        return latency / 1000000.0;
    }

    /**
     * Reports the array management host name, fetched from the cluster service on each read and
     * held in the base scalar.
     */
    public class ArrayHostName extends MOScalar<OctetString> {
        ArrayHostName(OID oid, MOAccess ma) {
            super(oid, ma, new OctetString());
        }

        @Override
        public OctetString getValue() {
            // setValue runs before super.getValue so that the name just fetched is what gets
            // returned. Swapping the two calls would return the name stored by the previous read.
            setValue(new OctetString(snmpAccessService.clusterService.getArrayManagementHostName()));
            return super.getValue();
        }

        /**
         * Plain delegation: the base class stores the value and returns its own status code. The
         * other scalars' setValue overrides behave the same way.
         */
        @Override
        public int setValue(OctetString os) {
            return super.setValue(os);
        }
    }

    /**
     * Same refresh-then-return pattern as the host name, except that the management address string
     * is parsed into an IpAddress. Until the first read, the default-constructed address is held.
     */
    public class ArrayManagementIP extends MOScalar<IpAddress> {
        ArrayManagementIP(OID oid, MOAccess ma) {
            super(oid, ma, new IpAddress());
        }

        @Override
        public IpAddress getValue() {
            // The address is fetched and parsed again on each read, so a changed management
            // address appears on the next poll without rebuilding the scalar.
            setValue(new IpAddress(snmpAccessService.clusterService.getArrayManagementAddress()));
            return super.getValue();
        }

        @Override
        public int setValue(IpAddress ip) {
            return super.setValue(ip);
        }
    }

    /**
     * Reports the appliance model and revision as a single text value built on each read.
     */
    public class ArrayHardwareModel extends MOScalar<OctetString> {
        ArrayHardwareModel(OID oid, MOAccess ma) {
            super(oid, ma, new OctetString());
        }

        @Override
        public OctetString getValue() {
            // Model and revision are joined with one space, so a model X and revision 3 give "X
            // 3". A null from either getter is rendered as the text null by string concatenation.
            setValue(new OctetString(snmpAccessService.systemInfoService.getApplianceModel() + " " + snmpAccessService.systemInfoService.getApplianceRevision()));
            return super.getValue();
        }

        @Override
        public int setValue(OctetString os) {
            return super.setValue(os);
        }
    }

    /**
     * Reports the software version string obtained through the HA upgrade service.
     */
    public class ArraySoftwareVersion extends MOScalar<OctetString> {
        ArraySoftwareVersion(OID oid, MOAccess ma) {
            super(oid, ma, new OctetString());
        }

        @Override
        public OctetString getValue() {
            // The system role is granted before the version is read; keep this call first if the
            // lookup is moved or replaced.
            snmpAccessService.authService.grantSystemRole();
            setValue(new OctetString(snmpAccessService.haUpgrade.getZebiVersion()));
            return super.getValue();
        }

        @Override
        public int setValue(OctetString os) {
            return super.setValue(os);
        }
    }

    /**
     * Reports the management GUID from the cluster service, refreshed on each read like the other
     * identity scalars.
     */
    public class ArrayGUID extends MOScalar<OctetString> {
        ArrayGUID(OID oid, MOAccess ma) {
            super(oid, ma, new OctetString());
        }

        @Override
        public OctetString getValue() {
            // The false argument is fixed here, so an SNMP manager cannot vary it.
            setValue(new OctetString(snmpAccessService.clusterService.getManagementGuid(false)));
            return super.getValue();
        }

        @Override
        public int setValue(OctetString os) {
            return super.setValue(os);
        }
    }

    /**
     * Maps the local/peer split onto fixed A/B naming using isControllerA. On controller A the
     * local host name is A; on controller B the peer host name is A.
     */
    public class ControllerAName extends MOScalar<OctetString> {
        ControllerAName(OID oid, MOAccess ma) {
            super(oid, ma, new OctetString());
        }

        @Override
        public OctetString getValue() {
            // With isControllerA false, including after a failed role lookup in the constructor,
            // the peer name is published as controller A.
            if (isControllerA) {
                setValue(new OctetString(snmpAccessService.clusterService.getLocalHostName()));
            } else {
                setValue(new OctetString(snmpAccessService.clusterService.getPeerHostName()));
            }
            return super.getValue();
        }

        @Override
        public int setValue(OctetString os) {
            return super.setValue(os);
        }
    }

    /**
     * Publishes controller A's address using the same local/peer choice as ControllerAName.
     */
    public class ControllerAIPAddr extends MOScalar<IpAddress> {
        ControllerAIPAddr(OID oid, MOAccess ma) {
            super(oid, ma, new IpAddress());
        }

        @Override
        public IpAddress getValue() {
            // The branch must match ControllerAName's, so that the name and address scalars
            // describe the same node.
            if (isControllerA) {
                setValue(new IpAddress(snmpAccessService.clusterService.getLocalHostAddress()));
            } else {
                setValue(new IpAddress(snmpAccessService.clusterService.getPeerHostAddress()));
            }
            return super.getValue();
        }

        @Override
        public int setValue(IpAddress ip) {
            return super.setValue(ip);
        }
    }

    /**
     * Publishes controller A's uptime text from the HA service.
     */
    public class ControllerAUptime extends MOScalar<OctetString> {
        ControllerAUptime(OID oid, MOAccess ma) {
            super(oid, ma, new OctetString());
        }

        @Override
        public OctetString getValue() {
            // The system role is granted before the HA support check and the uptime call.
            snmpAccessService.authService.grantSystemRole();
            // There is no else branch, unlike ControllerBUptime. Without HA support setValue is
            // skipped and the last stored text is returned, which is the empty initial OctetString
            // if HA was never supported.
            if (snmpAccessService.clusterService.haSupported()) {
                // getPeerUptime receives isControllerA directly, while ControllerBUptime passes
                // its negation, so the two scalars ask for opposite sides.
                setValue(new OctetString(snmpAccessService.haService.getPeerUptime(isControllerA)));
            }
            return super.getValue();
        }

        @Override
        public int setValue(OctetString ip) {
            return super.setValue(ip);
        }
    }

    /**
     * Publishes controller B's host name, which exists only when the cluster supports HA.
     */
    public class ControllerBName extends MOScalar<OctetString> {
        ControllerBName(OID oid, MOAccess ma) {
            super(oid, ma, new OctetString());
        }

        @Override
        public OctetString getValue() {
            // Without HA support the fixed text N/A is published instead of a host name.
            if (snmpAccessService.clusterService.haSupported()) {
                // The sides are swapped relative to ControllerAName. On controller A the peer is
                // B; on controller B the local host is B.
                if (isControllerA) {
                    setValue(new OctetString(snmpAccessService.clusterService.getPeerHostName()));
                } else {
                    setValue(new OctetString(snmpAccessService.clusterService.getLocalHostName()));
                }
            } else {
                setValue(new OctetString("N/A"));
            }
            return super.getValue();
        }

        @Override
        public int setValue(OctetString os) {
            return super.setValue(os);
        }
    }

    /**
     * Publishes controller B's address, mirroring ControllerBName's HA check and side choice.
     */
    public class ControllerBIPAddr extends MOScalar<IpAddress> {
        ControllerBIPAddr(OID oid, MOAccess ma) {
            super(oid, ma, new IpAddress());
        }

        @Override
        public IpAddress getValue() {
            // Under HA the address comes from the same side that ControllerBName uses for the
            // name.
            if (snmpAccessService.clusterService.haSupported()) {
                if (isControllerA) {
                    setValue(new IpAddress(snmpAccessService.clusterService.getPeerHostAddress()));
                } else {
                    setValue(new IpAddress(snmpAccessService.clusterService.getLocalHostAddress()));
                }
            } else {
                // Non-HA systems report the address 0.0.0.0. The scalar's syntax is IpAddress, so
                // it cannot carry the N/A text that the name scalar uses.
                setValue(new IpAddress("0.0.0.0"));
            }
            return super.getValue();
        }

        @Override
        public int setValue(IpAddress ip) {
            return super.setValue(ip);
        }
    }

    /**
     * Publishes controller B's uptime text, or N/A when the cluster has no HA support.
     */
    public class ControllerBUptime extends MOScalar<OctetString> {
        ControllerBUptime(OID oid, MOAccess ma) {
            super(oid, ma, new OctetString());
        }

        @Override
        public OctetString getValue() {
            // Negating the shared flag selects the B side. With isControllerA true this passes
            // false, which is the same argument ControllerAUptime passes on controller B.
            boolean isControllerB = !isControllerA;
            // The system role is granted before the HA check and the uptime call, in the same
            // order as ControllerAUptime.
            snmpAccessService.authService.grantSystemRole();
            if (snmpAccessService.clusterService.haSupported()) {
                setValue(new OctetString(snmpAccessService.haService.getPeerUptime(isControllerB)));
            } else {
                // Unlike ControllerAUptime, the non-HA case overwrites the stored value, so a
                // stale uptime never survives here.
                setValue(new OctetString("N/A"));
            }
            return super.getValue();
        }

        @Override
        public int setValue(OctetString ip) {
            return super.setValue(ip);
        }
    }

    /**
     * The only scalar shown that does not refresh itself. getValue returns whatever was last
     * stored through setValue, starting from an empty OctetString, so its content is whatever some
     * caller has set.
     */
    public class SnmpAgentVersion extends MOScalar<OctetString> {
        SnmpAgentVersion(OID oid, MOAccess ma) {
            super(oid, ma, new OctetString());
        }

        @Override
        public OctetString getValue() {
            return super.getValue();
        }

        @Override
        public int setValue(OctetString os) {
            return super.setValue(os);
        }
    }

    /**
     * Averages the TOTAL_USED readings from the latest zebi-cpu-monitor analytics across every key
     * that carries one.
     */
    public class CpuTotalUsage extends MOScalar<UnsignedInteger32> {
        CpuTotalUsage(OID oid, MOAccess ma) {
            super(oid, ma, new UnsignedInteger32());
        }

        @Override
        public UnsignedInteger32 getValue() {
            // The latest values come back as a map keyed by AnalyticsKey. Entries are picked only
            // by the suffix of the key string, so the part before the last slash can be anything.
            HashMap<AnalyticsKey, Double> values = snmpAccessService.zebiAnalyticService.getUnifiedLatestAnalyticsValues("zebi-cpu-monitor");
            // The sum is accumulated as a primitive double so that it can be divided by the count
            // below.
            double totalFromBothControllers = 0;
            // Counts only entries whose value is non-null. Readings of 30 and null give a count of
            // 1 and an average of 30, not 15.
            int controllerCount = 0;
            for (AnalyticsKey ak : values.keySet()) {
                String key = ak.getKey();
                // The slash is prepended, so the constant must be the key's whole final segment. A
                // key whose last segment has extra characters before the constant's text is not
                // counted.
                if (key.endsWith("/" + CPUMonitorCollector.TOTAL_USED)) {
                    Double totalUsed = values.get(ak);
                    if (totalUsed != null) {
                        totalFromBothControllers += totalUsed;
                        controllerCount++;
                    }
                }
            }

            // Get the average of the controllers that reported
            Double average = controllerCount > 0 ? totalFromBothControllers / controllerCount : 0.0;

            // The sum of every matching non-null TOTAL_USED entry is divided by the number of
            // such entries. Readings of 40 and 60 give 50, and intValue then
            // truncates, so 50.5 would be published as 50.
            setValue(new UnsignedInteger32(average.intValue()));
            return super.getValue();
        }

        @Override
        public int setValue(UnsignedInteger32 uint32) {
            return super.setValue(uint32);
        }
    }

    /**
     * Sums the SYS_CALLS readings of every matching key instead of averaging them. Readings of
     * 1200.7 and 800.6 give 2001.3, which is published as 2001.
     */
    public class CpuSystemCalls extends MOScalar<UnsignedInteger32> {
        CpuSystemCalls(OID oid, MOAccess ma) {
            super(oid, ma, new UnsignedInteger32());
        }

        @Override
        public UnsignedInteger32 getValue() {
            HashMap<AnalyticsKey, Double> values = snmpAccessService.zebiAnalyticService.getUnifiedLatestAnalyticsValues("zebi-cpu-monitor");
            double totalFromBothControllers = 0;
            // Keys are scanned the same way as for total CPU usage, by the slash-prefixed suffix.
            for (AnalyticsKey ak : values.keySet()) {
                String key = ak.getKey();
                if (key.endsWith("/" + CPUMonitorCollector.SYS_CALLS)) {
                    Double sysCalls = values.get(ak);
                    // Null readings are skipped, so a missing value adds nothing to the sum and is
                    // not treated as an error.
                    if (sysCalls != null) {
                        totalFromBothControllers += sysCalls;
                    }
                }
            }

            // The primitive sum is boxed only to call Double.intValue. A sum above 2147483647 is
            // clamped to that value.
            Double cpuSysCl = totalFromBothControllers;
            setValue(new UnsignedInteger32(cpuSysCl.intValue()));
            return super.getValue();
        }

        @Override
        public int setValue(UnsignedInteger32 uint32) {
            return super.setValue(uint32);
        }
    }

    /**
     * Same summing scheme as CpuSystemCalls, but over the INTERRUPTS suffix.
     */
    public class CpuInterrupts extends MOScalar<UnsignedInteger32> {
        CpuInterrupts(OID oid, MOAccess ma) {
            super(oid, ma, new UnsignedInteger32());
        }

        @Override
        public UnsignedInteger32 getValue() {
            HashMap<AnalyticsKey, Double> values = snmpAccessService.zebiAnalyticService.getUnifiedLatestAnalyticsValues("zebi-cpu-monitor");
            // If no key matches or the map is empty, the loop adds nothing and 0 is published.
            double totalFromBothControllers = 0;
            for (AnalyticsKey ak : values.keySet()) {
                String key = ak.getKey();
                if (key.endsWith("/" + CPUMonitorCollector.INTERRUPTS)) {
                    Double interrupts = values.get(ak);
                    if (interrupts != null) {
                        totalFromBothControllers += interrupts;
                    }
                }
            }

            // Truncation applies as elsewhere: 512.9 interrupts is published as 512.
            Double cpuIntr = totalFromBothControllers;
            setValue(new UnsignedInteger32(cpuIntr.intValue()));
            return super.getValue();
        }

        @Override
        public int setValue(UnsignedInteger32 uint32) {
            return super.setValue(uint32);
        }
    }

    public class CacheTotalWriteMbps extends MOScalar<UnsignedInteger32> {
        CacheTotalWriteMbps(OID oid, MOAccess ma) {
            super(oid, ma, new UnsignedInteger32());
        }

        @Override
        public UnsignedInteger32 getValue() {
            // Not currently implemented
            setValue(new UnsignedInteger32(0));
            return super.getValue();
        }

        @Override
        public int setValue(UnsignedInteger32 uint32) {
            return super.setValue(uint32);
        }
    }

    public class CacheTotalReadMbps extends MOScalar<UnsignedInteger32> {
        CacheTotalReadMbps(OID oid, MOAccess ma) {
            super(oid, ma, new UnsignedInteger32());
        }

        @Override
        public UnsignedInteger32 getValue() {
            // Not currently implemented
            setValue(new UnsignedInteger32(0));
            return super.getValue();
        }

        @Override
        public int setValue(UnsignedInteger32 uint32) {
            return super.setValue(uint32);
        }
    }

    public class CacheTotalWriteIops extends MOScalar<UnsignedInteger32> {
        CacheTotalWriteIops(OID oid, MOAccess ma) {
            super(oid, ma, new UnsignedInteger32());
        }

        @Override
        public UnsignedInteger32 getValue() {
            // Not currently implemented
            setValue(new UnsignedInteger32(0));
            return super.getValue();
        }

        @Override
        public int setValue(UnsignedInteger32 uint32) {
            return super.setValue(uint32);
        }
    }

    public class CacheTotalReadIops extends MOScalar<UnsignedInteger32> {
        CacheTotalReadIops(OID oid, MOAccess ma) {
            super(oid, ma, new UnsignedInteger32());
        }

        @Override
        public UnsignedInteger32 getValue() {
            // Not currently implemented
            setValue(new UnsignedInteger32(0));
            return super.getValue();
        }

        @Override
        public int setValue(UnsignedInteger32 uint32) {
            return super.setValue(uint32);
        }
    }

    public class CacheRAMReads extends MOScalar<UnsignedInteger32> {
        CacheRAMReads(OID oid, MOAccess ma) {
            super(oid, ma, new UnsignedInteger32());
        }

        @Override
        public UnsignedInteger32 getValue() {
            // Not currently implemented
            setValue(new UnsignedInteger32(0));
            return super.getValue();
        }

        @Override
        public int setValue(UnsignedInteger32 uint32) {
            return super.setValue(uint32);
        }
    }

    public class CacheSSDReads extends MOScalar<UnsignedInteger32> {
        CacheSSDReads(OID oid, MOAccess ma) {
            super(oid, ma, new UnsignedInteger32());
        }

        @Override
        public UnsignedInteger32 getValue() {
            // Not currently implemented
            setValue(new UnsignedInteger32(0));
            return super.getValue();
        }

        @Override
        public int setValue(UnsignedInteger32 uint32) {
            return super.setValue(uint32);
        }
    }

    public class DiskTotalWriteMbps extends MOScalar<UnsignedInteger32> {
        DiskTotalWriteMbps(OID oid, MOAccess ma) {
            super(oid, ma, new UnsignedInteger32());
        }

        @Override
        public UnsignedInteger32 getValue() {
            // Not currently implemented
            setValue(new UnsignedInteger32(0));
            return super.getValue();
        }

        @Override
        public int setValue(UnsignedInteger32 uint32) {
            return super.setValue(uint32);
        }
    }

    public class DiskTotalReadMbps extends MOScalar<UnsignedInteger32> {
        DiskTotalReadMbps(OID oid, MOAccess ma) {
            super(oid, ma, new UnsignedInteger32());
        }

        @Override
        public UnsignedInteger32 getValue() {
            // Not currently implemented
            setValue(new UnsignedInteger32(0));
            return super.getValue();
        }

        @Override
        public int setValue(UnsignedInteger32 uint32) {
            return super.setValue(uint32);
        }
    }

    public class DiskTotalWriteIops extends MOScalar<UnsignedInteger32> {
        DiskTotalWriteIops(OID oid, MOAccess ma) {
            super(oid, ma, new UnsignedInteger32());
        }

        @Override
        public UnsignedInteger32 getValue() {
            // Not currently implemented
            setValue(new UnsignedInteger32(0));
            return super.getValue();
        }

        @Override
        public int setValue(UnsignedInteger32 uint32) {
            return super.setValue(uint32);
        }
    }

    public class DiskTotalReadIops extends MOScalar<UnsignedInteger32> {
        DiskTotalReadIops(OID oid, MOAccess ma) {
            super(oid, ma, new UnsignedInteger32());
        }

        @Override
        public UnsignedInteger32 getValue() {
            // Not currently implemented
            setValue(new UnsignedInteger32(0));
            return super.getValue();
        }

        @Override
        public int setValue(UnsignedInteger32 uint32) {
            return super.setValue(uint32);
        }
    }

    public class DiskDataWriteMbps extends MOScalar<UnsignedInteger32> {
        DiskDataWriteMbps(OID oid, MOAccess ma) {
            super(oid, ma, new UnsignedInteger32());
        }

        @Override
        public UnsignedInteger32 getValue() {
            // Not currently implemented
            setValue(new UnsignedInteger32(0));
            return super.getValue();
        }

        @Override
        public int setValue(UnsignedInteger32 uint32) {
            return super.setValue(uint32);
        }
    }

    public class DiskDataReadMbps extends MOScalar<UnsignedInteger32> {
        DiskDataReadMbps(OID oid, MOAccess ma) {
            super(oid, ma, new UnsignedInteger32());
        }

        @Override
        public UnsignedInteger32 getValue() {
            // Not currently implemented
            setValue(new UnsignedInteger32(0));
            return super.getValue();
        }

        @Override
        public int setValue(UnsignedInteger32 uint32) {
            return super.setValue(uint32);
        }
    }

    public class DiskDataWriteIops extends MOScalar<UnsignedInteger32> {
        DiskDataWriteIops(OID oid, MOAccess ma) {
            super(oid, ma, new UnsignedInteger32());
        }

        @Override
        public UnsignedInteger32 getValue() {
            // Not currently implemented
            setValue(new UnsignedInteger32(0));
            return super.getValue();
        }

        @Override
        public int setValue(UnsignedInteger32 uint32) {
            return super.setValue(uint32);
        }
    }

    public class DiskDataReadIops extends MOScalar<UnsignedInteger32> {
        DiskDataReadIops(OID oid, MOAccess ma) {
            super(oid, ma, new UnsignedInteger32());
        }

        @Override
        public UnsignedInteger32 getValue() {
            // Not currently implemented
            setValue(new UnsignedInteger32(0));
            return super.getValue();
        }

        @Override
        public int setValue(UnsignedInteger32 uint32) {
            return super.setValue(uint32);
        }
    }

    public class DiskAvgWriteLatency extends MOScalar<UnsignedInteger32> {
        DiskAvgWriteLatency(OID oid, MOAccess ma) {
            super(oid, ma, new UnsignedInteger32());
        }

        @Override
        public UnsignedInteger32 getValue() {
            // Not currently implemented
            setValue(new UnsignedInteger32(0));
            return super.getValue();
        }

        @Override
        public int setValue(UnsignedInteger32 uint32) {
            return super.setValue(uint32);
        }
    }

    public class DiskAvgReadLatency extends MOScalar<UnsignedInteger32> {
        DiskAvgReadLatency(OID oid, MOAccess ma) {
            super(oid, ma, new UnsignedInteger32());
        }

        @Override
        public UnsignedInteger32 getValue() {
            // Not currently implemented
            setValue(new UnsignedInteger32(0));
            return super.getValue();
        }

        @Override
        public int setValue(UnsignedInteger32 uint32) {
            return super.setValue(uint32);
        }
    }

    public class DiskIOCount extends MOScalar<UnsignedInteger32> {
        DiskIOCount(OID oid, MOAccess ma) {
            super(oid, ma, new UnsignedInteger32());
        }

        @Override
        public UnsignedInteger32 getValue() {
            // Not currently implemented
            setValue(new UnsignedInteger32(0));
            return super.getValue();
        }

        @Override
        public int setValue(UnsignedInteger32 uint32) {
            return super.setValue(uint32);
        }
    }

    public class DiskRandomIOCount extends MOScalar<UnsignedInteger32> {
        DiskRandomIOCount(OID oid, MOAccess ma) {
            super(oid, ma, new UnsignedInteger32());
        }

        @Override
        public UnsignedInteger32 getValue() {
            // Not currently implemented
            setValue(new UnsignedInteger32(0));
            return super.getValue();
        }

        @Override
        public int setValue(UnsignedInteger32 uint32) {
            return super.setValue(uint32);
        }
    }

    public class DiskSequentialIOCount extends MOScalar<UnsignedInteger32> {
        DiskSequentialIOCount(OID oid, MOAccess ma) {
            super(oid, ma, new UnsignedInteger32());
        }

        @Override
        public UnsignedInteger32 getValue() {
            // Not currently implemented
            setValue(new UnsignedInteger32(0));
            return super.getValue();
        }

        @Override
        public int setValue(UnsignedInteger32 uint32) {
            return super.setValue(uint32);
        }
    }

    /**
     * Adds up each pool's DATA write throughput over the cached HA pool list. Each pool is looked
     * up by an exact key instead of by scanning the map, as the CPU and network scalars do.
     */
    public class PoolTotalWriteMbps extends MOScalar<UnsignedInteger32> {
        PoolTotalWriteMbps(OID oid, MOAccess ma) {
            super(oid, ma, new UnsignedInteger32());
        }

        @Override
        public UnsignedInteger32 getValue() {
            // The sum starts at zero, so an empty pool list publishes 0.
            Double value = new Double(0.00);
            HashMap<AnalyticsKey, Double> lastKnownData = snmpAccessService.zebiAnalyticService.getUnifiedLatestAnalyticsValues("zebi-disk-monitor");
            // A null map from the analytics service skips the pool loop entirely, and the starting
            // 0 is still published.
            if (lastKnownData != null) {
                List<Pool> poolList = snmpAccessService.zebiAnalyticService.getCachedLightPoolListHA();
                for (Pool p : poolList) {
                    String poolName = p.getPoolName();
                    // Keys have the form poolName/DATA/Write_MBps, so a pool named p1 is looked up
                    // as p1/DATA/Write_MBps. A pool with no such entry adds nothing.
                    String key = poolName + "/" + "DATA" + "/" + "Write_MBps";
                    Double writeMBps = lastKnownData.get(new AnalyticsKey(key));
                    // Pools at 10.4 and 20.9 MBps plus one without an entry sum to 31.3, which is
                    // published as 31.
                    if (writeMBps != null) {
                        value += writeMBps;
                    }
                }
            }

            setValue(new UnsignedInteger32(value.intValue()));
            return super.getValue();
        }

        @Override
        public int setValue(UnsignedInteger32 uint32) {
            return super.setValue(uint32);
        }
    }

    /**
     * Read-side twin of PoolTotalWriteMbps: the same pool list and null handling, keyed
     * poolName/DATA/Read_MBps.
     */
    public class PoolTotalReadMbps extends MOScalar<UnsignedInteger32> {
        PoolTotalReadMbps(OID oid, MOAccess ma) {
            super(oid, ma, new UnsignedInteger32());
        }

        @Override
        public UnsignedInteger32 getValue() {
            Double value = new Double(0.00);
            HashMap<AnalyticsKey, Double> lastKnownData = snmpAccessService.zebiAnalyticService.getUnifiedLatestAnalyticsValues("zebi-disk-monitor");
            if (lastKnownData != null) {
                List<Pool> poolList = snmpAccessService.zebiAnalyticService.getCachedLightPoolListHA();
                for (Pool p : poolList) {
                    String poolName = p.getPoolName();
                    // Only the metric name in the key differs from the write scalar; the per-pool
                    // prefix must match the one the analytics map uses.
                    String key = poolName + "/" + "DATA" + "/" + "Read_MBps";
                    Double readMBps = lastKnownData.get(new AnalyticsKey(key));
                    if (readMBps != null) {
                        value += readMBps;
                    }
                }
            }
            // The fractional part of the summed read rate is dropped, so 99.99 becomes 99.
            setValue(new UnsignedInteger32(value.intValue()));
            return super.getValue();
        }

        @Override
        public int setValue(UnsignedInteger32 uint32) {
            return super.setValue(uint32);
        }
    }

    /**
     * Sums poolName/DATA/Write_Ops across the cached pool list. The same per-pool Write_Ops values
     * serve as weights in PoolAvgWriteLatency.
     */
    public class PoolTotalWriteIops extends MOScalar<UnsignedInteger32> {
        PoolTotalWriteIops(OID oid, MOAccess ma) {
            super(oid, ma, new UnsignedInteger32());
        }

        @Override
        public UnsignedInteger32 getValue() {
            Double value = new Double(0.00);
            HashMap<AnalyticsKey, Double> lastKnownData = snmpAccessService.zebiAnalyticService.getUnifiedLatestAnalyticsValues("zebi-disk-monitor");
            if (lastKnownData != null) {
                List<Pool> poolList = snmpAccessService.zebiAnalyticService.getCachedLightPoolListHA();
                for (Pool p : poolList) {
                    String poolName = p.getPoolName();
                    // A pool reporting 250.5 write operations and another reporting 49.6 give
                    // 300.1, which is published as 300.
                    String key = poolName + "/" + "DATA" + "/" + "Write_Ops";
                    Double writeOps = lastKnownData.get(new AnalyticsKey(key));
                    if (writeOps != null) {
                        value += writeOps;
                    }
                }
            }
            setValue(new UnsignedInteger32(value.intValue()));
            return super.getValue();
        }

        @Override
        public int setValue(UnsignedInteger32 uint32) {
            return super.setValue(uint32);
        }
    }

    /**
     * Sums poolName/DATA/Read_Ops across the cached pool list. Its per-pool entries also weight
     * PoolAvgReadLatency.
     */
    public class PoolTotalReadIops extends MOScalar<UnsignedInteger32> {
        PoolTotalReadIops(OID oid, MOAccess ma) {
            super(oid, ma, new UnsignedInteger32());
        }

        @Override
        public UnsignedInteger32 getValue() {
            Double value = new Double(0.00);
            HashMap<AnalyticsKey, Double> lastKnownData = snmpAccessService.zebiAnalyticService.getUnifiedLatestAnalyticsValues("zebi-disk-monitor");
            // When the analytics map is null, nothing is looked up and 0 is published.
            if (lastKnownData != null) {
                List<Pool> poolList = snmpAccessService.zebiAnalyticService.getCachedLightPoolListHA();
                for (Pool p : poolList) {
                    String poolName = p.getPoolName();
                    String key = poolName + "/" + "DATA" + "/" + "Read_Ops";
                    Double readOps = lastKnownData.get(new AnalyticsKey(key));
                    if (readOps != null) {
                        value += readOps;
                    }
                }
            }
            setValue(new UnsignedInteger32(value.intValue()));
            return super.getValue();
        }

        @Override
        public int setValue(UnsignedInteger32 uint32) {
            return super.setValue(uint32);
        }
    }

    /**
     * Publishes an IOPS-weighted mean of the pools' DATA write latency, so a busy pool counts more
     * than an idle one.
     */
    public class PoolAvgWriteLatency extends MOScalar<UnsignedInteger32> {
        PoolAvgWriteLatency(OID oid, MOAccess ma) {
            super(oid, ma, new UnsignedInteger32());
        }

        @Override
        public UnsignedInteger32 getValue() {
            Double value = new Double(0.00);
            // Reads from the same disk-monitor snapshot as the throughput scalars, so the weights
            // and the latencies come from one map.
            HashMap<AnalyticsKey, Double> lastKnownData = snmpAccessService.zebiAnalyticService.getUnifiedLatestAnalyticsValues("zebi-disk-monitor");

            // Calculate average write latency, dependent not only on the disk latency, but also on the disk writes
            double totalIOPS = 0.0;
            // The running mean and running weight are updated together. After each pool with
            // positive IOPS, averageLatency equals the weighted mean of the pools seen so far.
            double averageLatency = 0.0;
            if (lastKnownData != null) {
                List<Pool> poolList = snmpAccessService.zebiAnalyticService.getCachedLightPoolListHA();
                for (Pool p : poolList) {
                    String poolName = p.getPoolName();
                    // The IOPS key and the latency key share the poolName/DATA prefix, so each
                    // weight pairs with the same pool's latency.
                    String iopsKey = poolName + "/" + "DATA" + "/" + "Write_Ops";
                    String latencyKey = poolName + "/" + "DATA" + "/" + "Write_Latency";
                    Double iops = lastKnownData.get(new AnalyticsKey(iopsKey));
                    Double latency = lastKnownData.get(new AnalyticsKey(latencyKey));
                    // Treat missing values as zero
                    if (iops == null) {
                        // A missing IOPS entry becomes 0, which excludes the pool below. A missing
                        // latency becomes 0 yet still carries weight when IOPS is positive, which
                        // lowers the mean.
                        iops = 0.0;
                    }
                    if (latency == null) {
                        latency = 0.0;
                    }
                    // The guard keeps pools with no write traffic out of the mean. It also avoids
                    // 0/0, which is NaN, on the first pool while totalIOPS is still 0.
                    if (iops > 0.0) {
                        // Pool 1 with 100 IOPS at latency 2 gives (0*0+100*2)/100 = 2. Pool 2 with
                        // 300 IOPS at latency 6 gives (100*2+300*6)/400 = 5. That equals summing
                        // iops*latency over all pools and dividing by 400.
                        double avgLatency = (totalIOPS * averageLatency + iops * latency) / (totalIOPS + iops);
                        // totalIOPS grows only after avgLatency is computed, because the formula
                        // needs the weight of the earlier pools alone.
                        totalIOPS += iops;
                        averageLatency = avgLatency;
                    }
                }
            }
            // With no pools showing positive IOPS, the mean stays 0.0, and 0 is published.
            value = averageLatency;

            // A fractional mean such as 4.8 is truncated to 4. No unit conversion is applied in
            // this method.
            setValue(new UnsignedInteger32(value.intValue()));

            return super.getValue();
        }

        @Override
        public int setValue(UnsignedInteger32 uint32) {
            return super.setValue(uint32);
        }
    }

    /**
     * Read-side twin of PoolAvgWriteLatency: an IOPS-weighted mean of DATA read latency over the
     * cached pool list.
     */
    public class PoolAvgReadLatency extends MOScalar<UnsignedInteger32> {
        PoolAvgReadLatency(OID oid, MOAccess ma) {
            super(oid, ma, new UnsignedInteger32());
        }

        @Override
        public UnsignedInteger32 getValue() {
            Double value = new Double(0.00);
            HashMap<AnalyticsKey, Double> lastKnownData = snmpAccessService.zebiAnalyticService.getUnifiedLatestAnalyticsValues("zebi-disk-monitor");

            // Calculate average read latency
            double totalIOPS = 0.0;
            double averageLatency = 0.0;
            if (lastKnownData != null) {
                List<Pool> poolList = snmpAccessService.zebiAnalyticService.getCachedLightPoolListHA();
                for (Pool p : poolList) {
                    String poolName = p.getPoolName();
                    // Read_Ops and Read_Latency are looked up under the same pool prefix, so each
                    // weight matches its latency.
                    String iopsKey = poolName + "/" + "DATA" + "/" + "Read_Ops";
                    String latencyKey = poolName + "/" + "DATA" + "/" + "Read_Latency";
                    Double iops = lastKnownData.get(new AnalyticsKey(iopsKey));
                    Double latency = lastKnownData.get(new AnalyticsKey(latencyKey));
                    // Treat missing values as zero
                    if (iops == null) {
                        // A missing read IOPS becomes 0, which leaves the pool out. A missing
                        // latency becomes 0 but still counts when IOPS is positive.
                        iops = 0.0;
                    }
                    if (latency == null) {
                        latency = 0.0;
                    }
                    // Skipping zero-IOPS pools avoids a 0/0 division before any weight has
                    // accumulated.
                    if (iops > 0.0) {
                        // Pools at 50 IOPS with latency 8 and 150 IOPS with latency 4 give 8 after
                        // the first step and (50*8+150*4)/200 = 5 after the second.
                        double avgLatency = (totalIOPS * averageLatency + iops * latency) / (totalIOPS + iops);
                        totalIOPS += iops;
                        averageLatency = avgLatency;
                    }
                }
            }
            value = averageLatency;

            // The final mean is truncated as it is wrapped, so 5.9 is published as 5.
            setValue(new UnsignedInteger32(value.intValue()));

            return super.getValue();
        }

        @Override
        public int setValue(UnsignedInteger32 uint32) {
            return super.setValue(uint32);
        }
    }

    /**
     * Reports SMB write throughput taken from the first live performance result for
     * ProtocolType.SMB. The null first argument is passed through as given.
     */
    public class CifsTotalWriteMBps extends MOScalar<UnsignedInteger32> {
        CifsTotalWriteMBps(OID oid, MOAccess ma) {
            super(oid, ma, new UnsignedInteger32());
        }

        @Override
        public UnsignedInteger32 getValue() {
            try {
                // A fresh query runs on each read. The six SMB scalars each make their own call,
                // so reading all of them queries the service six times.
                SingleTimestampResultContainer strc = snmpAccessService.zebiAnalyticService.getLiveDataForPerformanceGraph(null, ProtocolType.SMB);
                // When the container is null or holds no results, setValue is skipped and the
                // value stored by an earlier read is returned. Before any successful read that
                // value is 0.
                if (strc != null) {
                    if (strc.getResult().size() > 0) {
                        // Only the first result is used; any further results in the container are
                        // ignored.
                        SingleTimestampResult str = strc.getResult().get(0);

                        Double cifsTotalWriteMBps = str.getWriteMBps();
                        // UInt32 turns a null write rate into 0, so a result that lacks this
                        // figure publishes 0 instead of keeping the old value.
                        setValue(UInt32(cifsTotalWriteMBps));
                    }
                }
            } catch (Exception e) {
                // Any exception, including one from getResult or the service call, is logged and
                // swallowed, so the read still answers with the last stored value.
                logger.error("Exception : ", e);
            }

            return super.getValue();
        }

        @Override
        public int setValue(UnsignedInteger32 uint32) {
            return super.setValue(uint32);
        }
    }

    /**
     * Reports SMB read throughput from the first live SMB result, with the same fallback to the
     * previously stored value.
     */
    public class CifsTotalReadMBps extends MOScalar<UnsignedInteger32> {
        CifsTotalReadMBps(OID oid, MOAccess ma) {
            super(oid, ma, new UnsignedInteger32());
        }

        @Override
        public UnsignedInteger32 getValue() {
            try {
                SingleTimestampResultContainer strc = snmpAccessService.zebiAnalyticService.getLiveDataForPerformanceGraph(null, ProtocolType.SMB);
                if (strc != null) {
                    if (strc.getResult().size() > 0) {
                        SingleTimestampResult str = strc.getResult().get(0);

                        // The first result's read rate is truncated, so 45.99 MBps is published as
                        // 45.
                        Double cifsTotalReadMBps = str.getReadMBps();
                        setValue(UInt32(cifsTotalReadMBps));
                    }
                }
            } catch (Exception e) {
                logger.error("Exception : ", e);
            }

            return super.getValue();
        }

        @Override
        public int setValue(UnsignedInteger32 uint32) {
            return super.setValue(uint32);
        }
    }

    /**
     * Reports SMB write operations per second from the first live SMB result.
     */
    public class CifsTotalWriteIops extends MOScalar<UnsignedInteger32> {
        CifsTotalWriteIops(OID oid, MOAccess ma) {
            super(oid, ma, new UnsignedInteger32());
        }

        @Override
        public UnsignedInteger32 getValue() {
            try {
                SingleTimestampResultContainer strc = snmpAccessService.zebiAnalyticService.getLiveDataForPerformanceGraph(null, ProtocolType.SMB);
                if (strc != null) {
                    if (strc.getResult().size() > 0) {
                        SingleTimestampResult str = strc.getResult().get(0);

                        // A null operation count becomes 0 through UInt32; a value such as 1500.6
                        // is published as 1500.
                        Double cifsTotalWriteIops = str.getWriteOps();
                        setValue(UInt32(cifsTotalWriteIops));
                    }
                }
            } catch (Exception e) {
                logger.error("Exception : ", e);
            }

            return super.getValue();
        }

        @Override
        public int setValue(UnsignedInteger32 uint32) {
            return super.setValue(uint32);
        }
    }

    /**
     * Reports SMB read operations per second from the first live SMB result.
     */
    public class CifsTotalReadIops extends MOScalar<UnsignedInteger32> {
        CifsTotalReadIops(OID oid, MOAccess ma) {
            super(oid, ma, new UnsignedInteger32());
        }

        @Override
        public UnsignedInteger32 getValue() {
            try {
                SingleTimestampResultContainer strc = snmpAccessService.zebiAnalyticService.getLiveDataForPerformanceGraph(null, ProtocolType.SMB);
                if (strc != null) {
                    if (strc.getResult().size() > 0) {
                        // As with the other protocol scalars, only the first entry of the result
                        // list is read.
                        SingleTimestampResult str = strc.getResult().get(0);

                        Double cifsTotalReadIops = str.getReadOps();
                        setValue(UInt32(cifsTotalReadIops));
                    }
                }
            } catch (Exception e) {
                logger.error("Exception : ", e);
            }

            return super.getValue();
        }

        @Override
        public int setValue(UnsignedInteger32 uint32) {
            return super.setValue(uint32);
        }
    }

    /**
     * Reports SMB write latency from the first live SMB result.
     */
    public class CifsAvgWriteLatency extends MOScalar<UnsignedInteger32> {
        CifsAvgWriteLatency(OID oid, MOAccess ma) {
            super(oid, ma, new UnsignedInteger32());
        }

        @Override
        public UnsignedInteger32 getValue() {
            try {
                SingleTimestampResultContainer strc = snmpAccessService.zebiAnalyticService.getLiveDataForPerformanceGraph(null, ProtocolType.SMB);
                if (strc != null) {
                    if (strc.getResult().size() > 0) {
                        SingleTimestampResult str = strc.getResult().get(0);

                        // Only truncation is applied to the latency, so 0.7 is published as 0 and
                        // 12.3 as 12.
                        Double cifsAvgWriteLatency = str.getWriteLatency();
                        setValue(UInt32(cifsAvgWriteLatency));
                    }
                }
            } catch (Exception e) {
                logger.error("Exception : ", e);
            }

            return super.getValue();
        }

        @Override
        public int setValue(UnsignedInteger32 uint32) {
            return super.setValue(uint32);
        }
    }

    /**
     * Reports SMB read latency from the first live SMB result, truncated like the write latency.
     */
    public class CifsAvgReadLatency extends MOScalar<UnsignedInteger32> {
        CifsAvgReadLatency(OID oid, MOAccess ma) {
            super(oid, ma, new UnsignedInteger32());
        }

        @Override
        public UnsignedInteger32 getValue() {
            try {
                SingleTimestampResultContainer strc = snmpAccessService.zebiAnalyticService.getLiveDataForPerformanceGraph(null, ProtocolType.SMB);
                if (strc != null) {
                    if (strc.getResult().size() > 0) {
                        SingleTimestampResult str = strc.getResult().get(0);

                        Double cifsAvgReadLatency = str.getReadLatency();
                        setValue(UInt32(cifsAvgReadLatency));
                    }
                }
            } catch (Exception e) {
                // A failed query is logged, and the scalar keeps answering with its last stored
                // latency.
                logger.error("Exception : ", e);
            }

            return super.getValue();
        }

        @Override
        public int setValue(UnsignedInteger32 uint32) {
            return super.setValue(uint32);
        }
    }

    /**
     * Reports NFS write throughput, using the same first-result pattern as the SMB scalars but
     * querying ProtocolType.NFS.
     */
    public class NfsTotalWriteMBps extends MOScalar<UnsignedInteger32> {
        NfsTotalWriteMBps(OID oid, MOAccess ma) {
            super(oid, ma, new UnsignedInteger32());
        }

        @Override
        public UnsignedInteger32 getValue() {
            try {
                // The protocol argument is the only thing that separates the NFS scalars from
                // their SMB counterparts; each scalar queries independently.
                SingleTimestampResultContainer strc = snmpAccessService.zebiAnalyticService.getLiveDataForPerformanceGraph(null, ProtocolType.NFS);
                if (strc != null) {
                    // An empty NFS result leaves the previous throughput in place rather than
                    // publishing 0.
                    if (strc.getResult().size() > 0) {
                        SingleTimestampResult str = strc.getResult().get(0);

                        Double nfsTotalWriteMBps = str.getWriteMBps();
                        setValue(UInt32(nfsTotalWriteMBps));
                    }
                }
            } catch (Exception e) {
                logger.error("Exception : ", e);
            }

            return super.getValue();
        }

        @Override
        public int setValue(UnsignedInteger32 uint32) {
            return super.setValue(uint32);
        }
    }

    /**
     * Reports NFS read throughput from the first live NFS result.
     */
    public class NfsTotalReadMBps extends MOScalar<UnsignedInteger32> {
        NfsTotalReadMBps(OID oid, MOAccess ma) {
            super(oid, ma, new UnsignedInteger32());
        }

        @Override
        public UnsignedInteger32 getValue() {
            try {
                SingleTimestampResultContainer strc = snmpAccessService.zebiAnalyticService.getLiveDataForPerformanceGraph(null, ProtocolType.NFS);
                if (strc != null) {
                    if (strc.getResult().size() > 0) {
                        SingleTimestampResult str = strc.getResult().get(0);

                        Double nfsTotalReadMBps = str.getReadMBps();
                        // A null read rate publishes 0, and 80.5 MBps publishes 80.
                        setValue(UInt32(nfsTotalReadMBps));
                    }
                }
            } catch (Exception e) {
                logger.error("Exception : ", e);
            }

            return super.getValue();
        }

        @Override
        public int setValue(UnsignedInteger32 uint32) {
            return super.setValue(uint32);
        }
    }

    /**
     * Reports NFS write operations per second from the first live NFS result.
     */
    public class NfsTotalWriteIops extends MOScalar<UnsignedInteger32> {
        NfsTotalWriteIops(OID oid, MOAccess ma) {
            super(oid, ma, new UnsignedInteger32());
        }

        @Override
        public UnsignedInteger32 getValue() {
            try {
                SingleTimestampResultContainer strc = snmpAccessService.zebiAnalyticService.getLiveDataForPerformanceGraph(null, ProtocolType.NFS);
                if (strc != null) {
                    if (strc.getResult().size() > 0) {
                        SingleTimestampResult str = strc.getResult().get(0);

                        // The write count is truncated to a whole number before it is wrapped as
                        // an unsigned value.
                        Double nfsTotalWriteIops = str.getWriteOps();
                        setValue(UInt32(nfsTotalWriteIops));
                    }
                }
            } catch (Exception e) {
                logger.error("Exception : ", e);
            }

            return super.getValue();
        }

        @Override
        public int setValue(UnsignedInteger32 uint32) {
            return super.setValue(uint32);
        }
    }

    /**
     * Reports NFS read operations per second from the first live NFS result.
     */
    public class NfsTotalReadIops extends MOScalar<UnsignedInteger32> {
        NfsTotalReadIops(OID oid, MOAccess ma) {
            super(oid, ma, new UnsignedInteger32());
        }

        @Override
        public UnsignedInteger32 getValue() {
            try {
                SingleTimestampResultContainer strc = snmpAccessService.zebiAnalyticService.getLiveDataForPerformanceGraph(null, ProtocolType.NFS);
                if (strc != null) {
                    if (strc.getResult().size() > 0) {
                        SingleTimestampResult str = strc.getResult().get(0);

                        Double nfsTotalReadIops = str.getReadOps();
                        setValue(UInt32(nfsTotalReadIops));
                    }
                }
            } catch (Exception e) {
                logger.error("Exception : ", e);
            }

            return super.getValue();
        }

        @Override
        public int setValue(UnsignedInteger32 uint32) {
            return super.setValue(uint32);
        }
    }

    /**
     * Reports NFS write latency from the first live NFS result.
     */
    public class NfsAvgWriteLatency extends MOScalar<UnsignedInteger32> {
        NfsAvgWriteLatency(OID oid, MOAccess ma) {
            super(oid, ma, new UnsignedInteger32());
        }

        @Override
        public UnsignedInteger32 getValue() {
            try {
                SingleTimestampResultContainer strc = snmpAccessService.zebiAnalyticService.getLiveDataForPerformanceGraph(null, ProtocolType.NFS);
                if (strc != null) {
                    if (strc.getResult().size() > 0) {
                        SingleTimestampResult str = strc.getResult().get(0);

                        // The latency is published after truncation only, so 3.99 becomes 3.
                        Double nfsAvgWriteLatency = str.getWriteLatency();
                        setValue(UInt32(nfsAvgWriteLatency));
                    }
                }
            } catch (Exception e) {
                logger.error("Exception : ", e);
            }

            return super.getValue();
        }

        @Override
        public int setValue(UnsignedInteger32 uint32) {
            return super.setValue(uint32);
        }
    }

    /**
     * Reports NFS read latency from the first live NFS result.
     */
    public class NfsAvgReadLatency extends MOScalar<UnsignedInteger32> {
        NfsAvgReadLatency(OID oid, MOAccess ma) {
            super(oid, ma, new UnsignedInteger32());
        }

        @Override
        public UnsignedInteger32 getValue() {
            try {
                SingleTimestampResultContainer strc = snmpAccessService.zebiAnalyticService.getLiveDataForPerformanceGraph(null, ProtocolType.NFS);
                if (strc != null) {
                    if (strc.getResult().size() > 0) {
                        SingleTimestampResult str = strc.getResult().get(0);

                        Double nfsAvgReadLatency = str.getReadLatency();

                        setValue(UInt32(nfsAvgReadLatency));
                    }
                }
            } catch (Exception e) {
                // An exception is logged and the read returns the last stored latency, or 0 before
                // any success.
                logger.error("Exception : ", e);
            }

            return super.getValue();
        }

        @Override
        public int setValue(UnsignedInteger32 uint32) {
            return super.setValue(uint32);
        }
    }

    /**
     * Reports iSCSI write throughput from the first live result for ProtocolType.ISCSI.
     */
    public class IscsiTotalWriteMBps extends MOScalar<UnsignedInteger32> {
        IscsiTotalWriteMBps(OID oid, MOAccess ma) {
            super(oid, ma, new UnsignedInteger32());
        }

        @Override
        public UnsignedInteger32 getValue() {
            try {
                // A new iSCSI query is issued on each read of this scalar.
                SingleTimestampResultContainer strc = snmpAccessService.zebiAnalyticService.getLiveDataForPerformanceGraph(null, ProtocolType.ISCSI);
                if (strc != null) {
                    if (strc.getResult().size() > 0) {
                        SingleTimestampResult str = strc.getResult().get(0);

                        Double iscsiTotalWriteMBps = str.getWriteMBps();
                        // A missing write rate publishes 0; a present one is truncated, so 210.4
                        // becomes 210.
                        setValue(UInt32(iscsiTotalWriteMBps));
                    }
                }
            } catch (Exception ex) {
                logger.error("Exception : ", ex);
            }

            return super.getValue();
        }

        @Override
        public int setValue(UnsignedInteger32 uint32) {
            return super.setValue(uint32);
        }

    }

    /**
     * Reports iSCSI read throughput from the first live iSCSI result.
     */
    public class IscsiTotalReadMBps extends MOScalar<UnsignedInteger32> {
        IscsiTotalReadMBps(OID oid, MOAccess ma) {
            super(oid, ma, new UnsignedInteger32());
        }

        @Override
        public UnsignedInteger32 getValue() {
            try {
                SingleTimestampResultContainer strc = snmpAccessService.zebiAnalyticService.getLiveDataForPerformanceGraph(null, ProtocolType.ISCSI);
                // A null container skips the update, so the last read rate stays published.
                if (strc != null) {
                    if (strc.getResult().size() > 0) {
                        SingleTimestampResult str = strc.getResult().get(0);

                        Double iscsiTotalReadMBps = str.getReadMBps();
                        setValue(UInt32(iscsiTotalReadMBps));
                    }
                }
            } catch (Exception ex) {
                logger.error("Exception : ", ex);
            }

            return super.getValue();
        }

        @Override
        public int setValue(UnsignedInteger32 uint32) {
            return super.setValue(uint32);
        }

    }

    /**
     * Reports iSCSI write operations per second from the first live iSCSI result.
     */
    public class IscsiWriteIops extends MOScalar<UnsignedInteger32> {
        IscsiWriteIops(OID oid, MOAccess ma) {
            super(oid, ma, new UnsignedInteger32());
        }

        @Override
        public UnsignedInteger32 getValue() {
            try {
                SingleTimestampResultContainer strc = snmpAccessService.zebiAnalyticService.getLiveDataForPerformanceGraph(null, ProtocolType.ISCSI);
                if (strc != null) {
                    if (strc.getResult().size() > 0) {
                        SingleTimestampResult str = strc.getResult().get(0);

                        // The operation count passes through UInt32, so null becomes 0 and
                        // fractions are dropped.
                        Double iscsiTotalWriteIops = str.getWriteOps();
                        setValue(UInt32(iscsiTotalWriteIops));
                    }
                }
            } catch (Exception ex) {
                logger.error("Exception : ", ex);
            }

            return super.getValue();
        }

        @Override
        public int setValue(UnsignedInteger32 uint32) {
            return super.setValue(uint32);
        }

    }

    /**
     * Reports iSCSI read operations per second from the first live iSCSI result.
     */
    public class IscsiTotalReadIops extends MOScalar<UnsignedInteger32> {
        IscsiTotalReadIops(OID oid, MOAccess ma) {
            super(oid, ma, new UnsignedInteger32());
        }

        @Override
        public UnsignedInteger32 getValue() {
            try {
                SingleTimestampResultContainer strc = snmpAccessService.zebiAnalyticService.getLiveDataForPerformanceGraph(null, ProtocolType.ISCSI);
                if (strc != null) {
                    if (strc.getResult().size() > 0) {
                        SingleTimestampResult str = strc.getResult().get(0);

                        Double iscsiTotalReadIops = str.getReadOps();
                        setValue(UInt32(iscsiTotalReadIops));
                    }
                }
            } catch (Exception ex) {
                logger.error("Exception : ", ex);
            }

            return super.getValue();
        }

        @Override
        public int setValue(UnsignedInteger32 uint32) {
            return super.setValue(uint32);
        }

    }

    /**
     * Reports iSCSI write latency from the first live iSCSI result.
     */
    public class IscsiAvgWriteLatency extends MOScalar<UnsignedInteger32> {
        IscsiAvgWriteLatency(OID oid, MOAccess ma) {
            super(oid, ma, new UnsignedInteger32());
        }

        @Override
        public UnsignedInteger32 getValue() {
            try {
                SingleTimestampResultContainer strc = snmpAccessService.zebiAnalyticService.getLiveDataForPerformanceGraph(null, ProtocolType.ISCSI);
                if (strc != null) {
                    if (strc.getResult().size() > 0) {
                        SingleTimestampResult str = strc.getResult().get(0);

                        Double iscsiWriteLatency = str.getWriteLatency();
                        // Truncation only: a latency of 1.5 is published as 1.
                        setValue(UInt32(iscsiWriteLatency));
                    }
                }
            } catch (Exception ex) {
                logger.error("Exception : ", ex);
            }

            return super.getValue();
        }

        @Override
        public int setValue(UnsignedInteger32 uint32) {
            return super.setValue(uint32);
        }

    }

    /**
     * Reports iSCSI read latency from the first live iSCSI result.
     */
    public class IscsiAvgReadLatency extends MOScalar<UnsignedInteger32> {
        IscsiAvgReadLatency(OID oid, MOAccess ma) {
            super(oid, ma, new UnsignedInteger32());
        }

        @Override
        public UnsignedInteger32 getValue() {
            try {
                SingleTimestampResultContainer strc = snmpAccessService.zebiAnalyticService.getLiveDataForPerformanceGraph(null, ProtocolType.ISCSI);
                if (strc != null) {
                    if (strc.getResult().size() > 0) {
                        SingleTimestampResult str = strc.getResult().get(0);

                        Double iscsiReadLatency = str.getReadLatency();
                        setValue(UInt32(iscsiReadLatency));
                    }
                }
            } catch (Exception ex) {
                // Failures are logged and swallowed, so the read still returns the stored latency.
                logger.error("Exception : ", ex);
            }

            return super.getValue();
        }

        @Override
        public int setValue(UnsignedInteger32 uint32) {
            return super.setValue(uint32);
        }

    }

    /**
     * Reports Fibre Channel write throughput from the first live result for ProtocolType.FC.
     */
    public class FcTotalWriteMBps extends MOScalar<UnsignedInteger32> {
        FcTotalWriteMBps(OID oid, MOAccess ma) {
            super(oid, ma, new UnsignedInteger32());
        }

        @Override
        public UnsignedInteger32 getValue() {
            try {
                SingleTimestampResultContainer strc = snmpAccessService.zebiAnalyticService.getLiveDataForPerformanceGraph(null, ProtocolType.FC);
                if (strc != null) {
                    // No results in the FC container means no update, so the earlier value is
                    // returned.
                    if (strc.getResult().size() > 0) {
                        SingleTimestampResult str = strc.getResult().get(0);

                        Double fcTotalWriteMBps = str.getWriteMBps();
                        setValue(UInt32(fcTotalWriteMBps));
                    }
                }
            } catch (Exception ex) {
                logger.error("Exception : ", ex);
            }

            return super.getValue();
        }

        @Override
        public int setValue(UnsignedInteger32 uint32) {
            return super.setValue(uint32);
        }

    }

    /**
     * Reports Fibre Channel read throughput from the first live FC result.
     */
    public class FcTotalReadMBps extends MOScalar<UnsignedInteger32> {
        FcTotalReadMBps(OID oid, MOAccess ma) {
            super(oid, ma, new UnsignedInteger32());
        }

        @Override
        public UnsignedInteger32 getValue() {
            try {
                SingleTimestampResultContainer strc = snmpAccessService.zebiAnalyticService.getLiveDataForPerformanceGraph(null, ProtocolType.FC);
                if (strc != null) {
                    if (strc.getResult().size() > 0) {
                        SingleTimestampResult str = strc.getResult().get(0);

                        Double fcTotalReadMBps = str.getReadMBps();
                        // The read rate is converted by UInt32: null gives 0, and 640.8 gives 640.
                        setValue(UInt32(fcTotalReadMBps));
                    }
                }
            } catch (Exception ex) {
                logger.error("Exception : ", ex);
            }

            return super.getValue();
        }

        @Override
        public int setValue(UnsignedInteger32 uint32) {
            return super.setValue(uint32);
        }

    }

    /**
     * Reports Fibre Channel write operations per second from the first live FC result.
     */
    public class FcTotalWriteIops extends MOScalar<UnsignedInteger32> {
        FcTotalWriteIops(OID oid, MOAccess ma) {
            super(oid, ma, new UnsignedInteger32());
        }

        @Override
        public UnsignedInteger32 getValue() {
            try {
                SingleTimestampResultContainer strc = snmpAccessService.zebiAnalyticService.getLiveDataForPerformanceGraph(null, ProtocolType.FC);
                if (strc != null) {
                    if (strc.getResult().size() > 0) {
                        SingleTimestampResult str = strc.getResult().get(0);

                        Double fcTotalWriteIops = str.getWriteOps();
                        setValue(UInt32(fcTotalWriteIops));
                    }
                }
            } catch (Exception ex) {
                logger.error("Exception : ", ex);
            }

            return super.getValue();
        }

        @Override
        public int setValue(UnsignedInteger32 uint32) {
            return super.setValue(uint32);
        }

    }

    /**
     * Reports Fibre Channel read operations per second from the first live FC result.
     */
    public class FcTotalReadIops extends MOScalar<UnsignedInteger32> {
        FcTotalReadIops(OID oid, MOAccess ma) {
            super(oid, ma, new UnsignedInteger32());
        }

        @Override
        public UnsignedInteger32 getValue() {
            try {
                SingleTimestampResultContainer strc = snmpAccessService.zebiAnalyticService.getLiveDataForPerformanceGraph(null, ProtocolType.FC);
                if (strc != null) {
                    if (strc.getResult().size() > 0) {
                        // Only the first FC result is read; any others are ignored.
                        SingleTimestampResult str = strc.getResult().get(0);

                        Double fcTotalReadIops = str.getReadOps();
                        setValue(UInt32(fcTotalReadIops));
                    }
                }
            } catch (Exception ex) {
                logger.error("Exception : ", ex);
            }

            return super.getValue();
        }

        @Override
        public int setValue(UnsignedInteger32 uint32) {
            return super.setValue(uint32);
        }

    }

    /**
     * Reports Fibre Channel write latency from the first live FC result.
     */
    public class FcAvgWriteLatency extends MOScalar<UnsignedInteger32> {
        FcAvgWriteLatency(OID oid, MOAccess ma) {
            super(oid, ma, new UnsignedInteger32());
        }

        @Override
        public UnsignedInteger32 getValue() {
            try {
                SingleTimestampResultContainer strc = snmpAccessService.zebiAnalyticService.getLiveDataForPerformanceGraph(null, ProtocolType.FC);
                if (strc != null) {
                    if (strc.getResult().size() > 0) {
                        SingleTimestampResult str = strc.getResult().get(0);

                        Double fcWriteLatency = str.getWriteLatency();
                        // The latency is truncated on conversion, so 2.2 is published as 2.
                        setValue(UInt32(fcWriteLatency));
                    }
                }
            } catch (Exception ex) {
                logger.error("Exception : ", ex);
            }

            return super.getValue();
        }

        @Override
        public int setValue(UnsignedInteger32 uint32) {
            return super.setValue(uint32);
        }

    }

    /**
     * Reports Fibre Channel read latency from the first live FC result.
     */
    public class FcAvgReadLatency extends MOScalar<UnsignedInteger32> {
        FcAvgReadLatency(OID oid, MOAccess ma) {
            super(oid, ma, new UnsignedInteger32());
        }

        @Override
        public UnsignedInteger32 getValue() {
            try {
                SingleTimestampResultContainer strc = snmpAccessService.zebiAnalyticService.getLiveDataForPerformanceGraph(null, ProtocolType.FC);
                if (strc != null) {
                    if (strc.getResult().size() > 0) {
                        SingleTimestampResult str = strc.getResult().get(0);

                        Double fcReadLatency = str.getReadLatency();
                        setValue(UInt32(fcReadLatency));
                    }
                }
            } catch (Exception ex) {
                // On any exception the failure is logged and the stored latency is returned.
                logger.error("Exception : ", ex);
            }

            return super.getValue();
        }

        @Override
        public int setValue(UnsignedInteger32 uint32) {
            return super.setValue(uint32);
        }

    }

    /**
     * Reports write throughput for ProtocolType.VMNFS, taken from the first live result like the
     * other protocol scalars.
     */
    public class VmwareNFSDatastoresTotalWriteMBps extends MOScalar<UnsignedInteger32> {
        VmwareNFSDatastoresTotalWriteMBps(OID oid, MOAccess ma) {
            super(oid, ma, new UnsignedInteger32());
        }

        @Override
        public UnsignedInteger32 getValue() {
            try {
                // Each VMNFS scalar issues its own query on each read.
                SingleTimestampResultContainer strc = snmpAccessService.zebiAnalyticService.getLiveDataForPerformanceGraph(null, ProtocolType.VMNFS);
                if (strc != null) {
                    if (strc.getResult().size() > 0) {
                        SingleTimestampResult str = strc.getResult().get(0);

                        Double vmnfsTotalWriteMBps = str.getWriteMBps();
                        setValue(UInt32(vmnfsTotalWriteMBps));
                    }
                }
            } catch (Exception ex) {
                logger.error("Exception : ", ex);
            }

            return super.getValue();
        }

        @Override
        public int setValue(UnsignedInteger32 uint32) {
            return super.setValue(uint32);
        }
    }

    /**
     * Reports read throughput for ProtocolType.VMNFS from the first live result.
     */
    public class VmwareNFSDatastoresTotalReadMBps extends MOScalar<UnsignedInteger32> {
        VmwareNFSDatastoresTotalReadMBps(OID oid, MOAccess ma) {
            super(oid, ma, new UnsignedInteger32());
        }

        @Override
        public UnsignedInteger32 getValue() {
            try {
                SingleTimestampResultContainer strc = snmpAccessService.zebiAnalyticService.getLiveDataForPerformanceGraph(null, ProtocolType.VMNFS);
                if (strc != null) {
                    if (strc.getResult().size() > 0) {
                        SingleTimestampResult str = strc.getResult().get(0);

                        Double vmnfsTotalReadMBps = str.getReadMBps();
                        // A null read rate publishes 0 rather than keeping the previous figure.
                        setValue(UInt32(vmnfsTotalReadMBps));
                    }
                }
            } catch (Exception ex) {
                logger.error("Exception : ", ex);
            }

            return super.getValue();
        }

        @Override
        public int setValue(UnsignedInteger32 uint32) {
            return super.setValue(uint32);
        }
    }

    /**
     * Reports write operations per second for ProtocolType.VMNFS.
     */
    public class VmwareNFSDatastoresTotalWriteIops extends MOScalar<UnsignedInteger32> {
        VmwareNFSDatastoresTotalWriteIops(OID oid, MOAccess ma) {
            super(oid, ma, new UnsignedInteger32());
        }

        @Override
        public UnsignedInteger32 getValue() {
            try {
                SingleTimestampResultContainer strc = snmpAccessService.zebiAnalyticService.getLiveDataForPerformanceGraph(null, ProtocolType.VMNFS);
                if (strc != null) {
                    if (strc.getResult().size() > 0) {
                        SingleTimestampResult str = strc.getResult().get(0);

                        Double vmnfsTotalWriteIops = str.getWriteOps();
                        setValue(UInt32(vmnfsTotalWriteIops));
                    }
                }
            } catch (Exception ex) {
                logger.error("Exception : ", ex);
            }

            return super.getValue();
        }

        @Override
        public int setValue(UnsignedInteger32 uint32) {
            return super.setValue(uint32);
        }
    }

    /**
     * Reports read operations per second for ProtocolType.VMNFS.
     */
    public class VmwareNFSDatastoresTotalReadIops extends MOScalar<UnsignedInteger32> {
        VmwareNFSDatastoresTotalReadIops(OID oid, MOAccess ma) {
            super(oid, ma, new UnsignedInteger32());
        }

        @Override
        public UnsignedInteger32 getValue() {
            try {
                SingleTimestampResultContainer strc = snmpAccessService.zebiAnalyticService.getLiveDataForPerformanceGraph(null, ProtocolType.VMNFS);
                if (strc != null) {
                    if (strc.getResult().size() > 0) {
                        // The first result of the container supplies the figure; an empty list
                        // leaves the stored value unchanged.
                        SingleTimestampResult str = strc.getResult().get(0);

                        Double vmnfsTotalReadIops = str.getReadOps();
                        setValue(UInt32(vmnfsTotalReadIops));
                    }
                }
            } catch (Exception ex) {
                logger.error("Exception : ", ex);
            }

            return super.getValue();
        }

        @Override
        public int setValue(UnsignedInteger32 uint32) {
            return super.setValue(uint32);
        }
    }

    /**
     * Reports write latency for ProtocolType.VMNFS from the first live result.
     */
    public class VmwareNFSDatastoresAvgWriteLatency extends MOScalar<UnsignedInteger32> {
        VmwareNFSDatastoresAvgWriteLatency(OID oid, MOAccess ma) {
            super(oid, ma, new UnsignedInteger32());
        }

        @Override
        public UnsignedInteger32 getValue() {
            try {
                SingleTimestampResultContainer strc = snmpAccessService.zebiAnalyticService.getLiveDataForPerformanceGraph(null, ProtocolType.VMNFS);
                if (strc != null) {
                    if (strc.getResult().size() > 0) {
                        SingleTimestampResult str = strc.getResult().get(0);

                        Double vmnfsTotalWriteLatency = str.getWriteLatency();
                        // The latency is truncated to a whole number before publishing.
                        setValue(UInt32(vmnfsTotalWriteLatency));
                    }
                }
            } catch (Exception ex) {
                logger.error("Exception : ", ex);
            }

            return super.getValue();
        }

        @Override
        public int setValue(UnsignedInteger32 uint32) {
            return super.setValue(uint32);
        }
    }

    /**
     * Reports read latency for ProtocolType.VMNFS from the first live result.
     */
    public class VmwareNFSDatastoresAvgReadLatency extends MOScalar<UnsignedInteger32> {
        VmwareNFSDatastoresAvgReadLatency(OID oid, MOAccess ma) {
            super(oid, ma, new UnsignedInteger32());
        }

        @Override
        public UnsignedInteger32 getValue() {
            try {
                SingleTimestampResultContainer strc = snmpAccessService.zebiAnalyticService.getLiveDataForPerformanceGraph(null, ProtocolType.VMNFS);
                if (strc != null) {
                    if (strc.getResult().size() > 0) {
                        SingleTimestampResult str = strc.getResult().get(0);

                        Double vmnfsTotalReadLatency = str.getReadLatency();
                        setValue(UInt32(vmnfsTotalReadLatency));
                    }
                }
            } catch (Exception ex) {
                logger.error("Exception : ", ex);
            }

            return super.getValue();
        }

        @Override
        public int setValue(UnsignedInteger32 uint32) {
            return super.setValue(uint32);
        }
    }

    /**
     * Reports write throughput for ProtocolType.VMSMB from the first live result.
     */
    public class HypervSMBVMsTotalWriteMBps extends MOScalar<UnsignedInteger32> {
        HypervSMBVMsTotalWriteMBps(OID oid, MOAccess ma) {
            super(oid, ma, new UnsignedInteger32());
        }

        @Override
        public UnsignedInteger32 getValue() {
            try {
                // Each read queries the analytics service again for VMSMB data.
                SingleTimestampResultContainer strc = snmpAccessService.zebiAnalyticService.getLiveDataForPerformanceGraph(null, ProtocolType.VMSMB);
                if (strc != null) {
                    if (strc.getResult().size() > 0) {
                        SingleTimestampResult str = strc.getResult().get(0);

                        Double vmsmbTotalWriteMBps = str.getWriteMBps();
                        setValue(UInt32(vmsmbTotalWriteMBps));
                    }
                }
            } catch (Exception ex) {
                logger.error("Exception : ", ex);
            }

            return super.getValue();
        }

        @Override
        public int setValue(UnsignedInteger32 uint32) {
            return super.setValue(uint32);
        }
    }

    /**
     * Reports read throughput for ProtocolType.VMSMB from the first live result.
     */
    public class HypervSMBVMsTotalReadMBps extends MOScalar<UnsignedInteger32> {
        HypervSMBVMsTotalReadMBps(OID oid, MOAccess ma) {
            super(oid, ma, new UnsignedInteger32());
        }

        @Override
        public UnsignedInteger32 getValue() {
            try {
                SingleTimestampResultContainer strc = snmpAccessService.zebiAnalyticService.getLiveDataForPerformanceGraph(null, ProtocolType.VMSMB);
                if (strc != null) {
                    if (strc.getResult().size() > 0) {
                        SingleTimestampResult str = strc.getResult().get(0);

                        // The read rate is truncated, so 33.3 is published as 33.
                        Double vmsmbTotalReadMBps = str.getReadMBps();
                        setValue(UInt32(vmsmbTotalReadMBps));
                    }
                }
            } catch (Exception ex) {
                logger.error("Exception : ", ex);
            }

            return super.getValue();
        }

        @Override
        public int setValue(UnsignedInteger32 uint32) {
            return super.setValue(uint32);
        }
    }

    /**
     * Reports write operations per second for ProtocolType.VMSMB.
     */
    public class HypervSMBVMsTotalWriteIops extends MOScalar<UnsignedInteger32> {
        HypervSMBVMsTotalWriteIops(OID oid, MOAccess ma) {
            super(oid, ma, new UnsignedInteger32());
        }

        @Override
        public UnsignedInteger32 getValue() {
            try {
                SingleTimestampResultContainer strc = snmpAccessService.zebiAnalyticService.getLiveDataForPerformanceGraph(null, ProtocolType.VMSMB);
                if (strc != null) {
                    if (strc.getResult().size() > 0) {
                        SingleTimestampResult str = strc.getResult().get(0);

                        Double vmsmbTotalWriteIops = str.getWriteOps();
                        setValue(UInt32(vmsmbTotalWriteIops));
                    }
                }
            } catch (Exception ex) {
                logger.error("Exception : ", ex);
            }

            return super.getValue();
        }

        @Override
        public int setValue(UnsignedInteger32 uint32) {
            return super.setValue(uint32);
        }
    }

    /**
     * Reports read operations per second for ProtocolType.VMSMB.
     */
    public class HypervSMBVMsTotalReadIops extends MOScalar<UnsignedInteger32> {
        HypervSMBVMsTotalReadIops(OID oid, MOAccess ma) {
            super(oid, ma, new UnsignedInteger32());
        }

        @Override
        public UnsignedInteger32 getValue() {
            try {
                SingleTimestampResultContainer strc = snmpAccessService.zebiAnalyticService.getLiveDataForPerformanceGraph(null, ProtocolType.VMSMB);
                if (strc != null) {
                    if (strc.getResult().size() > 0) {
                        SingleTimestampResult str = strc.getResult().get(0);

                        Double vmsmbTotalReadIops = str.getReadOps();
                        setValue(UInt32(vmsmbTotalReadIops));
                    }
                }
            } catch (Exception ex) {
                logger.error("Exception : ", ex);
            }

            return super.getValue();
        }

        @Override
        public int setValue(UnsignedInteger32 uint32) {
            return super.setValue(uint32);
        }
    }

    /**
     * Reports write latency for ProtocolType.VMSMB from the first live result.
     */
    public class HypervSMBVMsAvgWriteLatency extends MOScalar<UnsignedInteger32> {
        HypervSMBVMsAvgWriteLatency(OID oid, MOAccess ma) {
            super(oid, ma, new UnsignedInteger32());
        }

        @Override
        public UnsignedInteger32 getValue() {
            try {
                SingleTimestampResultContainer strc = snmpAccessService.zebiAnalyticService.getLiveDataForPerformanceGraph(null, ProtocolType.VMSMB);
                if (strc != null) {
                    if (strc.getResult().size() > 0) {
                        SingleTimestampResult str = strc.getResult().get(0);

                        Double vmsmbWriteLatency = str.getWriteLatency();
                        // A null latency becomes 0 through UInt32, replacing whatever was stored
                        // before.
                        setValue(UInt32(vmsmbWriteLatency));
                    }
                }
            } catch (Exception ex) {
                logger.error("Exception : ", ex);
            }

            return super.getValue();
        }

        @Override
        public int setValue(UnsignedInteger32 uint32) {
            return super.setValue(uint32);
        }
    }

    /**
     * Reports read latency for ProtocolType.VMSMB from the first live result.
     */
    public class HypervSMBVMsAvgReadLatency extends MOScalar<UnsignedInteger32> {
        HypervSMBVMsAvgReadLatency(OID oid, MOAccess ma) {
            super(oid, ma, new UnsignedInteger32());
        }

        @Override
        public UnsignedInteger32 getValue() {
            try {
                SingleTimestampResultContainer strc = snmpAccessService.zebiAnalyticService.getLiveDataForPerformanceGraph(null, ProtocolType.VMSMB);
                if (strc != null) {
                    if (strc.getResult().size() > 0) {
                        SingleTimestampResult str = strc.getResult().get(0);

                        Double vmsmbReadLatency = str.getReadLatency();
                        setValue(UInt32(vmsmbReadLatency));
                    }
                }
            } catch (Exception ex) {
                // Exceptions are logged, and the read returns the last stored latency, or 0
                // initially.
                logger.error("Exception : ", ex);
            }

            return super.getValue();
        }

        @Override
        public int setValue(UnsignedInteger32 uint32) {
            return super.setValue(uint32);
        }
    }

    /**
     * Sums every entry of the latest zebi-network-monitor values whose key ends in
     * Total/Receive_Mbps; each matching key adds its value.
     */
    public class NetworkTotalReceiveMbps extends MOScalar<UnsignedInteger32> {
        NetworkTotalReceiveMbps(OID oid, MOAccess ma) {
            super(oid, ma, new UnsignedInteger32());
        }

        @Override
        public UnsignedInteger32 getValue() {
            HashMap<AnalyticsKey, Double> lastKnownData = snmpAccessService.zebiAnalyticService.getUnifiedLatestAnalyticsValues("zebi-network-monitor");
            double total = 0;
            for (AnalyticsKey ak : lastKnownData.keySet()) {
                String key = ak.getKey();
                // No slash is prepended here, unlike the CPU scalars, so any key whose text ends
                // with Total/Receive_Mbps matches, including one where Total is the tail of a
                // longer segment name.
                if (key.endsWith("Total/Receive_Mbps")) {
                    Double val = lastKnownData.get(ak);
                    // Null readings are skipped and add nothing to the total.
                    if (val != null) {
                        total += val;
                    }
                }
            }

            // UInt32 truncates the double sum: 940.2 and 60.5 make 1000.7, which is published as
            // 1000.
            setValue(UInt32(total));
            return super.getValue();
        }

        @Override
        public int setValue(UnsignedInteger32 uint32) {
            return super.setValue(uint32);
        }
    }

    /**
     * Transmit counterpart of NetworkTotalReceiveMbps, matching keys that end in
     * Total/Transmit_Mbps.
     */
    public class NetworkTotalTransmitMbps extends MOScalar<UnsignedInteger32> {
        NetworkTotalTransmitMbps(OID oid, MOAccess ma) {
            super(oid, ma, new UnsignedInteger32());
        }

        @Override
        public UnsignedInteger32 getValue() {
            HashMap<AnalyticsKey, Double> lastKnownData = snmpAccessService.zebiAnalyticService.getUnifiedLatestAnalyticsValues("zebi-network-monitor");
            double total = 0;
            for (AnalyticsKey ak : lastKnownData.keySet()) {
                String key = ak.getKey();
                // The same suffix rule applies: no slash is required before Total.
                if (key.endsWith("Total/Transmit_Mbps")) {
                    Double val = lastKnownData.get(ak);
                    if (val != null) {
                        total += val;
                    }
                }
            }

            // The summed transmit rate is truncated; an empty map publishes 0.
            setValue(UInt32(total));
            return super.getValue();
        }

        @Override
        public int setValue(UnsignedInteger32 uint32) {
            return super.setValue(uint32);
        }
    }

    /**
     * Publishes the number of entries in the disk map returned by the disk service.
     */
    public class DiskCount extends MOScalar<UnsignedInteger32> {
        DiskCount(OID oid, MOAccess ma) {
            super(oid, ma, new UnsignedInteger32());
        }

        @Override
        public UnsignedInteger32 getValue() {
            try {
                // The system role is granted before the disk map is requested, inside the try
                // block.
                snmpAccessService.authService.grantSystemRole();
                // The false argument is passed unchanged; the count is the map's size, so disks
                // sharing a key count once.
                HashMap<String, Disk> diskList = snmpAccessService.diskService.getAllDiskMap(false);
                setValue(new UnsignedInteger32(diskList.size()));
            } catch (Exception ex) {
                // On failure the previously published count stays, starting from 0.
                logger.error("Exception : ", ex);
            }

            return super.getValue();
        }

        @Override
        public int setValue(UnsignedInteger32 uint32) {
            return super.setValue(uint32);
        }
    }

    /**
     * Publishes the number of pools from the pool service's HA list, requested with true.
     */
    public class PoolCount extends MOScalar<UnsignedInteger32> {
        PoolCount(OID oid, MOAccess ma) {
            super(oid, ma, new UnsignedInteger32());
        }

        @Override
        public UnsignedInteger32 getValue() {
            // This is a different call from the cached list that the pool throughput scalars
            // iterate. No try block surrounds it, so an exception propagates out of getValue.
            List<Pool> poolList = snmpAccessService.poolService.getLightPoolListHA(true);
            // The list size is wrapped directly; an empty list publishes 0.
            setValue(new UnsignedInteger32(poolList.size()));
            return super.getValue();
        }

        @Override
        public int setValue(UnsignedInteger32 uint32) {
            return super.setValue(uint32);
        }
    }

}
