/*
 * PublicAPI_V2_3 is a Spring service for the 2.3 API version. It turns one-minute analytics
 * history from the analytic service into result objects that carry each series with its average.
 * It also turns recent system events from the log display service into notification objects,
 * filtered by a priority threshold and an event code. The notification builders share one base
 * method that fills the common fields, so the 2.6 variant reuses it and then adds state fields.
 * getRecentCriticalNotifications is the same query fixed at CRITICAL with no code filter.
 */
package com.selsario.skywalk.api.v2;

import com.selsario.skywalk.analytic.service.ZebiAnalyticService;
import com.selsario.skywalk.common.exception.ZebiErrorCode;
import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.common.util.StringUtil;
import com.selsario.skywalk.monitoring.dto.SystemEventLogIF;
import com.selsario.skywalk.monitoring.dto.query.enums.SystemAnalyticsType;
import com.selsario.skywalk.monitoring.dto.results.GenericAnalyticsResult;
import com.selsario.skywalk.monitoring.dto.results.MultiTimestampResult;
import com.selsario.skywalk.monitoring.dto.results.MultiTimestampResultContainer;
import com.selsario.skywalk.notificationSystem.actionHandlers.actionHandlersDataCreator.dataCreator.emailCreator.HTMLParserHelper;
import com.selsario.skywalk.notificationSystem.events.common.EventPriorityIF;
import com.selsario.skywalk.syslogs.EventsQueryFiltersData;
import com.selsario.skywalk.syslogs.SystemLogDisplayService;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.validation.annotation.Validated;

@Service("publicAPI_V2_3")
@Validated
public class PublicAPI_V2_3 extends PublicAPI_V2_2 implements IPublicAPI_V2_3
{
	/**
	 * Injected by Spring; supplies the one-minute system and data analytics history used by the
	 * two history methods.
	 */
	@Autowired private ZebiAnalyticService zebiAnalyticService;
	/**
	 * Injected by Spring; supplies the event records that getRecentNotifications filters and
	 * converts.
	 */
	@Autowired private SystemLogDisplayService systemLogDisplayService;
	
	/**
	 * Version strings handed to the superclass through the two overrides below.
	 */
	private final static String ZEBI_API_VERSION_VALUE = "2.3";
    private final static String ZEBI_API_MINOR_VERSION_VALUE = "3";

    @Override
    protected String getZebiAPIMinorVersionValue() {
        return ZEBI_API_MINOR_VERSION_VALUE;
    }
    
    @Override
    protected String getZebiAPIVersionValue() {
        return ZEBI_API_VERSION_VALUE;
    }

    // Average of each series, rounded to two decimals; empty series average to 0
    private Map<String, Double> getAverageData(Map<String, double[]> data) {
    	Map<String, Double> averages = new HashMap<String, Double>();
    	Iterator<Entry<String, double[]>> it = data.entrySet().iterator();
    	while (it.hasNext()) {
    		double sum = 0f;
    		Entry<String, double[]> entry = it.next(); 
    		for (double d: entry.getValue()) {
    			sum += d;
    		}
    		
    		// Rounding example: values {1, 2, 2} sum to 5, and 5 / 3 * 100 is about 166.67.
    		// Math.round gives 167, and dividing by 100d gives 1.67. The empty check runs before
    		// the division, so an empty series never divides by zero.
    		double avg = entry.getValue().length == 0 ? 0f :  
    			(Math.round(sum / entry.getValue().length * 100)) / 100d;
    		averages.put(entry.getKey(), avg);
    	}
    	return averages;
    }

	@Override
	public List<SystemAnalyticsResult_V2_3> getOneMinuteSystemAnalyticsHistory(
			String[] analyticsTypes) 
	{
		List<SystemAnalyticsResult_V2_3> resultList = new ArrayList<SystemAnalyticsResult_V2_3>();
		
		// Each map key's toString becomes the type name, and that type's data map is averaged
		// series by series.
		Map<SystemAnalyticsType, GenericAnalyticsResult> resultMap = zebiAnalyticService
				.getOneMinuteSystemAnalyticsHistory(analyticsTypes);
		for (Entry<SystemAnalyticsType, GenericAnalyticsResult> entry : resultMap
				.entrySet()) {
			SystemAnalyticsResult_V2_3 saResult = new SystemAnalyticsResult_V2_3();
			saResult.systemAnalyticsType = entry.getKey().toString();
			saResult.timestamps = entry.getValue().getTimestamps();
			saResult.datapoints = entry.getValue().getData();
			saResult.averages = getAverageData(entry.getValue().getData());
			resultList.add(saResult);
		}
		return resultList;
	}

