/*
 * Serves the system event log to a remoting client and, on a high-availability pair, combines this
 * node's log with the peer node's. Each method ending in HA does the local work and, when
 * haSupported() is true, calls the same service on the peer. The peer call either runs on the
 * executor in parallel with the local query or runs in line. The peer call holds a granted system
 * role that is removed in a finally block. Results are then merged, summed or compared, and a peer
 * failure is logged while the local result stands. The methods without the suffix touch only this
 * node's DAO and GUI event cache, and they are the ones the peer invokes. initializeService must
 * run before any count-map or filter-cache call, because it creates both the executor and the
 * per-filter day-count cache.
 */
package com.selsario.skywalk.syslogs;

import com.selsario.skywalk.common.concurrent.SelsarioThreadFactory;
import com.selsario.skywalk.common.service.BaseService;
import com.selsario.skywalk.common.service.ServiceManager;
import com.selsario.skywalk.common.spring.PolledMethod;
import com.selsario.skywalk.common.spring.PostInitialize;
import com.selsario.skywalk.common.util.DateUtils;
import com.selsario.skywalk.common.util.Pair;
import com.selsario.skywalk.common.util.Triplet;
import com.selsario.skywalk.ha.service.ClusterService;
import com.selsario.skywalk.monitoring.dao.JdbcSystemEventLogDaoIF;
import com.selsario.skywalk.monitoring.dao.SystemEventLogDaoIF;
import com.selsario.skywalk.monitoring.dto.SystemEventLogIF;
import com.selsario.skywalk.notificationSystem.events.EventCreatorIF;
import com.selsario.skywalk.notificationSystem.events.common.EventGeneralData;
import com.selsario.skywalk.notificationSystem.events.common.EventOriginatorIF;
import com.selsario.skywalk.notificationSystem.events.common.EventPriorityIF;
import com.selsario.skywalk.notificationSystem.events.common.EventStateIF;
import com.selsario.skywalk.notificationSystem.events.intelliFlash.IntelliFlashEventDataIF;
import com.selsario.skywalk.notificationSystem.events.intelliFlash.IntelliFlashEventIF;
import com.selsario.skywalk.notificationSystem.events.intelliFlash.IntelliFlashEventTypeIF;
import com.selsario.skywalk.notificationSystem.events.intelliFlash.UserAccountEventData;
import com.selsario.skywalk.notificationSystem.events.upgrade.UpgradeEventCategoryIF;
import com.selsario.skywalk.notificationSystem.guiEventCache.GUIEventCacheService;
import com.selsario.skywalk.security.service.AuthenticationService;
import com.selsario.skywalk.security.service.UserAccountService;

import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.annotation.PreDestroy;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.flex.remoting.RemotingDestination;
import org.springframework.flex.remoting.RemotingInclude;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;

/**
 * Remoting destination for the log view. The un-suffixed methods are also part of
 * ISystemLogDisplayService, so the peer node can call them through the service manager.
 */
@Service("systemLogDisplayService")
@RemotingDestination
public class SystemLogDisplayService extends BaseService implements ISystemLogDisplayService {

    /**
     * Most calls cast this DAO to JdbcSystemEventLogDaoIF; only deleteById goes through the base
     * interface.
     */
    @Autowired
    private SystemEventLogDaoIF sysEventLogDao;

    /**
     * Source of in-progress events and the first place a single event is looked up by job id,
     * before the database.
     */
    @Autowired
    private GUIEventCacheService guiEventCacheService;

    /**
     * getPeerService may return null when no peer is available, and every caller here except
     * createPeerCountMapTask and the filter branch of updateSystemEventLogsAsViewedHA checks for
     * that.
     */
    @Autowired
    private ServiceManager serviceManager;

    /**
     * Grants and removes the system role around each peer call, and supplies the logged-in user
     * name for acknowledgement events.
     */
    @Autowired
    AuthenticationService authService;

    @Autowired
    private EventCreatorIF eventCreatorIF;

    /**
     * Used for the peer host name in log messages and the local host name passed to fetched
     * events.
     */
    @Autowired
    private ClusterService cs;

    /**
     * Default page size, used whenever a filter arrives with a null record count (and, in
     * getRecords and getRecordsHA(filter), a zero count).
     */
    @Value("${no.of.records.fetched.by.gui}")
    protected int noOfRecordsFetchedByGui;

    /**
     * Cached pool that runs peer calls so they overlap with the local query; created in
     * initializeService and shut down in stopService.
     */
    private ExecutorService executorService;

    /**
     * Per-filter cache of per-day event counts keyed by EventsQueryFiltersData, so lookups depend
     * on that class's equality. It is filled once at startup with the default filter and only
     * emptied afterwards.
     */
    private Map<EventsQueryFiltersData, LinkedHashMap<Timestamp, Long>> filterToPerDayRecordsMap;

    @Autowired
    private UserAccountService userAccountService;

    /**
     * Creates the executor before the cache so that nothing which submits peer tasks runs against
     * a null pool, then seeds the day-count cache.
     */
    @PostInitialize
    public void initializeService() {
        executorService = Executors.newCachedThreadPool(new SelsarioThreadFactory("SLOGD", false, true));
        initializeFilterToPerDayRecordsMap();
    }

    /**
     * The map is assigned before getCountMap is called because getCountMap reads it; since the map
     * is still empty, the count map comes from the DAO and is then stored under a default
     * (all-empty) filter.
     */
    private Map<EventsQueryFiltersData, LinkedHashMap<Timestamp, Long>> initializeFilterToPerDayRecordsMap() {
        filterToPerDayRecordsMap = new HashMap<EventsQueryFiltersData, LinkedHashMap<Timestamp, Long>>();
        EventsQueryFiltersData eventsQueryFiltersData = new EventsQueryFiltersData();
        LinkedHashMap<Timestamp, Long> countMap = getCountMap(eventsQueryFiltersData);
        filterToPerDayRecordsMap.put(eventsQueryFiltersData, countMap);
        return filterToPerDayRecordsMap;
    }

    /**
     * After this, hasFilterCache answers false for every filter and getCountMap always goes to the
     * DAO.
     */
    public void clearFilterToPerDayRecordsMap() {
        filterToPerDayRecordsMap.clear();
    }

