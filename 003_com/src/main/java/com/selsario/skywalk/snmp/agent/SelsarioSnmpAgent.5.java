package com.selsario.skywalk.snmp.agent;

import org.snmp4j.agent.DuplicateRegistrationException;
import org.snmp4j.agent.MOGroup;
import org.snmp4j.agent.MOServer;
import org.snmp4j.agent.mo.MOFactory;
import org.snmp4j.agent.mo.MOScalar;
import org.snmp4j.smi.IpAddress;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UnsignedInteger32;

/**
 * Groups the array-wide scalars and the table holders into one MOGroup, so the agent puts up or
 * takes down all of them with a single registerMOs or unregisterMOs call under one context.
 */
public class SelsarioSnmpAgent implements MOGroup {

	/**
	 * registerMOs and unregisterMOs call getters on all six table holders, so each field must
	 * refer to an object before either method runs.
	 */
	private SnmpDiskTable diskTable;
	private SnmpDatasetTables datasetTable;
	private SnmpNetworkTables networkTable;
	private SnmpSanTables sanTable;
	private SnmpVmTables vmTable;
	private SnmpHAResourceTable haResourceTable;

	/**
	 * The scalar fields are handed to the MOServer as they are, so the object registered here is
	 * the same one callers update through the getters below.
	 */
	private MOScalar<OctetString> arrayHostName;
	/**
	 * IpAddress is the SMI four-octet type, so these scalars can hold IPv4 addresses only.
	 */
	private MOScalar<IpAddress> arrayManagementIP;
	private MOScalar<OctetString> arrayHardwareModel;
	private MOScalar<OctetString> arraySoftwareVersion;
	private MOScalar<OctetString> arrayGUID;

	private MOScalar<OctetString> controllerAName;
	private MOScalar<IpAddress> controllerAIPAddr;
	/**
	 * Uptime is carried as an OctetString, so managers get text rather than a TimeTicks count and
	 * cannot do arithmetic on it.
	 */
	private MOScalar<OctetString> controllerAUptime;

	private MOScalar<OctetString> controllerBName;
	private MOScalar<IpAddress> controllerBIPAddr;
	private MOScalar<OctetString> controllerBUptime;

	private MOScalar<OctetString> snmpAgentVersion;

	/**
	 * UnsignedInteger32 limits every reading to 0 through 4294967295, and none of these scalars
	 * can hold a negative value.
	 */
	private MOScalar<UnsignedInteger32> cpuTotalUsage;
	private MOScalar<UnsignedInteger32> cpuSystemCalls;
	private MOScalar<UnsignedInteger32> cpuInterrupts;


	private MOScalar<UnsignedInteger32> cacheTotalWriteMbps;
	private MOScalar<UnsignedInteger32> cacheTotalReadMbps;
	private MOScalar<UnsignedInteger32> cacheTotalWriteIops;
	private MOScalar<UnsignedInteger32> cacheTotalReadIops;
	private MOScalar<UnsignedInteger32> cacheRAMReads;
	private MOScalar<UnsignedInteger32> cacheSSDReads;

	private MOScalar<UnsignedInteger32> diskTotalWriteMbps;
	private MOScalar<UnsignedInteger32> diskTotalReadMbps;

	private MOScalar<UnsignedInteger32> diskTotalWriteIops;
	private MOScalar<UnsignedInteger32> diskTotalReadIops;

	private MOScalar<UnsignedInteger32> diskDataWriteMbps;
	private MOScalar<UnsignedInteger32> diskDataReadMbps;

	private MOScalar<UnsignedInteger32> iscsiWriteIops;
	private MOScalar<UnsignedInteger32> iscsiTotalReadIops;
	private MOScalar<UnsignedInteger32> iscsiAvgWriteLatency;
	private MOScalar<UnsignedInteger32> iscsiAvgReadLatency;

	private MOScalar<UnsignedInteger32> fcTotalWriteMBps;
	private MOScalar<UnsignedInteger32> fcTotalReadMBps;
	private MOScalar<UnsignedInteger32> fcTotalWriteIops;
	private MOScalar<UnsignedInteger32> fcTotalReadIops;
	private MOScalar<UnsignedInteger32> fcAvgWriteLatency;
	private MOScalar<UnsignedInteger32> fcAvgReadLatency;

