/*
 * Turns a fault-management LUN record into a volume online or offline event. initialize reads the
 * GUID field from the record and searches every pool's volumes for a matching LU name, keeping the
 * GUID and any volume it finds in fields. The other methods use the volume when one was found and
 * fall back to the raw GUID string otherwise. This applies to the event data, the volume-name
 * description parameter and the property map.
 */
package com.selsario.skywalk.monitoring.collectors.fm;

import com.selsario.skywalk.common.IErrorCodeIF;
import com.selsario.skywalk.notificationSystem.events.EventCreatorIF;
import com.selsario.skywalk.notificationSystem.events.common.IEventIF;
import com.selsario.skywalk.notificationSystem.events.common.IEventSpecificDataIF;
import com.selsario.skywalk.notificationSystem.events.common.IEventTypeIF;
import com.selsario.skywalk.notificationSystem.events.datasets.volume.VolumeEventData;
import com.selsario.skywalk.notificationSystem.events.datasets.volume.VolumeEventIF;
import com.selsario.skywalk.notificationSystem.events.datasets.volume.VolumeEventTypeIF;
import com.selsario.skywalk.project.dto.Pool;
import com.selsario.skywalk.project.dto.SubProject;
import com.selsario.skywalk.project.dto.Volume;
import com.selsario.skywalk.project.service.PoolService;
import com.selsario.skywalk.project.service.SubProjectService;
import com.selsario.solaris.lib.fm.FmLogRecord;
import com.selsario.solaris.lib.fm.FmNVLField;
import com.selsario.solaris.lib.fm.FmRecordClass;

import java.util.HashMap;
import java.util.Map;

public class FMLunEventCreator extends AbstractFMEventCreator {

	private PoolService poolService;
	private SubProjectService subProjectService;

	/**
	 * GUID from the record. It starts empty and is replaced in initialize, possibly with null if
	 * the field is absent.
	 */
	String lunName = "";
	/**
	 * The volume whose LU name matches lunName, or null when no pool holds one.
	 */
	Volume lun = null;


	public FMLunEventCreator(FmLogRecord fmLogRecord, SubProjectService subProjectService, 
			PoolService poolService,
			EventCreatorIF eventCreatorIF) {
		super(fmLogRecord, eventCreatorIF);
		this.subProjectService = subProjectService;
		this.poolService = poolService;
	}

	@Override
	public void initialize() {
		Map<String, String> fmProps = fmLogRecord.getProperties();

		lunName = fmProps.get(FmNVLField.GUID.toString());
		
		logger.debug("event lun name : {}", lunName);
		
		// The lookup runs before super.initialize, so lunName and lun are already set for whatever
		// the superclass does there.
		lun = findLunByGuid(lunName);

		super.initialize();
	}


	@Override
	public IEventTypeIF createEventType() {

		String eventName = fmLogRecord.getRecordClass();
		FmRecordClass recordClass = FmRecordClass.fromClassName(eventName);

		// Only FM_EREPORT_LUN_ONLINE gives VOLUME_ONLINE; every other record class is reported as
		// VOLUME_OFFLINE.
		if(recordClass.equals(FmRecordClass.FM_EREPORT_LUN_ONLINE)) {
			return VolumeEventTypeIF.VOLUME_ONLINE;
		}
		else {
			return VolumeEventTypeIF.VOLUME_OFFLINE;
		}
	}

	@Override
	public IEventSpecificDataIF createEventSpecificData() {
		if(null != lun) {
			return new VolumeEventData(lun);
		}
		else {
			return new VolumeEventData(lunName);
		}
	}

	@Override
	public Class<? extends IEventIF> createEventClass() {
		return VolumeEventIF.class;
	}

	@Override
	protected String getTargetEntity() {
		// The GUID, not the dataset name, identifies the target, so the target is the same whether
		// or not the volume was found.
		return lunName;
	}


	@Override
	protected IErrorCodeIF getErrorCode() {
		return null;
	}

	@Override
	protected Map<String, String> createDescriptionParameters() {

		Map<String, String> descriptionParameters = new HashMap<>();

		if(null != lun) {
			descriptionParameters.put("<volume_name>", lun.getZfsDataSetName());
		}
		else {
			descriptionParameters.put("<volume_name>", lunName);
		}

		return descriptionParameters;
	}

	@Override
	public Map<String, Map<String, String>> createFMProperties() {

		Map<String, Map<String, String>> fmProperties = super.createFMProperties();

		Map<String, String>  eventProperties = new HashMap<>();
		
		fmProperties.put("Event Information", eventProperties);

		// With no matching volume, the Event Information group is added empty.
		if(null != lun) {
			eventProperties.put("Lun Name", lun.getZfsDataSetName());
			eventProperties.put("Project Name", lun.getProjectName());
			eventProperties.put("Pool Name", lun.getPoolName());
		}

		fmProperties.put("Event Information", eventProperties);

		return fmProperties;
	}
	
	@Override
	public String createRecommendedAction() {
		return "";
	}

	/**
	 * Find LUN for a given guid.
	 * @param lunName
	 * @return volume
	 */
	private Volume findLunByGuid(String lunName) {

		// Linear scan of every volume in every pool, returning the first whose LU name equals the
		// GUID ignoring case. Each SubProject from getVolumeList is cast to Volume.
		for(Pool pool: poolService.getLightPoolListHA(false)) {

			for(SubProject lun: subProjectService.getVolumeList(pool)) {
			
				Volume vol = (Volume) lun;
				
				if(vol.getLuName().equalsIgnoreCase(lunName)) {
					return vol;
				}
			}
		}

		return null;
	}
}