	@Override
	public List<DataAnalyticsResult_V2_3> getOneMinuteDataAnalyticsHistory(
			String[] datasets, String[] VMs, String[] protocols)
			throws Exception {
		List<DataAnalyticsResult_V2_3> resultList = new ArrayList<DataAnalyticsResult_V2_3>();
		// One timestamp array from the container is shared by every entity result, so each
		// entity's series line up with the same timestamps.
		MultiTimestampResultContainer mtrc = zebiAnalyticService
				.getOneMinuteDataAnalyticsHistory(datasets, VMs, protocols);
		for (MultiTimestampResult result : mtrc.getResultList()) {
			DataAnalyticsResult_V2_3 daResult = new DataAnalyticsResult_V2_3();
			daResult.entityType = result.getEntity().getUserDataAggregationType().toString();
			daResult.entityName = result.getEntity().getFullName();
			daResult.timestamps = mtrc.getTimestamps();
			
			// Nine series are stored under fixed key names, and the averages are computed over
			// this same map, so both maps use the same keys.
			HashMap<String, double[]> dataMap = new HashMap<String, double[]>();
			dataMap.put("Read_MBps", result.getReadMBps());
			dataMap.put("Write_MBps", result.getWriteMBps());
			dataMap.put("Total_MBps", result.getTotalMBps());
			dataMap.put("Read_Ops", result.getReadOps());
			dataMap.put("Write_Ops", result.getWriteOps());
			dataMap.put("Total_Ops", result.getTotalOps());
			dataMap.put("Read_Latency", result.getReadLatency());
			dataMap.put("Write_Latency", result.getWriteLatency());
			dataMap.put("Average_Latency", result.getAverageLatency());
			
			daResult.datapoints = dataMap;
			daResult.averages = getAverageData(dataMap);
			resultList.add(daResult);
		}
		return resultList;
	}

	/**
	 * Collects the names of every priority level that passes equalOrHigh against the given level;
	 * getRecentNotifications uses the set as an event filter.
	 */
	protected Set<String> getEqualOrHigherPriorities(EventPriorityIF lowestPriority) {
		Set<String> equalOrHigher = new HashSet<String>();  
		for(EventPriorityIF priority: EventPriorityIF.values()){
			if(priority.equalOrHigh(lowestPriority)){
				equalOrHigher.add(priority.toString());
			}
		}
		return equalOrHigher;
	}
	
	@Override
	public List<Notification_V2_3> getRecentNotifications(long durationInMinutes, String lowestPriority, String eventCodeFilter)
	{
		// The priority name is parsed before the duration is checked, so a bad name fails before a
		// bad duration is reported.
		EventPriorityIF eventPriority = EventPriorityIF.valueOf(lowestPriority);
		Set<String> priorities = getEqualOrHigherPriorities(eventPriority);

		// Zero or negative durations are rejected, so the start of the window is always before
		// now.
		if( durationInMinutes <= 0 ){
			throw new ZebiException("Invalid duration: '" + durationInMinutes + "' minutes",ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
		}
    	long currentTimeMillis = System.currentTimeMillis();
    	// The window is computed in long milliseconds; for example, 15 minutes gives 15 * 60 *
    	// 1000 = 900000 ms before the current time.
    	long startTimeMillis = currentTimeMillis - durationInMinutes * 60 * 1000;
		
		EventsQueryFiltersData eqfd = new EventsQueryFiltersData();
		eqfd.setEventPriorities(priorities);
		eqfd.setStartDate(new Timestamp(startTimeMillis));
		eqfd.setEndDate(new Timestamp(currentTimeMillis));
    	
		List<Notification_V2_3> results = new ArrayList<Notification_V2_3>();
		List<SystemEventLogIF> events = systemLogDisplayService.getRecordsHA(eqfd);
		for(SystemEventLogIF event : events) {
			// A null or empty filter keeps every event; otherwise an event is kept only if its
			// code contains the filter text.
			if (StringUtil.isEmpty(eventCodeFilter) || event.getEventCode().contains(eventCodeFilter)){
				Notification_V2_3 notification = convertEventToNotificationV23(event);
				results.add(notification);
			}
		}
		return results;
	}
	/**
	 * Builds the 2.6 notification type by filling the shared base fields first and then adding the
	 * event's state and sub-state.
	 */
	protected IPublicAPI_V2_6.Notification_V2_6 convertEventToNotificationV26(SystemEventLogIF event)
	{
		IPublicAPI_V2_6.Notification_V2_6 notification = new IPublicAPI_V2_6.Notification_V2_6();
		convertEventToNotificationV23Base(notification, event);
		notification.state = event.getState();
		notification.subState = event.getSubState();
		return notification;
	}

	protected Notification_V2_3 convertEventToNotificationV23(SystemEventLogIF event)
	{
		Notification_V2_3 notification = new Notification_V2_3();
		return convertEventToNotificationV23Base(notification, event);
	}

	/**
	 * Fills the given object in place and returns the same object, so the 2.3 and 2.6 builders
	 * share one field mapping. The timestamp is the event time in epoch milliseconds.
	 */
	protected Notification_V2_3 convertEventToNotificationV23Base(Notification_V2_3 notification, SystemEventLogIF event)
	{
		notification.eventCode = event.getEventCode();
		notification.description = event.getDescription();
		notification.errorMessage = event.getErrorMessage();
		notification.timestamp = event.getEventTime().getTime();
		notification.details = HTMLParserHelper.parseHtmlEventLogMessage(event);
		notification.priority = event.getPriority();
		return notification;
	}

	@Override
	public List<Notification_V2_3> getRecentCriticalNotifications(long durationInMinutes) {
		// A null code filter means only the CRITICAL-or-higher priority set restricts the results.
		return getRecentNotifications(durationInMinutes, "CRITICAL", null);
	}

}