	private MOScalar<UnsignedInteger32> vmwareNFSDatastoresTotalWriteMBps;
	private MOScalar<UnsignedInteger32> vmwareNFSDatastoresTotalReadMBps;
	private MOScalar<UnsignedInteger32> vmwareNFSDatastoresTotalWriteIops;
	private MOScalar<UnsignedInteger32> vmwareNFSDatastoresTotalReadIops;
	private MOScalar<UnsignedInteger32> vmwareNFSDatastoresAvgWriteLatency;
	private MOScalar<UnsignedInteger32> vmwareNFSDatastoresAvgReadLatency;

	private MOScalar<UnsignedInteger32> hypervSMBVMsTotalWriteMBps;
	private MOScalar<UnsignedInteger32> hypervSMBVMsTotalReadMBps;
	private MOScalar<UnsignedInteger32> hypervSMBVMsTotalWriteIops;
	private MOScalar<UnsignedInteger32> hypervSMBVMsTotalReadIops;
	private MOScalar<UnsignedInteger32> hypervSMBVMsAvgWriteLatency;
	private MOScalar<UnsignedInteger32> hypervSMBVMsAvgReadLatency;

	private MOScalar<UnsignedInteger32> networkTotalReceiveMbps;
	private MOScalar<UnsignedInteger32> networkTotalTransmitMbps;

	private MOScalar<UnsignedInteger32> diskCount;
	private MOScalar<UnsignedInteger32> poolCount;

	/**
	 * Every notification field is an OctetString, including the sensor number and the trigger
	 * values, so numeric readings travel as text and managers must parse them.
	 */
	private MOScalar<OctetString> notificationDescription;
	private MOScalar<OctetString> notificationTime;
	private MOScalar<OctetString> notificationSeverity;
	private MOScalar<OctetString> notificationComponentName;
	private MOScalar<OctetString> notificationTargetEntityName;
	private MOScalar<OctetString> notificationEventCode;
	private MOScalar<OctetString> notificationSensorAction;
	private MOScalar<OctetString> notificationSensorNumber;
	private MOScalar<OctetString> notificationSensorSuspect;
	private MOScalar<OctetString> notificationReadingTriggerValue;
	private MOScalar<OctetString> notificationThresholdTriggerValue;
	private MOScalar<OctetString> notificationReadingUnit;

	/**
	 * These getters return the registered MOScalar itself, not a copy of its value. A value set
	 * through one of them is what the next SNMP GET on that object returns.
	 */
	public MOScalar<UnsignedInteger32> getIscsiWriteIops() {
		return iscsiWriteIops;
	}

	public MOScalar<UnsignedInteger32> getIscsiTotalReadIops() {
		return iscsiTotalReadIops;
	}

	public MOScalar<UnsignedInteger32> getIscsiAvgWriteLatency() {
		return iscsiAvgWriteLatency;
	}

	public MOScalar<UnsignedInteger32> getIscsiAvgReadLatency() {
		return iscsiAvgReadLatency;
	}


	public MOScalar<UnsignedInteger32> getFcTotalWriteMBps() {
		return fcTotalWriteMBps;
	}

	public MOScalar<UnsignedInteger32> getFcTotalReadMBps() {
		return fcTotalReadMBps;
	}

	public MOScalar<UnsignedInteger32> getFcTotalWriteIops() {
		return fcTotalWriteIops;
	}

	public MOScalar<UnsignedInteger32> getFcTotalReadIops() {
		return fcTotalReadIops;
	}

	public MOScalar<UnsignedInteger32> getFcAvgWriteLatency() {
		return fcAvgWriteLatency;
	}

	public MOScalar<UnsignedInteger32> getFcAvgReadLatency() {
		return fcAvgReadLatency;
	}

	public MOScalar<UnsignedInteger32> getVmwareNFSDatastoresTotalWriteMBps() {
		return vmwareNFSDatastoresTotalWriteMBps;
	}

	public MOScalar<UnsignedInteger32> getVmwareNFSDatastoresTotalReadMBps() {
		return vmwareNFSDatastoresTotalReadMBps;
	}

