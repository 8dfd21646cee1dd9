/*
 * Turns a fault-management log record about an NVDIMM or DIMM module into a notification event.
 * initialize copies the module's identity properties from the record into fields, and later hooks
 * read those fields to build the description, the "Event Information" property section and the
 * target entity. The record class string picks the event type, the "DIMM" or "NVDIMM" label and
 * the recommended action. These hooks call equals on the record class, so it must not be null.
 */
package com.selsario.skywalk.monitoring.collectors.fm;

import com.selsario.skywalk.common.IErrorCodeIF;
import com.selsario.skywalk.ha.service.ClusterService;
import com.selsario.skywalk.notificationSystem.events.EventCreatorIF;
import com.selsario.skywalk.notificationSystem.events.common.FMEventData;
import com.selsario.skywalk.notificationSystem.events.common.IEventIF;
import com.selsario.skywalk.notificationSystem.events.common.IEventSpecificDataIF;
import com.selsario.skywalk.notificationSystem.events.common.IEventTypeIF;
import com.selsario.skywalk.notificationSystem.events.nvdimm.NVDIMMEventIF;
import com.selsario.skywalk.notificationSystem.events.nvdimm.NVDIMMEventTypeIF;
import com.selsario.solaris.lib.fm.FmLogRecord;
import com.selsario.solaris.lib.fm.FmRecordClass;

import java.util.HashMap;
import java.util.Map;

public class FMNVDIMMEventCreator extends AbstractFMEventCreator {

	/**
	 * Each identity field stays null when the record has no matching property, and later steps
	 * skip or replace null values.
	 */
	private String devicePath;
	private String manufacturerId;
	private String partNo;
	private String serialNo;
	private String revision;
	private String slot;
	private String socket;
	private ClusterService clusterService;

	protected FMNVDIMMEventCreator(FmLogRecord fmLogRecord, EventCreatorIF eventCreatorIF, ClusterService clusterService) {
		super(fmLogRecord, eventCreatorIF);
		this.clusterService = clusterService;
	}

	@Override
	public void initialize() {
		Map<String,String> fmProps = this.fmLogRecord.getProperties();

		this.devicePath = fmProps.get("DevicePath");
		this.manufacturerId = fmProps.get("ManufacturerId");
		this.partNo = fmProps.get("PartNo");
		this.serialNo = fmProps.get("SerialNo");
		this.revision = fmProps.get("Revision");
		this.slot = fmProps.get("Slot");
		this.socket = fmProps.get("Socket");
		super.initialize();
	}

	@Override
	protected Map<String, String> createDescriptionParameters() {
		Map<String, String> eventProperties = new HashMap<>();
		if (null != this.devicePath) {
			eventProperties.put("<device-path>", this.devicePath);
		} else {
			eventProperties.put("<device-path>", "unknown");
		}
		return eventProperties;
	}

	@Override
	protected Map<String, Map<String, String>> createFMProperties() {
		Map<String, Map<String, String>> fmProperties = super.createFMProperties();
		Map<String, String> eventProperties = new HashMap<>();
		fmProperties.put("Event Information", eventProperties);

		eventProperties.put("Host Name", this.clusterService.getLocalHostName());
		String recordClass = this.fmLogRecord.getRecordClass();
		// For example, a not-write-protected record with Slot "3" adds the key "DIMM Slot" with
		// value "3", and every other record class uses the "NVDIMM" prefix.
		String deviceType = "NVDIMM";
		if (recordClass.equals(FmRecordClass.FM_EREPORT_SPD_DIMM_NOT_WRITE_PROTECTED.getErrorName())) {
			deviceType = "DIMM";
		}

		// A null value adds no key, so the section can end up holding only "Host Name".
		if (null != this.devicePath) {
			eventProperties.put(deviceType + " Device Path", this.devicePath);
		}
		if (null != this.manufacturerId) {
			eventProperties.put(deviceType + " Manufacturer Id", this.manufacturerId);
		}
		if (null != this.partNo) {
			eventProperties.put(deviceType + " Part No.", this.partNo);
		}
		if (null != this.serialNo) {
			eventProperties.put(deviceType + " Serial No.", this.serialNo);
		}
		if (null != this.revision) {
			eventProperties.put(deviceType + " Revision", this.revision);
		}
		if (null != this.slot) {
			eventProperties.put(deviceType + " Slot", this.slot);
		}
		if (null != this.socket) {
			eventProperties.put(deviceType + " Socket", this.socket);

		}
		fmProperties.put("Event Information", eventProperties);
		return fmProperties;
	}

	@Override
	protected IErrorCodeIF getErrorCode() {
		return null;
	}

	@Override
	public IEventTypeIF createEventType() {
		String recordClass = this.fmLogRecord.getRecordClass();
		if (recordClass.equals(FmRecordClass.FM_EREPORT_NVDIMM_FAIL_HARD_ERROR.getErrorName())) {
			return NVDIMMEventTypeIF.NVDIMM_FAIL_HARD_ERROR;
		} else if (recordClass.equals(FmRecordClass.FM_EREPORT_NVDIMM_FAIL_SOFT_ERROR.getErrorName())) {
			return NVDIMMEventTypeIF.NVDIMM_FAIL_SOFT_ERROR;
		} else if (recordClass.equals(FmRecordClass.FM_EREPORT_NVDIMM_FAIL_CANNOT_ARM.getErrorName())) {
			return NVDIMMEventTypeIF.NVDIMM_FAIL_CANNOT_ARM;
		} else if (recordClass.equals(FmRecordClass.FM_EREPORT_SPD_NVDIMM_FAULT.getErrorName())) {
			return NVDIMMEventTypeIF.SPD_NVDIMM_FAULT;
		} else if (recordClass.equals(FmRecordClass.FM_EREPORT_SPD_DIMM_NOT_WRITE_PROTECTED.getErrorName())) {
			return NVDIMMEventTypeIF.SPD_DIMM_NOT_WRITE_PROTECTED;
		} else {
			return NVDIMMEventTypeIF.NVDIMM_UNKNOWN;
		}
	}

	@Override
	protected String getTargetEntity() {
		return this.devicePath;
	}

	@Override
	public IEventSpecificDataIF createEventSpecificData() {
		// Wraps the inherited fmProperties field, which must already be built when this is called.
		return new FMEventData(this.fmProperties);
	}

	@Override
	public Class<? extends IEventIF> createEventClass() {
		return NVDIMMEventIF.class;
	}

	@Override
	public String createRecommendedAction() {
		String recommendedAction = "";
		String recordClass = this.fmLogRecord.getRecordClass();
		if (recordClass.equals(FmRecordClass.FM_EREPORT_SPD_NVDIMM_FAULT.getErrorName())) {
			recommendedAction = "Please replace the NVDIMM device.";
		} else if (recordClass.equals(FmRecordClass.FM_EREPORT_SPD_DIMM_NOT_WRITE_PROTECTED.getErrorName())) {
			recommendedAction = "Please replace the DIMM device.";
		}
		return recommendedAction;
	}

}