    /**
     * Asks the peer on the executor while the local list is built, then merges both with
     * ImportantEventsComparator, keeping at most numEvents. A peer that is absent or throws inside
     * the task contributes an empty list, so the merge just trims the local list. If waiting on
     * the future fails, the local list is returned as is.
     */
    @PolledMethod
    @RemotingInclude
    @Secured("auth#")
    public List<SystemEventLogIF> getCurrentMostImportantEventsHA(final int numEvents) {
        Future<List<SystemEventLogIF>> peerTaskHandle = null;
        if (haSupported()) {
            // Submitted before the local query so the remote round trip and the local database
            // reads overlap.
            peerTaskHandle = executorService.submit(new Callable<List<SystemEventLogIF>>() {
                @Override
                public List<SystemEventLogIF> call() throws Exception {
                    // The role is removed in the finally block, so it is dropped even when the
                    // peer call throws.
                    authService.grantSystemRole();
                    try {
                        ISystemLogDisplayService peerService = serviceManager.getPeerService(ISystemLogDisplayService.class);
                        if (peerService != null) {
                            return peerService.getCurrentMostImportantEvents(numEvents);
                        }
                    } catch (Exception e) {
                        logger.error("Unable to get most important events from node " + cs.getPeerHostName());
                        logger.debug("Unable to get most important events from node " + cs.getPeerHostName(), e);
                    } finally {
                        authService.removeSystemRole();
                    }
                    return Collections.emptyList();
                }
            });
        }
        // Runs on the calling thread while the peer task is in flight; the get below then waits
        // only for whatever remains of the peer call.
        List<SystemEventLogIF> localMostImportantEvents = getCurrentMostImportantEvents(numEvents);
        List<SystemEventLogIF> peerList = null;
        try {
            if (peerTaskHandle != null) {
                peerList = peerTaskHandle.get();
            }
        } catch (InterruptedException | ExecutionException e) {
            logger.error("Unable to get most important events from node " + cs.getPeerHostName());
            logger.debug("Unable to get most important events from node " + cs.getPeerHostName(), e);
        }
        if (peerList == null) {
            return localMostImportantEvents;
        } else {
            // Both lists come out of getCurrentMostImportantEvents, so they are already in
            // most-important-first order, which the merge relies on.
            return mergeSystemEventLogs(localMostImportantEvents, peerList, numEvents, new ImportantEventsComparator());
        }
    }

    /**
     * Sums this node's count and the peer's count. A peer that is missing or fails adds 0, so the
     * result is never less than the local count. Example: 120 local plus 80 on the peer gives 200.
     */
    @PolledMethod
    @RemotingInclude
    @Secured("auth#")
    public Integer getLogCountHA(final EventsQueryFiltersData filtersData) {
        int count = 0;
        Future<Integer> peerTaskHandle = null;
        if (haSupported()) {
            peerTaskHandle = executorService.submit(new Callable<Integer>() {
                @Override
                public Integer call() throws Exception {
                    authService.grantSystemRole();
                    try {
                        ISystemLogDisplayService peerService = serviceManager.getPeerService(ISystemLogDisplayService.class);
                        if (peerService != null) {
                            return peerService.getLogCount(filtersData);
                        }
                    } catch (Exception e) {
                        logger.error("Unable to get events count from node " + cs.getPeerHostName());
                        logger.debug("Unable to get events count from node " + cs.getPeerHostName(), e);
                    } finally {
                        authService.removeSystemRole();
                    }
                    return 0;
                }
            });
        }
        // Computed while the peer task runs; getLogCount already includes the in-progress events
        // from the GUI cache.
        count += getLogCount(filtersData);
        if (peerTaskHandle != null) {
            try {
                // Auto-unboxes the peer's Integer; an exception thrown while waiting leaves count
                // at the local value.
                count += peerTaskHandle.get();
            } catch (InterruptedException | ExecutionException e) {
                logger.error("Unable to get events count from node " + cs.getPeerHostName());
                logger.debug("Unable to get events count from node " + cs.getPeerHostName(), e);
            }
        }
        return count;
    }

    /**
     * Deletes each record first on this node, then on the peer. A peer failure is logged and the
     * loop moves on to the next record, but an exception from a local delete ends the loop. The
     * peer service is looked up again for every record.
     */
    @RemotingInclude
    @Secured("auth#")
    public void deleteSystemEventLogsHA(final SystemEventLogIF[] systemEventLogIFList) {
        for (final SystemEventLogIF sel : systemEventLogIFList) {
            deleteSystemEventLog(sel);
            if (haSupported()) {
                try {
                    ISystemLogDisplayService peerService = serviceManager.getPeerService(ISystemLogDisplayService.class);
                    if (peerService != null) {
                        peerService.deleteSystemEventLog(sel);
                    }
                } catch (Exception e) {
                    logger.error("Unable to delete events from node " + cs.getPeerHostName());
                    logger.debug("Unable to delete events from node " + cs.getPeerHostName(), e);
                }
            }
        }
    }

    /**
     * Same order as the array form: the local delete first, so a local exception prevents the peer
     * delete; a peer failure is only logged.
     */
    @RemotingInclude
    @Secured("auth#")
    public void deleteSystemEventLogHA(final SystemEventLogIF sysEventLog) {
        deleteSystemEventLog(sysEventLog);
        if (haSupported()) {
            try {
                ISystemLogDisplayService peerService = serviceManager.getPeerService(ISystemLogDisplayService.class);
                if (peerService != null) {
                    peerService.deleteSystemEventLog(sysEventLog);
                }
            } catch (Exception e) {
                logger.error("Unable to delete events from node " + cs.getPeerHostName());
                logger.debug("Unable to delete events from node " + cs.getPeerHostName(), e);
            }
        }
    }

    /**
     * Unlike the single-record deletes, the peer is cleared first and this node second, and a peer
     * failure does not stop the local clear.
     */
    @RemotingInclude
    @Secured("auth#")
    public void clearSystemEventLogsHA(final EventsQueryFiltersData[] filtersDataList) {
        if (haSupported()) {
            try {
                final ISystemLogDisplayService peerService = serviceManager.getPeerService(ISystemLogDisplayService.class);
                if (peerService != null) {
                    peerService.deleteSystemEventLog(filtersDataList);
                }
            } catch (Exception e) {
                logger.error("Unable to clear logs from node " + cs.getPeerHostName());
                logger.debug("Unable to clear logs from node " + cs.getPeerHostName(), e);
            }
        }
        deleteSystemEventLog(filtersDataList);
    }