	public MOScalar<UnsignedInteger32> getVmwareNFSDatastoresTotalWriteIops() {
		return vmwareNFSDatastoresTotalWriteIops;
	}

	public MOScalar<UnsignedInteger32> getVmwareNFSDatastoresTotalReadIops() {
		return vmwareNFSDatastoresTotalReadIops;
	}

	public MOScalar<UnsignedInteger32> getVmwareNFSDatastoresAvgWriteLatency() {
		return vmwareNFSDatastoresAvgWriteLatency;
	}

	public MOScalar<UnsignedInteger32> getVmwareNFSDatastoresAvgReadLatency() {
		return vmwareNFSDatastoresAvgReadLatency;
	}

	public MOScalar<UnsignedInteger32> getHypervSMBVMsTotalWriteMBps() {
		return hypervSMBVMsTotalWriteMBps;
	}

	public MOScalar<UnsignedInteger32> getHypervSMBVMsTotalReadMBps() {
		return hypervSMBVMsTotalReadMBps;
	}

	public MOScalar<UnsignedInteger32> getHypervSMBVMsTotalWriteIops() {
		return hypervSMBVMsTotalWriteIops;
	}

	public MOScalar<UnsignedInteger32> getHypervSMBVMsTotalReadIops() {
		return hypervSMBVMsTotalReadIops;
	}

	public MOScalar<UnsignedInteger32> getHypervSMBVMsAvgWriteLatency() {
		return hypervSMBVMsAvgWriteLatency;
	}

	public MOScalar<UnsignedInteger32> getHypervSMBVMsAvgReadLatency() {
		return hypervSMBVMsAvgReadLatency;
	}

	public MOScalar<UnsignedInteger32> getNetworkTotalReceiveMbps() {
		return networkTotalReceiveMbps;
	}

	public MOScalar<UnsignedInteger32> getNetworkTotalTransmitMbps() {
		return networkTotalTransmitMbps;
	}

	public MOScalar<UnsignedInteger32> getDiskCount() {
		return diskCount;
	}

	public MOScalar<UnsignedInteger32> getPoolCount() {
		return  poolCount;
	}

	public MOScalar<OctetString> getNotificationDescription() {
		return notificationDescription;
	}

	public MOScalar<OctetString> getNotificationTime() {
		return notificationTime;
	}

	public MOScalar<OctetString> getNotificationSeverity() {
		return notificationSeverity;
	}

	public MOScalar<OctetString> getNotificationComponentName() {
		return notificationComponentName;
	}

	public MOScalar<OctetString> getNotificationTargetEntityName() {
		return notificationTargetEntityName;
	}

	public MOScalar<OctetString> getNotificationEventCode() {
		return notificationEventCode;
	}

	public MOScalar<OctetString> getNotificationSensorAction() {
		return notificationSensorAction;
	}

	public MOScalar<OctetString> getNotificationSensorNumber() {
		return notificationSensorNumber;
	}

	public MOScalar<OctetString> getNotificationSensorSuspect() {
		return notificationSensorSuspect;
	}

	public MOScalar<OctetString> getNotificationReadingTriggerValue() {
		return notificationReadingTriggerValue;
	}

	public MOScalar<OctetString> getNotificationThresholdTriggerValue() {
		return notificationThresholdTriggerValue;
	}

	public MOScalar<OctetString> getNotificationReadingUnit() {
		return notificationReadingUnit;
	}

