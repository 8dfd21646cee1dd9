/*
 * Turns a fault-management log record about a ZFS pool into a pool event. The pool name and GUID
 * are read from the record's properties into fields, and the description, property table, target
 * entity and event data all draw on them. The event type depends on the record class. The event
 * data is a fresh space-usage lookup through the pool service for the named pool.
 */
package com.selsario.skywalk.monitoring.collectors.fm;

import com.selsario.skywalk.common.IErrorCodeIF;
import com.selsario.skywalk.common.util.StringUtil;
import com.selsario.skywalk.notificationSystem.events.EventCreatorIF;
import com.selsario.skywalk.notificationSystem.events.common.IEventIF;
import com.selsario.skywalk.notificationSystem.events.common.IEventSpecificDataIF;
import com.selsario.skywalk.notificationSystem.events.common.IEventTypeIF;
import com.selsario.skywalk.notificationSystem.events.pool.PoolEventDataIF;
import com.selsario.skywalk.notificationSystem.events.pool.PoolEventIF;
import com.selsario.skywalk.notificationSystem.events.pool.PoolEventTypeIF;
import com.selsario.skywalk.project.dto.Pool;
import com.selsario.skywalk.project.dto.ZfsObjectSpaceInfo;
import com.selsario.skywalk.project.service.PoolService;
import com.selsario.skywalk.usageReports.UsageReportUtil;
import com.selsario.skywalk.usageReports.dto.PoolUsageStat;
import com.selsario.solaris.lib.fm.FmLogRecord;
import com.selsario.solaris.lib.fm.FmRecordClass;

import java.util.HashMap;
import java.util.Map;

public class FMPoolEventCreator extends AbstractFMEventCreator {

	private String poolName;
	private String poolGuid;
	private PoolService poolService;

	protected FMPoolEventCreator(FmLogRecord fmLogRecord, EventCreatorIF eventCreatorIF, PoolService poolService) {
		super(fmLogRecord, eventCreatorIF);
		this.poolService = poolService;
	}

	@Override
	public void initialize() {
		Map<String, String> fmProps = fmLogRecord.getProperties();
		poolName = fmProps.get("PoolName");
		poolGuid = fmProps.get("PoolGUID");

		// The pool fields are filled before the superclass initialization runs, so anything it
		// invokes sees them set.
		super.initialize();
	}
	
	@Override
	protected Map<String, String> createDescriptionParameters() {
		Map<String, String> eventProperties = new HashMap<String, String>();
		// Fallback order is name, then GUID, then "unknown". For example, a blank name with GUID
		// "42" yields "with GUID:42".
		if(!StringUtil.isWhite(poolName)) {
			eventProperties.put("<pool_name>", poolName);
		} else if(!StringUtil.isWhite(poolGuid)) {
			eventProperties.put("<pool_name>", "with GUID:"+poolGuid);
		}else {
			eventProperties.put("<pool_name>", "unknown");
		}
		return eventProperties;
	}
	

	@Override
	protected Map<String, Map<String, String>> createFMProperties() {
		Map<String, Map<String, String>> fmProperties = super.createFMProperties();
		Map<String, String> eventProperties = new HashMap<String, String>();
		fmProperties.put("Event Information", eventProperties);
		// Blank values are left out, so the "Event Information" section can end up empty when the
		// record has neither property.
		if(!StringUtil.isWhite(poolName)) {
			eventProperties.put("Pool Name", poolName);
		}
		if(!StringUtil.isWhite(poolGuid)) {
			eventProperties.put("Pool GUID", poolGuid);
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
		final String recordClass = fmLogRecord.getRecordClass();
		// Only the degraded-pool record class gets a specific type; every other pool record
		// becomes POOL_UNKNOWN_ERROR.
		if(recordClass.equals(FmRecordClass.FM_EREPORT_FS_ZFS_POOL_DEGRADED.getErrorName()))
			return PoolEventTypeIF.POOL_DEGRADED;

		return PoolEventTypeIF.POOL_UNKNOWN_ERROR;
	}

	@Override
	protected String getTargetEntity() {
		// Null when the record carries no "PoolName" property.
		return poolName;
	}

	@Override
	public IEventSpecificDataIF createEventSpecificData() {
		// A Pool holding only the name is enough for the space lookup, which queries the pool
		// service each time event data is built.
		Pool pool = new Pool();
		pool.setPoolName(poolName);
		ZfsObjectSpaceInfo zfsSpaceInfo = poolService.getPoolSpaceInfo(pool);
		PoolUsageStat poolUsageStat = UsageReportUtil.createPoolUsageStat(pool, zfsSpaceInfo);
		return new PoolEventDataIF(poolUsageStat);
	}

	@Override
	public Class<? extends IEventIF> createEventClass() {
		return PoolEventIF.class;
	}

	@Override
	public String createRecommendedAction() {
		return "";
	}

}
