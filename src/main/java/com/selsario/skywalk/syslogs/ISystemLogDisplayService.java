package com.selsario.skywalk.syslogs;

import com.selsario.skywalk.monitoring.dto.SystemEventLogIF;
import com.selsario.skywalk.notificationSystem.events.common.EventPriorityIF;

import java.sql.Timestamp;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * The interface that provides methods to retrieve the event records.
 */
public interface ISystemLogDisplayService {

    /**
     * Gets records.
     *
     * @return the records
     */
    List<SystemEventLogIF> getRecords(EventsQueryFiltersData filters);

    /**
     * Returned as a LinkedHashMap so callers iterate the timestamp keys in the order the
     * implementation inserted them.
     */
    LinkedHashMap<Timestamp, Long> getCountMap(EventsQueryFiltersData filters);

    Boolean hasFilterCache(EventsQueryFiltersData filters);

    void updateSystemEventAsViewed(SystemEventLogIF systemEventLogIF);

    void updateAllSystemEventAsViewed();

    void deleteSystemEventLog(SystemEventLogIF systemEventLogIF);

    /**
     * Array overload: takes several filter sets in one call, whereas the overload above takes a
     * single record.
     */
    void deleteSystemEventLog(final EventsQueryFiltersData[] filters);

    Integer getLogCount(EventsQueryFiltersData filters);

    /**
     * Takes a primitive count, unlike the nullable recordCount carried in the filter object.
     */
    List<SystemEventLogIF> getCurrentMostImportantEvents(int recordCount);

    EventPriorityIF getHighestPriorityFromRecords();

    SystemEventLogIF getLocalEvent(String eventId);

    /**
     * Get long running events.
     * 
     * @return list of long running events
     */
    List<SystemEventLogIF> getInProgressEvents();

    /**
     * Get long running events with filter.
     * 
     * @return list of long running events with filter.
     */
    List<SystemEventLogIF> getInProgressEvents(EventsQueryFiltersData eventFilter);

    /**
     * An Ack for the events in system which are in progress.
     */
    void ackEventsByFilter(EventsQueryFiltersData eventFilter);
}