    /**
     * Acknowledges events on both nodes in one of three modes, then sends one acknowledgement
     * notification. A filter takes precedence over an event array when both are given.
     */
    @RemotingInclude
    @Secured("method#*#update")
    public void updateSystemEventLogsAsViewedHA(final SystemEventLogIF[] systemEventLogIFList,
            final EventsQueryFiltersData filter) {
        if (systemEventLogIFList == null && filter == null) {   //Neither events nor filter given: acknowledge all events
            if (haSupported()) {
                try {
                    ISystemLogDisplayService peerService = serviceManager.getPeerService(ISystemLogDisplayService.class);
                    if (peerService != null) {
                        peerService.updateAllSystemEventAsViewed();
                    }
                } catch (Exception e) {
                    logger.error("Unable to Acknowledge all node " + cs.getPeerHostName() + " un acknowledged notifications");
                    logger.debug("Unable to Acknowledge all node " + cs.getPeerHostName() + " un acknowledged notifications", e);
                }
            }
            updateAllSystemEventAsViewed();
            // A null array tells sendEventViewedEvent to send the acknowledge-all notification
            // type.
            sendEventViewedEvent(null);
        } else if (filter != null) {
            // The matching records are read before acknowledging so the notification can list
            // them. getRecordsHA also fills in the default record count, so at most that many
            // events are listed even when more are acknowledged.
            SystemEventLogIF[] systemEventLogIFArray = getRecordsHA(filter).toArray(new SystemEventLogIF[0]);
            ackEventsByFilter(filter);
            if (haSupported()) {
                try {
                    serviceManager.getPeerService(ISystemLogDisplayService.class).ackEventsByFilter(filter);
                } catch (Exception e) {
                    logger.error("Unable to acknowledge events in the peer node.", e);
                }
            }
            // Sent once after both nodes have been updated for the whole filter.
            sendEventViewedEvent(systemEventLogIFArray);
        } else {
            // Each event is marked viewed locally and then on the peer; a peer failure for one
            // event is logged and the loop continues.
            for (final SystemEventLogIF sel : systemEventLogIFList) {
                updateSystemEventAsViewed(sel);
                if (haSupported()) {
                    try {
                        ISystemLogDisplayService peerService = serviceManager.getPeerService(ISystemLogDisplayService.class);
                        if (peerService != null) {
                            peerService.updateSystemEventAsViewed(sel);
                        }
                    } catch (Exception e) {
                        logger.error("Unable to Acknowledge given node " + cs.getPeerHostName() + "un acknowledged notifications");
                        logger.debug("Unable to Acknowledge given node " + cs.getPeerHostName() + "un acknowledged notifications", e);
                    }
                }
            }
            // One notification lists every event in the array, whatever happened on the peer.
            sendEventViewedEvent(systemEventLogIFList);
        }
    }

    /**
     * Builds one page in priority order: optional in-progress events, then unviewed records, then
     * viewed records to fill the rest of the page. The page size comes from the caller's filter,
     * which is changed in place when its count is null. Example: a count of 50, with 5 in-progress
     * and 30 unviewed, requests 15 viewed records.
     */
    @RemotingInclude
    @Secured("auth#")
    public List<SystemEventLogIF> getRecordsHA(final EventsQueryFiltersData filtersData, final boolean includeInProgress) {
        List<SystemEventLogIF> finalList = new ArrayList<SystemEventLogIF>();
        // Writes the default back into the caller's object, so the caller sees the filled count
        // afterwards.
        if (filtersData.getRecordCount() == null) {
            filtersData.setRecordCount(noOfRecordsFetchedByGui);
        }
        Integer originalCount = filtersData.getRecordCount();
        if (includeInProgress) {
            // Copies the filter so the unlimited count does not leak into the later queries.
            // Because in-progress events are not capped, they alone can exceed the page size.
            EventsQueryFiltersData modifiedFilterData = new EventsQueryFiltersData(filtersData);
            modifiedFilterData.setRecordCount(Integer.MAX_VALUE);
            finalList.addAll(getInProgressEventsHA(modifiedFilterData));
        }
        // An empty viewed string means the caller did not filter on viewed state, so unviewed
        // records are fetched first and viewed records only fill what is left.
        if (StringUtils.isEmpty(filtersData.getViewedString())) {
            EventsQueryFiltersData modifiedFilterData = new EventsQueryFiltersData(filtersData);
            modifiedFilterData.setViewed(Boolean.FALSE.toString());
            finalList.addAll(getRecordsHA(modifiedFilterData));
            // The page is already full, possibly over-full when the in-progress events exceeded
            // it, so the viewed query is skipped.
            if (finalList.size() >= originalCount) {
                return finalList;
            } else if (originalCount - finalList.size() > 0) {
                modifiedFilterData = new EventsQueryFiltersData(filtersData);
                modifiedFilterData.setRecordCount(originalCount - finalList.size());
                modifiedFilterData.setViewed(Boolean.TRUE.toString());
                // When the caller gave no start date, the viewed query is sent with no start date
                // and keeps the end date the caller set.
                if (filtersData.getStartDate() == null) {
                    modifiedFilterData.setStartDate(null);
                    modifiedFilterData.setEndDate(filtersData.getEndDate());
                }
                finalList.addAll(getRecordsHA(modifiedFilterData));
            }
        } else {
            // The caller fixed the viewed state, so one query with the remaining count is enough;
            // if in-progress events already filled the page, nothing more is fetched.
            if (originalCount - finalList.size() > 0) {
                EventsQueryFiltersData modifiedFilterData = new EventsQueryFiltersData(filtersData);
                modifiedFilterData.setRecordCount(originalCount - finalList.size());
                finalList.addAll(getRecordsHA(modifiedFilterData));
            }
        }
        return finalList;
    }

    /**
     * Fetches up to recordCount records from both nodes in parallel and merges them most-important
     * first. If the peer yields nothing, only the local records are returned. Log messages are
     * HTML-formatted in place on whichever list is returned.
     */
    public List<SystemEventLogIF> getRecordsHA(final EventsQueryFiltersData filtersData) {
        Integer recordCount = filtersData.getRecordCount();
        // Unlike the two-argument form, a zero count is also replaced by the default, and the
        // caller's filter is changed in place.
        if (recordCount == null || recordCount == 0) {
            filtersData.setRecordCount(noOfRecordsFetchedByGui);
            recordCount = filtersData.getRecordCount();
        }
        boolean haSupported = haSupported();
        Future<List<SystemEventLogIF>> peerFuture = null;
        if (haSupported) {
            try {
                // The same filter object, with its count already filled in, is passed to the peer
                // so both nodes return pages of the same size.
                Callable<List<SystemEventLogIF>> thread = createGetPeerRecordsTask(filtersData);
                peerFuture = executorService.submit(thread);
            } catch (Exception e) {
                logger.error("Error in fetching the node " + cs.getPeerHostName()
                        + " notifications. " + e.getMessage());
                logger.debug("Error in fetching the node " + cs.getPeerHostName()
                        + " notifications. " + e);
            }
        }
        List<SystemEventLogIF> localRecords = getRecords(filtersData);
        List<SystemEventLogIF> peerRecords = null;
        // A null peerFuture means submission failed or HA is off; a peer task that returns null
        // also leaves peerRecords null.
        if ((peerFuture != null) && (haSupported)) {
            try {
                peerRecords = peerFuture.get();
            } catch (InterruptedException e) {
                logger.error("The thread to fetch node " + cs.getPeerHostName()
                        + " notifications is interrupted. Can't fetch notifications.");
            } catch (ExecutionException e) {
                logger.error("Error in fetching the node " + cs.getPeerHostName()
                        + " notifications. " + e.getMessage());
                logger.debug("Error in fetching the node " + cs.getPeerHostName()
                        + " notifications. " + e);
            }
        }
        if (peerRecords != null) {
            List<SystemEventLogIF> mergedList = mergeSystemEventLogs(localRecords, peerRecords, recordCount,
                    new ImportantEventsComparator());
            // Formatting happens after the merge, so records from both nodes are converted once
            // here.
            formatLogMessageAsHTML(mergedList);
            return mergedList;
        } else {
            formatLogMessageAsHTML(localRecords);
            return localRecords;
        }
    }

