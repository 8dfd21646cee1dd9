/*
 * Polls the fault manager library on one background thread, turns new error and high-value info
 * records into system events, and passes LUN migration GUIDs to MigrationService. Each pass reads
 * records newer than lastRecordQueryTime and sorts them by time. It asks the event creator
 * strategy for a creator per record and drops events already sent in the same pass or matching a
 * stored event with the same code and target from the last thirty minutes. The query time is
 * loaded from the database on the first pass, set to one minute before now at the end of each
 * completed pass and saved back. stopService clears enabled and interrupts the thread to end the
 * loop.
 */
package com.selsario.skywalk.monitoring.collectors.fm;

import com.selsario.skywalk.common.concurrent.SelsarioThreadFactory;
import com.selsario.skywalk.common.service.BaseService;
import com.selsario.skywalk.common.spring.PostInitialize;
import com.selsario.skywalk.common.util.StringUtil;
import com.selsario.skywalk.monitoring.dao.JdbcLastFMQueryTimeDao;
import com.selsario.skywalk.monitoring.dao.JdbcSystemEventLogDaoIF;
import com.selsario.skywalk.monitoring.dao.LastFMQueryTimeDao;
import com.selsario.skywalk.monitoring.dao.SystemEventLogDaoIF;
import com.selsario.skywalk.monitoring.dto.LastFMQueryTime;
import com.selsario.skywalk.monitoring.dto.SystemEventLogIF;
import com.selsario.skywalk.network.service.NetworkService;
import com.selsario.skywalk.notificationSystem.events.common.IEventIF;
import com.selsario.skywalk.replication.service.MigrationService;
import com.selsario.skywalk.security.service.AuthenticationService;
import com.selsario.solaris.lib.fm.FmLogRecord;
import com.selsario.solaris.lib.fm.FmNVLField;
import com.selsario.solaris.lib.fm.FmRecordClass;
import com.selsario.solaris.lib.fm.LibZebiFmd;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.annotation.PreDestroy;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * FM collector running as part of server
 * This collector reads the fault manager records from LibZebiFmd.
 * These records are converted to system events and sent.
 */
@Service
public class FMCollector extends BaseService {

    /**
     * Seconds between passes; multiplied by 1000 for Thread.sleep.
     */
    public static final int FM_COLLECTOR_FREQUENCY = 45;
    public static final String ID = "fm-collector";

    /**
     * Read and written by both the loop and sendEvent, all on the collector thread; null means the
     * stored time has not been loaded yet.
     */
    private Timestamp lastRecordQueryTime = null;
    private boolean enabled = true;
    private boolean firstRun = true;
    /**
     * Thirty minutes in milliseconds: 30 * 60 * 1000 = 1,800,000.
     */
    private static final int DUPLICATE_CHECK_TIME = 30 * 60 * 1000;

    @Autowired
    private SystemEventLogDaoIF systemEventLogDaoIF;

    @Autowired
    private LastFMQueryTimeDao lastFMQueryTimeDao;

    @Autowired
    private AuthenticationService authService;

    @Autowired
    public NetworkService networkService;

    @Autowired
    private IFMEventCreatorStrategy eventCreatorStrategy;

    @Autowired
    public MigrationService migrationService;

    private ExecutorService fmTaskExecutor;

    @PostInitialize
    public void startService() {
        // One thread runs the single task, so passes never overlap.
        fmTaskExecutor = Executors.newSingleThreadExecutor(new SelsarioThreadFactory(ID));
        fmTaskExecutor.execute(new FMCollectorTask());
        logger.info("Started FM collector task");
    }

    @PreDestroy
    public void stopService() {
        enabled = false;
        // shutdownNow interrupts the sleeping task; the InterruptedException is caught inside the
        // loop, which then exits because enabled is already false.
        fmTaskExecutor.shutdownNow();
        fmTaskExecutor = null;
    }

    /**
     * Task that runs in the background collecting records every 45sec.
     */
    class FMCollectorTask implements Runnable {