	/**
	 * Registers every scalar and then every table entry under the given context. The scalars go
	 * first and the table entries last.
	 */
	public void registerMOs(MOServer server, OctetString context) throws DuplicateRegistrationException {

		// Any object added to this list needs a matching line in unregisterMOs with the same
		// context. Without it, the object stays registered after the group is taken down, and the
		// next registerMOs call under that context fails on it as a duplicate.
		server.register(arrayHostName, context);
		server.register(arrayManagementIP,context);
		server.register(arrayHardwareModel,context);
		server.register(arraySoftwareVersion,context);
		server.register(arrayGUID,context);
		server.register(controllerAName,context);
		server.register(controllerAIPAddr,context);
		server.register(controllerAUptime,context);
		server.register(controllerBName,context);
		server.register(controllerBIPAddr,context);
		server.register(controllerBUptime,context);
		server.register(snmpAgentVersion, context);

		server.register(cpuTotalUsage, context);
		server.register(cpuSystemCalls, context);
		server.register(cpuInterrupts, context);

		server.register(cacheTotalWriteMbps, context);
		server.register(cacheTotalReadMbps, context);
		server.register(cacheTotalWriteIops, context);
		server.register(cacheTotalReadIops, context);
		server.register(cacheRAMReads,context);
		server.register(cacheSSDReads, context);

		server.register(diskTotalWriteMbps,context);
		server.register(diskTotalReadMbps,context);
		server.register(diskTotalWriteIops,context);
		server.register(diskTotalReadIops,context);
		server.register(diskDataWriteMbps,context);
		server.register(diskDataReadMbps,context);
		server.register(diskDataWriteIops, context);
		server.register(diskDataReadIops, context);
		server.register(diskAvgWriteLatency, context);
		server.register(diskAvgReadLatency, context);
		server.register(diskIOCount, context);
		server.register(diskRandomIOCount, context);
		server.register(diskSequentialIOCount, context);


		server.register(poolTotalWriteMbps, context);
		server.register(poolTotalReadMbps, context);
		server.register(poolTotalWriteIops, context);
		server.register(poolTotalReadIops, context);
		server.register(poolAvgWriteLatency, context);
		server.register(poolAvgReadLatency, context);

		server.register(cifsTotalWriteMBps, context);
		server.register(cifsTotalReadMBps, context);
		server.register(cifsTotalWriteIops, context);
		server.register(cifsTotalReadIops, context);
		server.register(cifsAvgWriteLatency, context);
		server.register(cifsAvgReadLatency, context);

		server.register(nfsTotalWriteMBps, context);
		server.register(nfsTotalReadMBps, context);
		server.register(nfsTotalWriteIops, context);
		server.register(nfsTotalReadIops, context);
		server.register(nfsAvgWriteLatency, context);
		server.register(nfsAvgReadLatency, context);

		server.register(iscsiTotalWriteMBps, context);
		server.register(iscsiTotalReadMBps, context);
		server.register(iscsiWriteIops, context);
		server.register(iscsiTotalReadIops, context);
		server.register(iscsiAvgWriteLatency, context);
		server.register(iscsiAvgReadLatency, context);

		server.register(fcTotalWriteMBps, context);
		server.register(fcTotalReadMBps, context);
		server.register(fcTotalWriteIops, context);
		server.register(fcTotalReadIops, context);
		server.register(fcAvgWriteLatency, context);
		server.register(fcAvgReadLatency, context);

		server.register(vmwareNFSDatastoresTotalWriteMBps, context);
		server.register(vmwareNFSDatastoresTotalReadMBps, context);
		server.register(vmwareNFSDatastoresTotalWriteIops, context);
		server.register(vmwareNFSDatastoresTotalReadIops, context);
		server.register(vmwareNFSDatastoresAvgWriteLatency, context);
		server.register(vmwareNFSDatastoresAvgReadLatency, context);

		server.register(hypervSMBVMsTotalWriteMBps, context);
		server.register(hypervSMBVMsTotalReadMBps, context);
		server.register(hypervSMBVMsTotalWriteIops, context);
		server.register(hypervSMBVMsTotalReadIops, context);
		server.register(hypervSMBVMsAvgWriteLatency, context);
		server.register(hypervSMBVMsAvgReadLatency, context);

		server.register(networkTotalReceiveMbps, context);
		server.register(networkTotalTransmitMbps, context);

		server.register(diskCount, context);
		server.register(poolCount, context);

		server.register(notificationDescription, context);
		server.register(notificationTime, context);
		server.register(notificationSeverity, context);
		server.register(notificationComponentName, context);
		server.register(notificationTargetEntityName, context);
		server.register(notificationEventCode, context);
		server.register(notificationSensorAction, context);
		server.register(notificationSensorNumber, context);
		server.register(notificationSensorSuspect, context);
		server.register(notificationReadingTriggerValue, context);
		server.register(notificationThresholdTriggerValue, context);
		server.register(notificationReadingUnit, context);

		// Table entries are fetched through their holders' getters at this point. unregisterMOs
		// calls the same getters, so the set of entries taken down matches the set put up here.
		server.register(diskTable.getDiskEntry(), context);
		server.register(datasetTable.getPoolEntry(), context);
		server.register(datasetTable.getProjectEntry(), context);
		server.register(datasetTable.getLunEntry(), context);
		server.register(datasetTable.getShareEntry(), context);
		server.register(networkTable.getNicEntry(), context);
		server.register(networkTable.getLinkAggregateEntry(), context);
		server.register(networkTable.getInterfaceGroupEntry(), context);
		server.register(networkTable.getMappedInterfaceEntry(), context);
		server.register(networkTable.getPhysicalInterfaceEntry(), context);
		server.register(sanTable.getIscsiTargetEntry(), context);
		server.register(sanTable.getIscsiInitiatorEntry(), context);
		server.register(sanTable.getFcTargetEntry(), context);
		server.register(sanTable.getFcInitiatorEntry(), context);
		server.register(vmTable.getVmwareNFSDatastoreEntry(), context);
		server.register(vmTable.getHypervSMBVMEntry(), context);
		server.register(haResourceTable.getHaResourceEntry(), context);
	}