    /**
     * Returns the name of the higher of the two nodes' highest priorities, using
     * EventPriorityIF.compareTo. If one side is null, the other side's name is returned; if both
     * are null, null is returned.
     */
    @PolledMethod
    @RemotingInclude
    @Secured("auth#")
    public String getHighestPriorityFromRecordsHA() {
        boolean haSupported = haSupported();
        Future<EventPriorityIF> future = null;
        EventPriorityIF peerPriority = null;
        if (haSupported) {
            try {
                Callable<EventPriorityIF> task = new Callable<EventPriorityIF>() {
                    @Override
                    public EventPriorityIF call() throws Exception {
                        authService.grantSystemRole();
                        try {
                            ISystemLogDisplayService peerService = serviceManager.getPeerService(ISystemLogDisplayService.class);
                            return peerService == null ? null : peerService.getHighestPriorityFromRecords();
                        } catch (Exception e) {
                            logger.debug("Unable to get pool list from node " + cs.getPeerHostName() + e.getMessage(), e);
                            return null;
                        } finally {
                            authService.removeSystemRole();
                        }
                    }
                };
                future = executorService.submit(task);
            } catch (Exception e) {
                logger.error("Unable to create Task to for node " + cs.getPeerHostName() + " to get highest priority.");
            }
        }
        // Runs while the peer task is in flight.
        EventPriorityIF localHighestPriority = getHighestPriorityFromRecords();
        if (haSupported && future != null) {
            try {
                peerPriority = future.get();
            } catch (InterruptedException | ExecutionException e) {
                logger.error("unable to get node " + cs.getPeerHostName() + "priority");
            }
        }
        if (peerPriority == null && localHighestPriority == null) {
            return null;
        }
        if (peerPriority == null) {
            return localHighestPriority.getPriorityName();
        }
        if (localHighestPriority == null) {
            return peerPriority.getPriorityName();
        }
        // A negative comparison means the peer's priority ranks higher; ties return the local
        // name.
        return (localHighestPriority.compareTo(peerPriority) < 0) ? peerPriority.getPriorityName()
                : localHighestPriority.getPriorityName();
    }

    /**
     * Looks a job up in a fixed order: in-progress events on both nodes, then this node's cache
     * and database, then the peer's cache and database. Only the last step is skipped when HA is
     * off, and that step blocks until the peer answers.
     */
    @RemotingInclude
    @Secured("auth#")
    public SystemEventLogIF getEvent(String jobID) {
        // Pulls the peer's in-progress events too, so a job running on either node is found here
        // first.
        List<SystemEventLogIF> inProgressEvents = getInProgressEventsHA();
        for (SystemEventLogIF s : inProgressEvents) {
            if (s.getJobId().equals(jobID)) {
                return s;
            }
        }
        SystemEventLogIF localEvent = getLocalEvent(jobID);
        if (localEvent != null) {
            return localEvent;
        }
        // Reached only when neither node's in-progress list nor the local store has the job.
        if (haSupported()) {
            try {
                final String jobid = jobID;
                Callable<SystemEventLogIF> task = new Callable<SystemEventLogIF>() {
                    @Override
                    public SystemEventLogIF call() throws Exception {
                        authService.grantSystemRole();
                        try {
                            ISystemLogDisplayService peerService = serviceManager.getPeerService(ISystemLogDisplayService.class);
                            return peerService == null ? null : peerService.getLocalEvent(jobid);
                        } catch (Exception e) {
                            logger.debug("Unable to get pool list from node " + cs.getPeerHostName() + e.getMessage(), e);
                            return null;
                        } finally {
                            authService.removeSystemRole();
                        }
                    }
                };
                Future<SystemEventLogIF> future = executorService.submit(task);
                // Waits in line for the peer; any failure, including one while waiting, makes the
                // method return null.
                return future.get();
            } catch (Exception e) {
                logger.error("Unable to create Task to get node " + cs.getPeerHostName() + " local event");
                return null;
            }
        }
        return null;
    }

    @RemotingInclude
    @Secured("auth#")
    public List<SystemEventLogIF> getInProgressEventsHA() {
        return getInProgressEventsHA(null);
    }

    /**
     * Appends the peer's in-progress events to the local list after a blocking wait. When the peer
     * is missing or fails, its task returns null, addAll then throws, and the catch logs it, so
     * the local events are returned alone.
     */
    @RemotingInclude
    @Secured("auth#")
    public List<SystemEventLogIF> getInProgressEventsHA(final EventsQueryFiltersData filtersData) {
        List<SystemEventLogIF> inProgressEvents = filtersData != null ? getInProgressEvents(filtersData) : getInProgressEvents();
        if (haSupported()) {
            try {
                Callable<List<SystemEventLogIF>> task = new Callable<List<SystemEventLogIF>>() {
                    @Override
                    public List<SystemEventLogIF> call() throws Exception {
                        authService.grantSystemRole();
                        try {
                            ISystemLogDisplayService peerService = serviceManager.getPeerService(ISystemLogDisplayService.class);
                            return peerService == null ? null : (filtersData != null ? peerService
                                    .getInProgressEvents(filtersData) : peerService.getInProgressEvents());
                        } catch (Exception e) {
                            logger.debug("Unable to get progress events from node " + cs.getPeerHostName() + e.getMessage(), e);
                            return null;
                        } finally {
                            authService.removeSystemRole();
                        }
                    }
                };
                Future<List<SystemEventLogIF>> future = executorService.submit(task);
                inProgressEvents.addAll(future.get());
            } catch (Exception e) {
                logger.error("Unable to create Task to get progress events for node " + cs.getPeerHostName() + ".");
            }
        }
        return inProgressEvents;
    }

    @RemotingInclude
    @Secured("auth#")
    public SystemEventLogIF getUpgradeEvent() {
        List<SystemEventLogIF> inProgressEvents = getInProgressEvents();
        for (SystemEventLogIF inProgressEvent : inProgressEvents) {
            if (inProgressEvent.getRecordType().equals(UpgradeEventCategoryIF.INTELLI_FLASH_UPGRADE.getEventCategoryName())) {
                return inProgressEvent;
            }
        }
        return null;
    }

    /**
     * Builds at most numEvents events for this node in three tiers: in-progress events from the
     * cache, then unread error logs, then read error logs. Each DAO call asks only for the
     * remaining count. Example: numEvents 10 with 3 in progress asks for 7 unread; if 4 come back,
     * it asks for 3 read.
     */
    @Override
    @Secured("auth#")
    public List<SystemEventLogIF> getCurrentMostImportantEvents(int numEvents) {

        List<SystemEventLogIF> result = new ArrayList<SystemEventLogIF>();
        Collection<SystemEventLogIF> inProgressEvents = guiEventCacheService.getInProgressEvents();
        fillRemainingEvents(numEvents, result, inProgressEvents);

        // Skips the database when in-progress events already fill the list.
        if (result.size() < numEvents) {
            List<SystemEventLogIF> importantEvents = ((JdbcSystemEventLogDaoIF) sysEventLogDao).getUnreadErrorLogs(numEvents
                    - result.size(), true);
            fillRemainingEvents(numEvents, result, importantEvents);
        }

        if (result.size() < numEvents) {
            List<SystemEventLogIF> viewedEvents = ((JdbcSystemEventLogDaoIF) sysEventLogDao).getReadErrorLogs(numEvents
                    - result.size(), true);
            fillRemainingEvents(numEvents, result, viewedEvents);
        }
        // Formats messages here so the HA variant can merge already-formatted lists without
        // formatting them again.
        formatLogMessageAsHTML(result);
        return result;

    }