        @Override
        public void run() {
            logger.debug("Inside run method of FMCollector");
            Thread.currentThread().setName("FMD");

            // The system role and strategy initialisation are set up once, before the first pass.
            authService.grantSystemRole();

            eventCreatorStrategy.init();

            while (enabled) {

                try {

                    eventCreatorStrategy.resetEventCreatorStrategy();

                    // The first pass runs at once; later passes, including the one after a
                    // failure, wait 45 seconds first.
                    if (!firstRun) {
                        Thread.sleep(FM_COLLECTOR_FREQUENCY * 1000);
                    }

                    if (lastRecordQueryTime == null) {
                        // Loaded only while no time is held in memory; only the first stored row
                        // is used.
                        List<LastFMQueryTime> fmQueryTimeList = ((JdbcLastFMQueryTimeDao) lastFMQueryTimeDao).loadAll();
                        LastFMQueryTime lastQueryTime = null;
                        // With no stored row, a start time five minutes ahead of now is inserted,
                        // so records older than about a minute before the first pass are never
                        // read.
                        if (fmQueryTimeList.size() < 1) {
                            LastFMQueryTime lqt = new LastFMQueryTime();
                            Calendar cal = Calendar.getInstance();
                            cal.add(Calendar.MINUTE, 5);
                            lqt.setLastQueryTime(new Timestamp(cal.getTimeInMillis()));
                            lastFMQueryTimeDao.insert(lqt);
                            lastQueryTime = lqt;
                        } else {
                            lastQueryTime = fmQueryTimeList.get(0);
                        }
                        logger.debug("Last query time of FM records was at {}", lastQueryTime.getLastQueryTime());
                        lastRecordQueryTime = lastQueryTime.getLastQueryTime();
                    }

                    LibZebiFmd libzebiFMD = new LibZebiFmd();

                    // The last record query time is not milliseconds accurate. Hence increment the time by 5,
                    // to avoid getting the same record frm DB twice (therefore event notify more than once).
                    long lastQueryMillis = lastRecordQueryTime.getTime();
                    // For example, a stored time ending in 000 ms makes the query start at 005 ms.
                    lastQueryMillis += 5;
                    Date fromTime = new Date(lastQueryMillis);

                    List<FmLogRecord> records = libzebiFMD.readFmErrorLogRecords(fromTime);
                    logger.debug("Got {} error records from LibZebiFMD.", records.size());
                    List<FmLogRecord> hivalRecords = libzebiFMD.readFmInfoHivalLogRecords(fromTime);
                    logger.debug("Got {} hival records from LibZebiFMD", hivalRecords.size());

                    // Error and high-value info records are merged and then sorted by ascending
                    // record time, so events are sent oldest first.
                    records.addAll(hivalRecords);
                    logger.debug("Total fmd records to process: {}", records.size());

                    Collections.sort(records, new Comparator<FmLogRecord>() {
                        public int compare(FmLogRecord rec1, FmLogRecord rec2) {
                            return rec1.getRecordTime().compareTo(rec2.getRecordTime());
                        }
                    });

                    // eventsSet drops repeats within one pass using FMEvent's equals and hashCode;
                    // luNameList gathers migration GUIDs for one call after the loop.
                    Set<FMEvent> eventsSet = new HashSet<>();
                    List<String> luNameList = new ArrayList<String>();

                    for (FmLogRecord fmLogRecord : records) {

                        if (fmLogRecord.getRecordType().equalsIgnoreCase(
                                FmRecordClass.TYPE.LUN_MIGRATION.toString())) {
                            Map<String, String> propertiesMap = fmLogRecord.getProperties();
                            // The GUID property is upper-cased before it is queued.
                            luNameList.add(propertiesMap.get(FmNVLField.GUID.toString()).toUpperCase());
                        } else {
                            IFMEventCreator eventCreator = eventCreatorStrategy.getEventCreator(fmLogRecord);

                            // A creator may veto a record; a null creator falls through to the
                            // logging branch below.
                            if (eventCreator != null && eventCreator.shouldSkipEvent(fmLogRecord)) {
                                continue;
                            }

                            // An event already in eventsSet is neither sent nor checked against
                            // the database.
                            if (eventCreator != null && eventCreator.getFMEvent() != null) {
                                IEventIF event = eventCreator.getFMEvent();
                                FMEvent fmEvent = new FMEvent(event);
                                if (!eventsSet.contains(fmEvent)) {
                                    sendEvent(event);
                                    eventsSet.add(fmEvent);
                                }
                            } else {
                                // Records without a creator or without an event are only logged:
                                // HA and interface records at info level, anything else as an
                                // error.
                                if (FmRecordClass.TYPE.fromName(fmLogRecord.getRecordType()).equals(FmRecordClass.TYPE.HA)) {
                                    logger.info("skipping node status event for duplicate HA events.");
                                }
                                else if(null != fmLogRecord.getProperties().get("IFName")) {
                                    logger.info("skipping network event for : " +
                                            fmLogRecord.getProperties().get("IFName"));
                                }
                                else {
                                    logger.error("Unable to handle the FM Record of Type: {} and Record Class: {}.",
                                            fmLogRecord.getRecordType(), fmLogRecord.getRecordClass());
                                }

                            }
                        }
                    }

                    if (luNameList.size() > 0) {
                        // Called once per pass with all GUIDs, and only when at least one
                        // migration record was seen.
                        migrationService.handleFMEvent(luNameList);
                    }

                    // The time is set to one minute before now rather than to the newest record,
                    // so the next query overlaps the last minute and repeats from that overlap
                    // rely on the thirty-minute check in sendEvent. This changes the held
                    // Timestamp in place, which may be the object sendEvent last assigned, and the
                    // update then saves it.
                    Calendar cal = Calendar.getInstance();
                    cal.add(Calendar.MINUTE, -1);
                    lastRecordQueryTime.setTime(cal.getTimeInMillis());
                    ((JdbcLastFMQueryTimeDao) lastFMQueryTimeDao).update(lastRecordQueryTime);
                } catch (InterruptedException ine) {
                    // Reached when shutdownNow interrupts the sleep or a blocking call; the loop
                    // ends only if enabled is false.
                    logger.error("FMCollector: Stopping FM collector..");
                } catch (Exception e) {
                    // Any other failure ends the pass without the end-of-pass update, so the next
                    // pass starts from lastRecordQueryTime as it stands, which sendEvent may have
                    // moved to the time of the last event it sent.
                    logger.error("FMCollector: Exception {}", e);
                }

                // Cleared even when the first pass fails; the saved time is loaded until one has been read.
                firstRun = false;
            }
        }
    }

