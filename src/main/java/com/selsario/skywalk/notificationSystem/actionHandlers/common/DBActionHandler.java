/*
 * Records notification events as system event log rows. doAction copies the handler DTO into a
 * SystemEventLogIF and drops events that are not yet finished, except those whose record type is
 * upgrade, migration, sync replication or NAS audit. It then inserts the row when the DTO asks for
 * it, passing the DTO's duplicate-record action to the DAO. Failures in filtering or inserting are
 * logged and not rethrown.
 */
package com.selsario.skywalk.notificationSystem.actionHandlers.common;

import com.selsario.skywalk.common.spring.Logging;
import com.selsario.skywalk.monitoring.dao.JdbcSystemEventLogDaoIF;
import com.selsario.skywalk.monitoring.dao.SystemEventLogDaoIF;
import com.selsario.skywalk.monitoring.dto.SystemEventLogIF;
import com.selsario.skywalk.notificationSystem.actionHandlers.actionHandlersDto.DBEventDataHandlerDto;
import com.selsario.skywalk.notificationSystem.actionHandlers.actionHandlersDto.IHandlerData;
import com.selsario.skywalk.notificationSystem.events.common.EventStateIF;
import com.selsario.skywalk.notificationSystem.events.migration.MigrationEventCategoryIF;
import com.selsario.skywalk.notificationSystem.events.nasaudit.NasAuditEventCategoryIF;
import com.selsario.skywalk.notificationSystem.events.syncrep.SyncRepEventCategoryIF;
import com.selsario.skywalk.notificationSystem.events.upgrade.UpgradeEventCategoryIF;

import java.sql.Timestamp;

import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DBActionHandler extends AbstractActionHandler {
    /**
     * Cast to JdbcSystemEventLogDaoIF in doAction; that cast is outside the try, so a bean of
     * another type throws ClassCastException to the caller.
     */
    @Autowired
    private SystemEventLogDaoIF sysDao;

    @Logging
    protected Logger logger;

    @Override
    public void doAction(IHandlerData iHandlerData) {
        JdbcSystemEventLogDaoIF systemEventLogDao = (JdbcSystemEventLogDaoIF) sysDao;
        // The DTO cast and createSystemEventLog also run before the try, so a wrong DTO type or a
        // bad event time reaches the caller unlogged.
        DBEventDataHandlerDto handlerData = (DBEventDataHandlerDto) iHandlerData;
        SystemEventLogIF systemEventLogIF = createSystemEventLog(handlerData);

        try {
            // In progress event will stored in DB only for below event category
            if (!EventStateIF.isProcessFinished(systemEventLogIF.getState())
                    && !(systemEventLogIF.getRecordType().equals(UpgradeEventCategoryIF.INTELLI_FLASH_UPGRADE.getEventCategoryName())
                    || systemEventLogIF.getRecordType().equals(MigrationEventCategoryIF.MIGRATION.getEventCategoryName())
                    || systemEventLogIF.getRecordType().equals(SyncRepEventCategoryIF.SYNC_REP.getEventCategoryName())
                    || systemEventLogIF.getRecordType().equals(NasAuditEventCategoryIF.NAS_AUDIT_LOG_UPDATE
                    .getEventCategoryName()))) {
                // The record type is only compared when the state is unfinished; if it is null
                // there, the NullPointerException is caught below and logged.
                logger.debug("In-Progress event can't be inserted to db; Event Code: " + systemEventLogIF.getEventCode());
                return;
            }

            // An event can pass the filter above and still not be written when this flag is false.
            boolean saveInDb = handlerData.isSaveInDb();
            if (saveInDb) {
                // The DTO decides how the DAO treats an existing matching record.
                systemEventLogDao.insertRecord(systemEventLogIF, ((DBEventDataHandlerDto) iHandlerData).getActionOnDuplicateRecord());
            }
        } catch (Exception e) {
            // The error log gives only the event code; the stack trace is logged at debug level
            // only.
            logger.error("Error in handling notification in DB for event: " + ((DBEventDataHandlerDto) iHandlerData).getEventCode());
            logger.debug("Error in handling notification in DB for event: " + ((DBEventDataHandlerDto) iHandlerData).getEventCode(), e);
        }
    }

    /**
     * Copies the DTO fields one to one into a new log entry; only the event time is converted.
     */
    private SystemEventLogIF createSystemEventLog(DBEventDataHandlerDto handlerData) {
        SystemEventLogIF systemEventLogIF = new SystemEventLogIF();
        systemEventLogIF.setJobId(handlerData.getJobId());
        systemEventLogIF.setPriority(handlerData.getPriority());
        systemEventLogIF.setDescription(handlerData.getDescription());
        systemEventLogIF.setEventCode(handlerData.getEventCode());
        systemEventLogIF.setSubState(handlerData.getSubState());
        systemEventLogIF.setState(handlerData.getState());
        systemEventLogIF.setRecordType(handlerData.getRecordType());
        systemEventLogIF.setResultType(handlerData.getResultType());
        systemEventLogIF.setCollectorName(handlerData.getCollectorName());
        // Any exception from Timestamp.valueOf leaves doAction before its try block, so it is not
        // caught or logged there.
        systemEventLogIF.setEventTime(Timestamp.valueOf(handlerData.getEventTime()));
        systemEventLogIF.setLogMessage(handlerData.getLogMessage());
        systemEventLogIF.setErrorMessage(handlerData.getErrorMessage());
        systemEventLogIF.setTargetEntity(handlerData.getTargetEntity());
        systemEventLogIF.setExtraInfo(handlerData.getExtraInfo());
        systemEventLogIF.setNodeName(handlerData.getNodeName());
        systemEventLogIF.setEventViewed(handlerData.isEventViewed());
        return systemEventLogIF;
    }
}