    /**
     * Two-way merge of lists that are each already in descending comparator order. The element
     * that compares greater goes first, and on a tie both are taken. It stops once recordCount
     * entries are collected. Example: with recordCount 3, local A,B and peer C, where A>C>B, the
     * result is A,C,B.
     */
    public List<SystemEventLogIF> mergeSystemEventLogs(List<SystemEventLogIF> localList, List<SystemEventLogIF> peerList,
            int recordCount, Comparator<SystemEventLogIF> comparator) {
        // Insertion order gives the output order; keys never collide (see addLogToMergeMap), so no
        // record is dropped as a duplicate.
        LinkedHashMap<String, SystemEventLogIF> mergedMap = new LinkedHashMap<String, SystemEventLogIF>();
        int localCounter = 0;
        int peerCounter = 0;
        while (localCounter < localList.size() && peerCounter < peerList.size()) {
            // Checked before each step, so a recordCount of 0 returns an empty list as soon as
            // either list has elements.
            if (mergedMap.size() == recordCount) {
                return new ArrayList<SystemEventLogIF>(mergedMap.values());
            }

            SystemEventLogIF localLog = localList.get(localCounter);
            SystemEventLogIF peerLog = peerList.get(peerCounter);
            int compare = comparator.compare(localLog, peerLog);

            if (compare > 0) {
                localCounter++;
                addLogToMergeMap(mergedMap, localLog);
            } else if (compare < 0) {
                peerCounter++;
                addLogToMergeMap(mergedMap, peerLog);
            } else {
                // On a tie both records are added in one step, which can take the map past
                // recordCount. The equality check then never matches, and the final trim handles
                // the overflow.
                localCounter++;
                addLogToMergeMap(mergedMap, localLog);
                peerCounter++;
                addLogToMergeMap(mergedMap, peerLog);
            }
        }

        // Whatever remains on one side is already in order and is appended until the count is
        // reached.
        while (localCounter < localList.size()) {
            if (mergedMap.size() == recordCount) {
                return new ArrayList<SystemEventLogIF>(mergedMap.values());
            }

            SystemEventLogIF localLog = localList.get(localCounter);
            localCounter++;
            addLogToMergeMap(mergedMap, localLog);
        }
        while (peerCounter < peerList.size()) {
            if (mergedMap.size() == recordCount) {
                return new ArrayList<SystemEventLogIF>(mergedMap.values());
            }

            SystemEventLogIF peerLog = peerList.get(peerCounter);
            peerCounter++;
            addLogToMergeMap(mergedMap, peerLog);
        }
        Collection<SystemEventLogIF> values = mergedMap.values();
        // Reached after a tie pushed the size past recordCount. Example: with a limit of 3, two
        // entries plus a tied pair make 4, and the remaining records are appended before this
        // trims the list back to the first 3.
        if (mergedMap.size() > recordCount) {
            List<SystemEventLogIF> systemEventLogIFs = new ArrayList<SystemEventLogIF>(values);
            systemEventLogIFs = systemEventLogIFs.subList(0, recordCount);
            return systemEventLogIFs;
        }
        return new ArrayList<SystemEventLogIF>(values);
    }

    private void addLogToMergeMap(LinkedHashMap<String, SystemEventLogIF> mergedMap,
            SystemEventLogIF localLog) {
        String jobId = localLog.getJobId();
        // The current map size is part of the key, so entries with equal job id and time are all kept
        String uniqueString = jobId + localLog.getEventTime().toString() + Integer.toString(mergedMap.size());
        mergedMap.put(uniqueString, localLog);
    }

    /**
     * Orders events by time alone, with the later event ranking greater.
     */
    private class SystemEventLogComparator implements Comparator<SystemEventLogIF> {

        @Override
        public int compare(SystemEventLogIF localLog, SystemEventLogIF peerLog) {
            Timestamp localEventTime = localLog.getEventTime();
            Timestamp peerEventTime = peerLog.getEventTime();
            if (localEventTime.equals(peerEventTime)) {
                return 0;
            }
            return localEventTime.after(peerEventTime) ? 1 : -1;
        }
    }

    /**
     * Ranks in-progress events above all others, unviewed above viewed, and then the later event
     * time above the earlier. In a descending merge this yields in-progress, then unviewed, then
     * viewed, newest first within each group.
     */
    private class ImportantEventsComparator implements Comparator<SystemEventLogIF> {

        @Override
        public int compare(SystemEventLogIF sel1, SystemEventLogIF sel2) {
            // State names are compared as strings, so each record's state must be non-null.
            if (sel1.getState().equals(EventStateIF.IN_PROGRESS.getStateName())
                    && !sel2.getState().equals(EventStateIF.IN_PROGRESS.getStateName())) {
                return 1;
            } else if (!sel1.getState().equals(EventStateIF.IN_PROGRESS.getStateName())
                    && sel2.getState().equals(EventStateIF.IN_PROGRESS.getStateName())) {
                return -1;
            } else if (sel1.isEventViewed() && !sel2.isEventViewed()) {
                return -1;
            } else if (!sel1.isEventViewed() && sel2.isEventViewed()) {
                return 1;
            } else {
                // Final tie-break on time; equal times give 0, which makes the merge take both
                // records.
                return sel1.getEventTime().compareTo(sel2.getEventTime());
            }
        }
    }

    @Override
    @RemotingInclude
    @Secured("auth#")
    public void deleteSystemEventLog(SystemEventLogIF systemEventLogIF) {
        sysEventLogDao.deleteById(systemEventLogIF.getId());
    }

    /**
     * Clears every log matching any of the given filters on this node only.
     */
    @Override
    @RemotingInclude
    @Secured("auth#")
    public void deleteSystemEventLog(EventsQueryFiltersData[] filtersDataList) {
        ((JdbcSystemEventLogDaoIF) sysEventLogDao).deleteAlerts(filtersDataList);
    }

    /**
     * Sets the flag on the passed object before persisting, so the caller's instance reflects the
     * change.
     */
    @Override
    public void updateSystemEventAsViewed(SystemEventLogIF sysEventLog) {
        sysEventLog.setEventViewed(true);
        ((JdbcSystemEventLogDaoIF) sysEventLogDao).updateEventViewed(sysEventLog);
    }

