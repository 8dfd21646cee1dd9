/*
 * Keeps a bounded, insertion-ordered map of unfinished events keyed by job id for the GUI to read.
 * addEvent replaces a job's entry and drops it once its state counts as finished, and
 * initializeEvents loads a list as given. A put that pushes the size past MAX_ENTRIES evicts the
 * oldest entry. Readers get copied lists, optionally filtered by query settings.
 */
package com.selsario.skywalk.notificationSystem.guiEventCache;

import com.selsario.skywalk.monitoring.dto.SystemEventLogIF;
import com.selsario.skywalk.notificationSystem.events.common.EventStateIF;
import com.selsario.skywalk.syslogs.EventsQueryFiltersData;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Component;

/**
 * GUIEventCache keeps the in-progress events shown by the GUI, keyed by job id.
 */
@Component("guiCache")
public class GUIEventCache {
    // Max number of entries we will keep around
    public static final int MAX_ENTRIES = 200;

    private final LinkedHashMap<String, SystemEventLogIF> cachedInProgressEvents = createHashMap();

    public static LinkedHashMap<String, SystemEventLogIF> createHashMap() {
        return new LinkedHashMap<String, SystemEventLogIF>() {

            // Checked after each put: the 201st distinct job id raises the size to 201, so the
            // entry put earliest is removed.
            protected boolean removeEldestEntry(Map.Entry<String, SystemEventLogIF> eldest) {
                return size() > MAX_ENTRIES;
            }
        };
    }

    public void addEvent(SystemEventLogIF eventLogIF) {
        String jobId = eventLogIF.getJobId();
        if (jobId == null) {
            return;
        }
        // Removing first moves an updated job to the newest position, because a put on an existing
        // key keeps its old place and would leave the job first in line for eviction. It also
        // clears jobs that are now finished.
        cachedInProgressEvents.remove(jobId);
        if(EventStateIF.isProcessFinished(eventLogIF.getState()) == false){
        	cachedInProgressEvents.put(eventLogIF.getJobId(), eventLogIF);
        }
    }

    /**
     * Unlike addEvent, puts each element without the null job id or finished-state checks.
     */
    public void initializeEvents(List<SystemEventLogIF> inProgressList) {
        for (SystemEventLogIF eventLogIF : inProgressList) {
            cachedInProgressEvents.put(eventLogIF.getJobId(), eventLogIF);
        }
    }
    
    public void addEvents(List<SystemEventLogIF> eventLogIFList){
    	for(SystemEventLogIF eventLogIF : eventLogIFList){
    		addEvent(eventLogIF);
    	}
    }

    public SystemEventLogIF getEvent(String jobID) {
        return cachedInProgressEvents.get(jobID);
    }

    public List<SystemEventLogIF> getAllInProgressEvents() {
        Collection<SystemEventLogIF> values = cachedInProgressEvents.values();
        return new ArrayList<SystemEventLogIF>(values);
    }

    public List<SystemEventLogIF> getAllInProgressEvents(EventsQueryFiltersData filtersData) {
        Collection<SystemEventLogIF> values = cachedInProgressEvents.values();

        String eventCode = filtersData.getEventCode();
        Set<String> eventPriorities = filtersData.getEventPriorities();
        Set<String> eventStates = filtersData.getEventStates();
        Integer recordCount = filtersData.getRecordCount();
        Timestamp startDate = filtersData.getStartDate();
        Timestamp endDate = filtersData.getEndDate();
        List<SystemEventLogIF> filteredEvents = new ArrayList<SystemEventLogIF>();

        for (SystemEventLogIF value : values) {
            // Entries are scanned oldest first, and the loop stops once recordCount matches are
            // held, so 0 yields an empty list. recordCount is unboxed here and must be set.
            if(recordCount <= filteredEvents.size()){
                break;
            }

            if (eventCode != null && !value.getEventCode().equals(eventCode)) {
                continue;
            }

            // A null or empty priority set disables this filter, as does a null or empty state set
            // below.
            if ((eventPriorities != null && !eventPriorities.isEmpty()) && !eventPriorities.contains(value.getPriority())) {
                continue;
            }

            if ((eventStates != null && !eventStates.isEmpty()) && !eventStates.contains(value.getState())) {
                continue;
            }

            // Filter by start date
            if (startDate != null && startDate.after(value.getEventTime())) {
                // Only events strictly outside the range are skipped; an event exactly at
                // startDate or endDate is kept.
                continue;
            }

            // Filter by end date
            if (endDate != null && endDate.before(value.getEventTime())) {
                continue;
            }

            // Filter by viewed
            if (!StringUtils.isEmpty(filtersData.getViewedString())
                    && !filtersData.getViewedString().equalsIgnoreCase(Boolean.toString(value.isEventViewed()))) {
                // The viewed string is compared case-insensitively with "true" or "false", so
                // "TRUE" keeps only viewed events, and a null or empty string keeps all.
                continue;
            }

            filteredEvents.add(value);

        }
        return filteredEvents;
    }

    public void clearEvent(String jobId) {
        cachedInProgressEvents.remove(jobId);
    }

}