    /*
     * Filters events and sends them.
     */
    private void sendEvent(IEventIF event) {
        SystemEventLogIF historyRecord = null;

        // The duplicate check compares against the event's own time, not the current time.
        Timestamp eventTimestamp = new Timestamp(event.getEventTimestampInMillis());
        String eventTarget = event.getEventTarget();
        // A match within thirty minutes only has its stored timestamp moved to this event's time,
        // so a fault that repeats more often than every thirty minutes keeps being suppressed.
        historyRecord = findIfDuplicateError(event.getCode(), eventTarget, eventTimestamp);

        // has the fm event occurred in the last half an hour?
        if (historyRecord != null) {
            ((JdbcSystemEventLogDaoIF) systemEventLogDaoIF).updateTimestamp(historyRecord, eventTimestamp);
            // Blank targets are left out of the log message.
            String targetMessage = StringUtil.isWhite(eventTarget) ? "" : " for '" + eventTarget + "'";
            logger.info ( "FM Duplicate Error: Skipping fm event '{}'{}, as the it has already been sent less than half an hour ago.",
                          event.getCode(), targetMessage );
        } else {
            // The in-memory query time follows each event sent, though the end of the pass
            // overwrites it.
            lastRecordQueryTime = eventTimestamp;

            try {
                event.sendEvent();
            } catch (Exception e) {
                // A failed send is logged and swallowed so the remaining records in the pass are
                // still handled.
                logger.info("Error inserting system event log record into DB! or sending email: {}", e.getMessage());
            }
        }
    }

    /**
     * Example: for an event at minute 40 and a stored record at minute 20, minute 20 is later than
     * minute 10, so the stored record is returned; one stored at minute 5 is not. A missing record
     * or a null time counts as no duplicate.
     */
    private SystemEventLogIF findIfDuplicateError(String eventCode, String targetEntity, Timestamp eventTimestamp) {
        SystemEventLogIF sel =
                ((JdbcSystemEventLogDaoIF) systemEventLogDaoIF).getByEventCodeAndTargetKey(eventCode, targetEntity);

        if (sel != null) {
            Timestamp recordTime = sel.getEventTime();

            if (recordTime != null && eventTimestamp != null
                    && recordTime.getTime() > (eventTimestamp.getTime() - DUPLICATE_CHECK_TIME)) {
                return sel;
            }
        }

        return null;
    }
}