    /**
     * Marks every event on this node as viewed; the peer is handled by
     * updateSystemEventLogsAsViewedHA.
     */
    @Override
    public void updateAllSystemEventAsViewed() {
        ((JdbcSystemEventLogDaoIF) sysEventLogDao).updateAllEventViewed(true);
    }

    /**
     * Queries this node only, replacing a null or zero record count with the default in the
     * caller's filter.
     */
    @Override
    @RemotingInclude
    @Secured("auth#")
    public List<SystemEventLogIF> getRecords(EventsQueryFiltersData filtersData) {
        Integer recordCount = filtersData.getRecordCount();
        if (recordCount == null || recordCount == 0) {
            filtersData.setRecordCount(noOfRecordsFetchedByGui);
        }
        return ((JdbcSystemEventLogDaoIF) sysEventLogDao).getRecords(filtersData);
    }

    /**
     * Returns the cached per-day counts for a filter that is in the cache. Otherwise it asks the
     * DAO for its count map, a call that takes no filter argument, and does not store the result.
     * The cache map must already exist, which initializeService ensures.
     */
    @Override
    @RemotingInclude
    @Secured("auth#")
    public LinkedHashMap<Timestamp, Long> getCountMap(EventsQueryFiltersData filtersData) {
        LinkedHashMap<Timestamp, Long> localCountMap = null;
        if (!filterToPerDayRecordsMap.containsKey(filtersData)) {
            localCountMap = ((JdbcSystemEventLogDaoIF) sysEventLogDao).getCountMap();
        } else {
            localCountMap = filterToPerDayRecordsMap.get(filtersData);
        }
        return localCountMap;
    }

    /**
     * Reports whether this node has cached day counts for the filter; shouldUpdateFilterQuery
     * needs both nodes to answer true.
     */
    @Override
    @RemotingInclude
    @Secured("auth#")
    public Boolean hasFilterCache(EventsQueryFiltersData filtersData) {
        return filterToPerDayRecordsMap.containsKey(filtersData);
    }

    /**
     * A null filter counts every stored event. In both branches the in-progress events from the
     * unfiltered cache list are added, so the filter does not restrict that part.
     */
    @Override
    @RemotingInclude
    @Secured("auth#")
    public Integer getLogCount(EventsQueryFiltersData filtersData) {
        if (filtersData == null) {
            return ((JdbcSystemEventLogDaoIF) sysEventLogDao).getEventsTotalCount().intValue() + getInProgressEvents().size();
        }
        return ((JdbcSystemEventLogDaoIF) sysEventLogDao).getEventsTotalCount(filtersData).intValue() + getInProgressEvents().size();
    }

    @Override
    @RemotingInclude
    @Secured("auth#")
    public EventPriorityIF getHighestPriorityFromRecords() {
        return ((JdbcSystemEventLogDaoIF) sysEventLogDao).getHighestPriority();
    }

    /**
     * Tries the GUI cache first and falls back to the database. Any exception from the database
     * path or the host-name call returns null, but the cache lookup sits outside the try.
     */
    @Override
    @RemotingInclude
    @Secured("auth#")
    public SystemEventLogIF getLocalEvent(String jobID) {
        SystemEventLogIF event = guiEventCacheService.getEvent(jobID);
        try {
            if (event == null) {
                event = ((JdbcSystemEventLogDaoIF) sysEventLogDao).getEvent(jobID);
            }
            if (event != null) {
                // The event is given this node's host name; a missing event is returned as null
                // without this call.
                event.isLocalNode(cs.getLocalHostName());
            }
            return event;
        } catch (Exception e) {
            logger.error("Error in fetching event from DB. " + e.getMessage());
            return null;
        }
    }

    @Override
    @RemotingInclude
    @Secured("auth#")
    public List<SystemEventLogIF> getInProgressEvents() {
        return guiEventCacheService.getInProgressEvents();
    }

    /**
     * Synchronized, so concurrent filtered in-progress queries on this service run one at a time.
     */
    @Override
    @Secured("auth#")
    public synchronized List<SystemEventLogIF> getInProgressEvents(EventsQueryFiltersData filtersData) {
        return guiEventCacheService.getInProgressEvents(filtersData);
    }

    /**
     * Counts unread error logs on this node only.
     */
    @Deprecated
    @RemotingInclude
    @Secured("auth#")
    public int getUnreadLogCount() {
        int count = 0;
        count = ((JdbcSystemEventLogDaoIF) sysEventLogDao).getUnreadErrorCount(true);
        return count;
    }

    /**
     * The page config is not consulted; the result is the default filter's records from this node.
     */
    @Deprecated
    @RemotingInclude
    @Secured("auth#")
    public List<SystemEventLogIF> getSystemLogs(SystemLogPageConfig slPg) {
        return getRecords(new EventsQueryFiltersData());
    }

    /**
     * The dates are not consulted; this returns the same default-filter records as the other
     * getSystemLogs.
     */
    @Deprecated
    @RemotingInclude
    @Secured("auth#")
    public List<SystemEventLogIF> getSystemLogs(Date startDate, Date endDate) {
        return getRecords(new EventsQueryFiltersData());
    }

    /**
     * The list is not consulted; the count is for a default filter on this node.
     */
    @Deprecated
    @RemotingInclude
    @Secured("auth#")
    public int getLogCount(List<String> niList) {
        return getLogCount(new EventsQueryFiltersData());
    }


    /**
     * Appends in iteration order until result holds numEvents items; with numEvents at or below
     * the current size, nothing is added.
     */
    private void fillRemainingEvents(int numEvents, List<SystemEventLogIF> result, Collection<SystemEventLogIF> newEvents) {
        for (SystemEventLogIF se : newEvents) {
            if (result.size() >= numEvents) {
                break;
            }
            result.add(se);
        }
    }