	/**
	 * Takes down every object that registerMOs put up, in the same order and under the same
	 * context. A different context would leave the registrations in place.
	 */
	public void unregisterMOs(MOServer server, OctetString context) {

		// The value returned by each unregister call is ignored, and this method declares no
		// checked exception.
		server.unregister(arrayHostName, context);
		server.unregister(arrayManagementIP,context);
		server.unregister(arrayHardwareModel,context);
		server.unregister(arraySoftwareVersion,context);
		server.unregister(arrayGUID,context);
		server.unregister(controllerAName,context);
		server.unregister(controllerAIPAddr,context);
		server.unregister(controllerAUptime,context);
		server.unregister(controllerBName,context);
		server.unregister(controllerBIPAddr,context);
		server.unregister(controllerBUptime,context);
		server.unregister(snmpAgentVersion, context);

		server.unregister(cpuTotalUsage, context);
		server.unregister(cpuSystemCalls, context);
		server.unregister(cpuInterrupts, context);

		server.unregister(cacheTotalWriteMbps, context);
		server.unregister(cacheTotalReadMbps, context);
		server.unregister(cacheTotalWriteIops, context);
		server.unregister(cacheTotalReadIops, context);
		server.unregister(cacheRAMReads,context);
		server.unregister(cacheSSDReads, context);

		server.unregister(diskTotalWriteMbps,context);
		server.unregister(diskTotalReadMbps,context);
		server.unregister(diskTotalWriteIops,context);
		server.unregister(diskTotalReadIops,context);
		server.unregister(diskDataWriteMbps,context);
		server.unregister(diskDataReadMbps,context);
		server.unregister(diskDataWriteIops,context);
		server.unregister(diskDataReadIops,context);
		server.unregister(diskAvgWriteLatency,context);
		server.unregister(diskAvgReadLatency,context);
		server.unregister(diskIOCount,context);
		server.unregister(diskRandomIOCount,context);
		server.unregister(diskSequentialIOCount,context);

		server.unregister(poolTotalWriteMbps, context);
		server.unregister(poolTotalReadMbps, context);
		server.unregister(poolTotalWriteIops, context);
		server.unregister(poolTotalReadIops, context);
		server.unregister(poolAvgWriteLatency, context);
		server.unregister(poolAvgReadLatency, context);

		server.unregister(cifsTotalWriteMBps, context);
		server.unregister(cifsTotalReadMBps, context);
		server.unregister(cifsTotalWriteIops, context);
		server.unregister(cifsTotalReadIops, context);
		server.unregister(cifsAvgWriteLatency, context);
		server.unregister(cifsAvgReadLatency, context);

		server.unregister(nfsTotalWriteMBps, context);
		server.unregister(nfsTotalReadMBps, context);
		server.unregister(nfsTotalWriteIops, context);
		server.unregister(nfsTotalReadIops, context);
		server.unregister(nfsAvgWriteLatency, context);
		server.unregister(nfsAvgReadLatency, context);

		server.unregister(iscsiTotalWriteMBps, context);
		server.unregister(iscsiTotalReadMBps, context);
		server.unregister(iscsiWriteIops, context);
		server.unregister(iscsiTotalReadIops, context);
		server.unregister(iscsiAvgWriteLatency, context);
		server.unregister(iscsiAvgReadLatency, context);

		server.unregister(fcTotalWriteMBps, context);
		server.unregister(fcTotalReadMBps, context);
		server.unregister(fcTotalWriteIops, context);
		server.unregister(fcTotalReadIops, context);
		server.unregister(fcAvgWriteLatency, context);
		server.unregister(fcAvgReadLatency, context);

		server.unregister(vmwareNFSDatastoresTotalWriteMBps, context);
		server.unregister(vmwareNFSDatastoresTotalReadMBps, context);
		server.unregister(vmwareNFSDatastoresTotalWriteIops, context);
		server.unregister(vmwareNFSDatastoresTotalReadIops, context);
		server.unregister(vmwareNFSDatastoresAvgWriteLatency, context);
		server.unregister(vmwareNFSDatastoresAvgReadLatency, context);

		server.unregister(hypervSMBVMsTotalWriteMBps, context);
		server.unregister(hypervSMBVMsTotalReadMBps, context);
		server.unregister(hypervSMBVMsTotalWriteIops, context);
		server.unregister(hypervSMBVMsTotalReadIops, context);
		server.unregister(hypervSMBVMsAvgWriteLatency, context);
		server.unregister(hypervSMBVMsAvgReadLatency, context);

		server.unregister(networkTotalReceiveMbps, context);
		server.unregister(networkTotalTransmitMbps, context);

		server.unregister(diskCount, context);
		server.unregister(poolCount, context);

		server.unregister(notificationDescription, context);
		server.unregister(notificationTime, context);
		server.unregister(notificationSeverity, context);
		server.unregister(notificationComponentName, context);
		server.unregister(notificationTargetEntityName, context);
		server.unregister(notificationEventCode, context);
		server.unregister(notificationSensorAction, context);
		server.unregister(notificationSensorNumber, context);
		server.unregister(notificationSensorSuspect, context);
		server.unregister(notificationReadingTriggerValue, context);
		server.unregister(notificationThresholdTriggerValue, context);
		server.unregister(notificationReadingUnit, context);

		// Table entries are removed last, matching their position in registerMOs.
		server.unregister(diskTable.getDiskEntry(), context);
		server.unregister(datasetTable.getPoolEntry(), context);
		server.unregister(datasetTable.getProjectEntry(), context);
		server.unregister(datasetTable.getLunEntry(), context);
		server.unregister(datasetTable.getShareEntry(), context);
		server.unregister(networkTable.getNicEntry(), context);
		server.unregister(networkTable.getLinkAggregateEntry(), context);
		server.unregister(networkTable.getInterfaceGroupEntry(), context);
		server.unregister(networkTable.getMappedInterfaceEntry(), context);
		server.unregister(networkTable.getPhysicalInterfaceEntry(), context);
		server.unregister(sanTable.getIscsiTargetEntry(), context);
		server.unregister(sanTable.getIscsiInitiatorEntry(), context);
		server.unregister(sanTable.getFcTargetEntry(), context);
		server.unregister(sanTable.getFcInitiatorEntry(), context);
		server.unregister(vmTable.getVmwareNFSDatastoreEntry(), context);
		server.unregister(vmTable.getHypervSMBVMEntry(), context);
		server.unregister(haResourceTable.getHaResourceEntry(), context);
	}

	/**
	 * Adds no textual conventions to the factory. Every object in this group therefore uses the
	 * plain SMI types declared above: OctetString, IpAddress and UnsignedInteger32.
	 */
	protected void addTCsToFactory(MOFactory moFactory) { }

	/**
	 * Adds no imported textual conventions either.
	 */
	public void addImportedTCsToFactory(MOFactory moFactory) { }
}