    /**
     * Widens a query to whole days holding about count events. It walks day by day from an anchor,
     * summing both nodes' per-day counts, until the sum reaches count or the walk leaves the known
     * days. It returns a pair of (end, start). Example: walking back from today with count 100,
     * today has 40+20 and yesterday 30+15, so the walk stops at yesterday; the range runs from the
     * start of yesterday to the end of today.
     */
    private Pair<Timestamp, Timestamp> getTimeRange(EventsQueryFiltersData filtersData, Timestamp startDate, Timestamp endDate,
            Integer count) {

        int direction;
        Timestamp date;
        // No dates: walk back from now. Only an end date: walk forward from it. Only a start date:
        // walk back from it. Both dates: returned as given.
        if (endDate == null && startDate == null) {
            date = new Timestamp(System.currentTimeMillis());
            direction = -1;
        } else if (startDate == null) {
            date = endDate;
            direction = 1;
        } else if (endDate != null) {
            return new Pair<Timestamp, Timestamp>(endDate, startDate);
        } else {
            date = startDate;
            direction = -1;
        }

        // The peer's day counts are fetched in parallel; a failed peer yields null and the
        // local-only branch is used.
        Callable<LinkedHashMap<Timestamp, Long>> peerCountMapTask = createPeerCountMapTask(filtersData);
        Future<LinkedHashMap<Timestamp, Long>> task = executorService.submit(peerCountMapTask);

        LinkedHashMap<Timestamp, Long> countMap = getCountMap(filtersData);
        LinkedHashMap<Timestamp, Long> peerCountMap = null;
        try {
            peerCountMap = task.get();
        } catch (InterruptedException e) {
            logger.error("");
        } catch (ExecutionException e) {
            logger.error(" ");
        }

        // Each date is cut to the start of its day so it matches the count maps' keys.
        Timestamp initialDate = getNormalizedDate(date, 0);
        Timestamp normalizedDate = initialDate;
        Long temp = 0L;
        if (peerCountMap != null && countMap!=null) {
            Object[] localCountDateArray = countMap.keySet().toArray();
            Object[] peerCountDateArray = peerCountMap.keySet().toArray();
            // With both maps, the walk also stops once the day leaves both maps' key spans. The
            // single-map branches below stop once the walk has passed their one map's oldest day
            // (walking back) or newest day (walking forward).
            while (temp < count && normalizedDateInRange(localCountDateArray, peerCountDateArray, normalizedDate)) {
                Long peerCount = peerCountMap.get(normalizedDate) == null ? 0 : peerCountMap.get(normalizedDate);
                Long localCount = countMap.get(normalizedDate) == null ? 0 : countMap.get(normalizedDate);
                temp = temp + peerCount + localCount;
                // Not advanced once the total is reached, so the day that crossed the limit stays
                // in the range.
                if (temp < count) {
                    normalizedDate = getNormalizedDate(normalizedDate, direction);
                }
            }
        } else if (peerCountMap != null) {
            Object[] peerCountDateArray = peerCountMap.keySet().toArray();
            while (temp < count && peerCountDateArray.length > 0
                    && notPastSpan(peerCountDateArray, normalizedDate, direction)) {
                Long peerCount = peerCountMap.get(normalizedDate) == null ? 0 : peerCountMap.get(normalizedDate);
                temp = temp + peerCount;
                if (temp < count) {
                    normalizedDate = getNormalizedDate(normalizedDate, direction);
                }
            }
        } else if (countMap != null) {
            Object[] localCountDateArray = countMap.keySet().toArray();
            while (temp < count && localCountDateArray.length > 0
                    && notPastSpan(localCountDateArray, normalizedDate, direction)) {
                Long localCount = countMap.get(normalizedDate) == null ? 0 : countMap.get(normalizedDate);
                temp = temp + localCount;
                if (temp < count) {
                    normalizedDate = getNormalizedDate(normalizedDate, direction);
                }
            }
        } else {
            return null;
        }

        // Orders the bounds by date, because the walk may have moved either back or forward from
        // the anchor; the end is stretched to the day's end and the start to the day's start.
        if (initialDate.after(normalizedDate)) {
            endDate = new Timestamp(DateUtils.getDayEndTimeMilliseconds(initialDate.getTime(), 0));
            startDate = new Timestamp(DateUtils.getDayStartTimeMilliseconds(normalizedDate.getTime(), 0));
        } else {
            endDate = new Timestamp(DateUtils.getDayEndTimeMilliseconds(normalizedDate.getTime(), 0));
            startDate = new Timestamp(DateUtils.getDayStartTimeMilliseconds(initialDate.getTime(), 0));
        }
        return new Pair<>(endDate, startDate);
    }

    /**
     * True when the day falls within the inclusive span from the oldest to the newest key of
     * either map. The arrays are taken as newest first, and both must be non-empty because the
     * first and last entries are read.
     */
    boolean normalizedDateInRange(Object[] localCountDateArray, Object[] peerCountDateArray, Timestamp normalizedDate) {
        Date localEndDate = new Date(((java.util.Date) localCountDateArray[0]).getTime());
        Date localStartDate = new Date(((java.util.Date) localCountDateArray[localCountDateArray.length - 1]).getTime());

        Date peerEndDate = new Date(((java.util.Date) peerCountDateArray[0]).getTime());
        Date peerStartDate = new Date(((java.util.Date) peerCountDateArray[peerCountDateArray.length - 1]).getTime());

        Date date = new Date(normalizedDate.getTime());

        // The bounds are compared to the Timestamp with after/before and to the Date copy with
        // equals, so a day equal to either end counts as inside.
        boolean localInRange = ((localEndDate.after(normalizedDate) || localEndDate.equals(date)) && (localStartDate
                .before(normalizedDate) || localStartDate.equals(date)))
                ? true : false;

        boolean peerInRange = ((peerEndDate.after(normalizedDate) || peerEndDate.equals(date)) && (peerStartDate
                .before(normalizedDate) || peerStartDate.equals(date)))
                ? true : false;

        return localInRange || peerInRange ? true : false;
    }

    /**
     * The key array is ordered newest first. True while the day is not older than the oldest key
     * (walking back, direction -1) or not newer than the newest key (walking forward).
     */
    private boolean notPastSpan(Object[] countDateArray, Timestamp normalizedDate, int direction) {
        if (direction < 0) {
            return normalizedDate.getTime() >= ((java.util.Date) countDateArray[countDateArray.length - 1]).getTime();
        }
        return normalizedDate.getTime() <= ((java.util.Date) countDateArray[0]).getTime();
    }

    /**
     * Moves by the given number of days through DateUtils and returns the start of that day; an
     * adjustment of 0 just truncates to the day start.
     */
    private Timestamp getNormalizedDate(Timestamp date, Integer adjustment) {
        Timestamp startDate = DateUtils.getDayStartTime(date, adjustment);
        return new Timestamp(startDate.getTime());
    }

    /**
     * Returns null when the peer cannot be reached or throws, including when getPeerService
     * returns null, which getTimeRange treats as no peer data.
     */
    private Callable<LinkedHashMap<Timestamp, Long>> createPeerCountMapTask(final EventsQueryFiltersData filtersData) {
        return new Callable<LinkedHashMap<Timestamp, Long>>() {
            @Override
            public LinkedHashMap<Timestamp, Long> call() throws Exception {
                authService.grantSystemRole();
                try {
                    return serviceManager.getPeerService(ISystemLogDisplayService.class).getCountMap(filtersData);
                } catch (Exception e) {
                    logger.debug("Unable to get node " + cs.getPeerHostName() + " Count Map: " + e.getMessage(), e);
                    return null;
                } finally {
                    authService.removeSystemRole();
                }
            }
        };
    }

    /**
     * Rebuilds the filter with a computed day range only when both nodes cache counts for it;
     * otherwise the filter is returned unchanged. In both branches the later timestamp is passed
     * to the constructor before the earlier one.
     */
    private EventsQueryFiltersData modifyQueryData(EventsQueryFiltersData filtersData) {
        if (shouldUpdateFilterQuery(filtersData)) {
            Pair<Timestamp, Timestamp> timeRange = getTimeRange(filtersData, filtersData.getStartDate(), filtersData.getEndDate(),
                    filtersData.getRecordCount());
            Timestamp first = timeRange.getFirst();
            Timestamp second = timeRange.getSecond();
            String viewedString = filtersData.getViewedString();

            if (first.after(second)) {
                filtersData = new EventsQueryFiltersData(filtersData.getEventCode(), filtersData.getEventPriorities(),
                        filtersData.getEventStates(), viewedString, filtersData.getRecordCount(), first, second);
            } else {
                filtersData = new EventsQueryFiltersData(filtersData.getEventCode(), filtersData.getEventPriorities(),
                        filtersData.getEventStates(), viewedString, filtersData.getRecordCount(), second, first);
            }
        }
        return filtersData;
    }

    /**
     * With HA on and a reachable peer, both nodes must have the filter cached; if the peer is
     * missing or the call fails, this node's answer alone decides.
     */
    private boolean shouldUpdateFilterQuery(EventsQueryFiltersData filtersData) {
        Boolean filterLocal = hasFilterCache(filtersData);
        if (haSupported()) {
            try {
                ISystemLogDisplayService peerService = serviceManager.getPeerService(ISystemLogDisplayService.class);
                if (peerService != null) {
                    Boolean filterPeer = peerService.hasFilterCache(filtersData);
                    // Both values are Boolean and unboxed here, so each must be non-null.
                    return filterLocal && filterPeer;
                }
            } catch (Exception e) {
                logger.error("Unable to get node " + cs.getPeerHostName() + " filter query status.");
            }
        }
        return filterLocal;
    }

    /**
     * Returns null on a missing peer or any failure so getRecordsHA falls back to the local
     * records; the filter's record count was filled in before this task was built.
     */
    private Callable<List<SystemEventLogIF>> createGetPeerRecordsTask(final EventsQueryFiltersData filtersData) {
        return new Callable<List<SystemEventLogIF>>() {
            @Override
            public List<SystemEventLogIF> call() throws Exception {
                authService.grantSystemRole();
                try {
                    ISystemLogDisplayService peerService = serviceManager.getPeerService(ISystemLogDisplayService.class);
                    return peerService == null ? null : peerService.getRecords(filtersData);

                } catch (Exception e) {
                    logger.debug("Unable to get pool list from node " + cs.getPeerHostName() + e.getMessage(), e);
                    return null;
                } finally {
                    authService.removeSystemRole();
                }
            }
        };
    }

    /**
     * Changes events in place: a null message takes the description, or "N/A" when that is null
     * too, and then each newline becomes an HTML line break.
     */
    private void formatLogMessageAsHTML(List<SystemEventLogIF> result) {
        for (SystemEventLogIF sel : result) {
            if (sel.getLogMessage() == null) {
                if (sel.getDescription() != null) {
                    sel.setLogMessage(sel.getDescription());
                } else {
                    sel.setLogMessage("N/A");
                }
            }
            String logMessage = sel.getLogMessage();
            // Only line feeds are replaced: "a\nb" becomes "a<br/>b", while "a\r\nb" becomes
            // "a\r<br/>b".
            String newLogMessage = logMessage.replaceAll("\n", "<br/>");
            sel.setLogMessage(newLogMessage);
        }
    }

    /**
     * Sends one notification for an acknowledgement by the logged-in user. A null array selects
     * the acknowledge-all type; otherwise a numbered list of the events' descriptions and messages
     * is built. The text is attached as an extra "Details" item in the event's identification
     * data.
     */
    public void sendEventViewedEvent(SystemEventLogIF[] eventLogIFList) {
        long newOpTime = System.currentTimeMillis();
        Date opTime = new Date(newOpTime);
        String loggedInUserName = authService.getLoggedInUserName();

        final String eventDetails;
        IntelliFlashEventTypeIF intelliFlashEventTypeIF;
        // Null means every event was acknowledged; an empty array still uses the per-event type,
        // with a header and no entries.
        if (eventLogIFList == null) {
            eventDetails = loggedInUserName + " has acknowledged all events";
            intelliFlashEventTypeIF = IntelliFlashEventTypeIF.NOTIFICATIONS_ACK_ALL;
        } else {
            intelliFlashEventTypeIF = IntelliFlashEventTypeIF.EVENT_ACKNOWLEDGED;
            StringBuilder sb = new StringBuilder();
            sb.append(loggedInUserName).append(" has acknowledged the following event(s):");
            sb.append("\n");
            int i = 1;
            // Each entry reads "1)--", then the Description and Details lines, then "--", numbered
            // from 1 in array order.
            for (SystemEventLogIF event : eventLogIFList) {
                sb.append(i++).append(")--").append("\n");
                sb.append("Description: ").append(event.getDescription()).append("\n");
                sb.append("Details: ").append(event.getLogMessage());
                sb.append("\n").append("--").append("\n");
            }
            eventDetails = sb.toString();
        }

        // A fresh random id for each notification.
        String uuid = UUID.randomUUID().toString();
        HashMap<String, String> eventDescriptionParams = new HashMap<String, String>();
        eventDescriptionParams.put("<user_name>", loggedInUserName);
        EventGeneralData eventGeneralData = new EventGeneralData(uuid, "Event Viewed", "System Log Display Service",
                eventDescriptionParams);

        UserAccountEventData userAccountEventData = new UserAccountEventData(null, loggedInUserName, null, null, opTime, null);

        // Anonymous subclass that adds the Details triplet after whatever identification data the
        // parent returns; eventDetails is final so the subclass can capture it.
        IntelliFlashEventDataIF eventSpecificDataIF = new IntelliFlashEventDataIF(userAccountEventData) {
            @Override
            public List<Triplet<String, String, Boolean>> getEventIdentificationData() throws Exception {
                List<Triplet<String, String, Boolean>> eventIdentificationData = super.getEventIdentificationData();
                eventIdentificationData.add(new Triplet<String,
                        String, Boolean>("Details", eventDetails, Boolean.TRUE));
                return eventIdentificationData;
            }
        };
        eventCreatorIF.createAndSendEvent(IntelliFlashEventIF.class, intelliFlashEventTypeIF, eventGeneralData, eventSpecificDataIF);
    }

    /**
     * Acknowledges on this node every event matching the filter; the HA method calls it on each
     * node.
     */
    @Override
    public void ackEventsByFilter(EventsQueryFiltersData filter) {
        ((JdbcSystemEventLogDaoIF) sysEventLogDao).ackEventsByFilter(filter);
    }

    /**
     * Exposes EventOriginatorIF's originator map to the client.
     */
    @RemotingInclude
    @Secured("auth#")
    public Map<String, String> getEventClassMap() {
        return EventOriginatorIF.getEventOriginatorMap();
    }

    /**
     * shutdown lets tasks already submitted finish; clearing the field makes a second call do
     * nothing.
     */
    @PreDestroy
    public void stopService() {
        if (executorService != null) {
            executorService.shutdown();
            executorService = null;
        }
    }
}
