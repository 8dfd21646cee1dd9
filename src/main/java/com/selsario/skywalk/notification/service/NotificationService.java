/*
 * Keeps in memory the notification events the UI shows, logs selected ones to the system event
 * log, and serves post-login messages from a folder. New events enter through notify, which files
 * them by class into the upgrade, in-progress or completed map; all three are keyed by uuid and
 * guarded by the instance lock. An ordered list limits completed events to the newest thirty. The
 * notifyStart, notifyProgress and notifyComplete helpers build or update events around one uuid,
 * so a job moves from in progress to completed. At startup, finished rows from the log rebuild the
 * completed events, and the aggregate getters add the peer node's events when HA is supported.
 */
package com.selsario.skywalk.notification.service;

import com.selsario.skywalk.common.service.BaseService;
import com.selsario.skywalk.common.service.ServiceManager;
import com.selsario.skywalk.common.spring.PostInitialize;
import com.selsario.skywalk.ha.service.ClusterService;
import com.selsario.skywalk.monitoring.dao.JdbcSystemEventLogDaoIF;
import com.selsario.skywalk.monitoring.dao.SystemEventLogDaoIF;
import com.selsario.skywalk.monitoring.dto.SystemEventLogIF;
import com.selsario.skywalk.notification.CompletedEvent;
import com.selsario.skywalk.notification.NotificationEvent;
import com.selsario.skywalk.notification.NotificationEventActionMapper;
import com.selsario.skywalk.notification.NotificationImportance;
import com.selsario.skywalk.notification.ProgressEvent;
import com.selsario.skywalk.notification.UpgradeEvent;
import com.selsario.skywalk.notificationSystem.events.EventCreatorIF;
import com.selsario.skywalk.notificationSystem.events.common.EventGeneralData;
import com.selsario.skywalk.notificationSystem.events.common.EventPriorityIF;
import com.selsario.skywalk.notificationSystem.events.common.EventResultTypeIF;
import com.selsario.skywalk.notificationSystem.events.common.EventStateIF;
import com.selsario.skywalk.notificationSystem.events.intelliFlash.IntelliFlashEventDataIF;
import com.selsario.skywalk.notificationSystem.events.intelliFlash.IntelliFlashEventIF;
import com.selsario.skywalk.notificationSystem.events.intelliFlash.IntelliFlashEventTypeIF;
import com.selsario.skywalk.quickWizard.dto.PostLoginMessage;
import com.selsario.skywalk.zebiupgrade.MessageMapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.io.IOUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.flex.remoting.RemotingDestination;
import org.springframework.flex.remoting.RemotingInclude;
import org.springframework.stereotype.Service;

@Service("notificationService")
@RemotingDestination
public class NotificationService extends BaseService implements INotificationService
{
    private static final String ID = "Notification-Service";
    /**
     * Upper bound on completedEvents: at 31 entries, trimCache drops the oldest one.
     */
    private static final int MAX_COMPLETED_EVENTS_IN_CACHE = 30;

    /** All events that are in progress */
    private final HashMap<String, NotificationEvent> inProgressEvents = new HashMap<>();
    
    /** All events that are now completed */
    private final HashMap<String, NotificationEvent> completedEvents = new HashMap<>();
    
    /** All upgrade events (progress and/or completed) */
    private final HashMap<String, NotificationEvent> upgradeEvents = new HashMap<>();
    
    /**
     * Holds the same events as completedEvents, oldest first; trimCache removes from index 0, so
     * this order decides what gets evicted.
     */
    private final ArrayList<NotificationEvent> completedEventsCache = new ArrayList<>();
    
    /**
     * ackPostLoginMessages appends the file name straight onto this path, so the value has to end
     * with a separator.
     */
    @Value("${post.login.messages.filepath}")
	public String postLoginMessageFilePath;
    
    @Autowired
    private SystemEventLogDaoIF sysDao;
    
    @Autowired
    private ServiceManager serviceManager;
    
    @Autowired
    private ClusterService clusterService;
    
    @Autowired
    private EventCreatorIF eventCreatorIF;
    
	protected MessageMapper messageMapper;
    
    
    public NotificationService()
    {
        
    }
    
    /**
     * Bundles three maps for the UI under fixed keys; the in-progress and completed maps include
     * the peer node's events, while the upgrade events are only this node's.
     */
    @RemotingInclude
    public Map<String, HashMap<String, NotificationEvent>> getNotificationEvents()
    {
        Map<String, HashMap<String, NotificationEvent>> notificationEvents = new HashMap<>();
        notificationEvents.put("inProgressEvents", getAllInProgressEvents());
        notificationEvents.put("completedEvents", getAllCompletedEvents());
        // Copied under the same lock that notify holds, so the UI gets a snapshot rather than a
        // map that is still changing.
        synchronized (this) {
            notificationEvents.put("upgradeEvents", new HashMap<>(upgradeEvents));
        }
        return notificationEvents;
    }
    
    /**
     * Copies the local map under the lock and calls the peer outside it. Peer entries overwrite
     * local ones with the same uuid, and if the peer call fails, the error is logged and the local
     * copy is returned.
     */
    public HashMap<String, NotificationEvent> getAllInProgressEvents() {
        HashMap<String, NotificationEvent> allInProgressEvents;
        synchronized (this) {
            allInProgressEvents = new HashMap<>(inProgressEvents);
        }
        if (haSupported()) {
            try {
                allInProgressEvents.putAll(serviceManager.getPeerService(INotificationService.class).getInProgressEvents());
            } catch (Exception e) {
                logger.error("Unable to get in-progress events from peer node.", e);
            }
        }
        return allInProgressEvents;
    }    

    public HashMap<String, NotificationEvent> getAllCompletedEvents() {
        HashMap<String, NotificationEvent> allCompletedEvents;
        synchronized (this) {
            allCompletedEvents = new HashMap<>(completedEvents);
        }
        if (haSupported()) {
            try {
                allCompletedEvents.putAll(serviceManager.getPeerService(INotificationService.class).getCompletedEvents());
            } catch (Exception e) {
                logger.error("Unable to get completed events from peer node.", e);
            }
        }
        return allCompletedEvents;
    }    
    

    /* (non-Javadoc)
     * @see com.selsario.skywalk.notification.service.INotificationService#getInProgressEvents()
     */
    @Override
    @RemotingInclude
    public Map<String, NotificationEvent> getInProgressEvents() {
        // Returns the field itself, with no copy and no lock; the aggregate getters call this
        // method on the peer's service.
        return inProgressEvents;
    }
    
    /* (non-Javadoc)
     * @see com.selsario.skywalk.notification.service.INotificationService#getCompletedEvents()
     */
    @Override
    @RemotingInclude
    public Map<String, NotificationEvent> getCompletedEvents() {
        return completedEvents;
    }

    @RemotingInclude
    public Map<String, NotificationEvent> getUpgradeEvents() {
        return upgradeEvents;
    }
    
    /**
     * Checks for UpgradeEvent first and treats anything that is neither an upgrade nor a progress
     * event as completed. A completion drops the in-progress entry with its uuid; if a completed
     * event with that uuid already exists, the new one replaces it and moves to the newest place
     * in the list. Example: with thirty stored, a thirty-first distinct uuid evicts the oldest.
     */
    public synchronized void notify(NotificationEvent ne)
    {
        if (ne instanceof UpgradeEvent) {
            upgradeEvents.put(ne.getUuid(), ne);
        } else if (ne instanceof ProgressEvent) {
            inProgressEvents.put(ne.getUuid(), ne);
        } else {
            inProgressEvents.remove(ne.getUuid());
            NotificationEvent previous = completedEvents.put(ne.getUuid(), ne);
            if (previous != null) {
                completedEventsCache.remove(previous);
            }
            completedEventsCache.add(ne);
            trimCache();
        }
        if (ne.isLogToDB()) {
            storeEventToDB(ne);
        }
    }
    
    public void notifyCompletedEvent(NotificationEvent ne)
    {
        // Uses the same routing, so the event's class decides where it lands, not this method's
        // name.
        notify(ne);
    }
    

    /**
     * Writes one log row per call, with the event's uuid as the job id. A failed CompletedEvent
     * gives FAILED and ERROR, a successful one gives COMPLETED and SUCCESS, and any other event
     * gives IN_PROGRESS and INFORMATION. The priority is looked up by the importance's enum name,
     * so the two sets of names must match.
     */
    private void storeEventToDB(NotificationEvent ne)
    {
        boolean completed = ne instanceof CompletedEvent;
        boolean failed = completed && !((CompletedEvent) ne).isSuccess();
        SystemEventLogIF log = new SystemEventLogIF();
        log.setJobId(ne.getUuid());
        log.setEventTime(new Timestamp(ne.getEventDateTimeInMillis()));
        log.setEventCode(ne.getType());
        log.setDescription(ne.getDescription());
        log.setLogMessage(ne.getDetails());
        log.setCollectorName(ID);
        log.setRecordType(ne.getComponent());
        log.setTargetEntity(ne.getTargetEntity());
        log.setPriority(EventPriorityIF.valueOf(ne.getImportance().name()).toString());
        log.setNodeName(clusterService.getLocalHostName());
        log.setState((failed ? EventStateIF.FAILED : completed ? EventStateIF.COMPLETED : EventStateIF.IN_PROGRESS).getStateName());
        log.setResultType((failed ? EventResultTypeIF.ERROR : completed ? EventResultTypeIF.SUCCESS : EventResultTypeIF.INFORMATION).getName());
        // A completed event keeps the job id of its progress event, so its row is updated.
        ((JdbcSystemEventLogDaoIF) sysDao).insert(log, true);
    }
    
    /**
     * Runs after initialization and rebuilds completed events only from rows this service wrote
     * whose state counts as finished. Success comes back as "state is not FAILED", importance
     * comes from the upper-cased priority, and the action comes from the mapper again. Example: 45
     * such rows are sorted by time and put into the map, and then the 15 oldest are trimmed. These
     * events do not go through notify, so nothing is written back.
     */
    @PostInitialize
    public void populateCompletedEvents()
    {
        for (SystemEventLogIF log : sysDao.loadAll()) {
            if (ID.equals(log.getCollectorName()) && EventStateIF.isProcessFinished(log.getState())) {
                CompletedEvent ce = new CompletedEvent(NotificationImportance.valueOf(log.getPriority().toUpperCase()),
                    log.getEventCode(), !EventStateIF.FAILED.getStateName().equals(log.getState()), true);
                ce.setUuid(log.getJobId());
                ce.setAction(NotificationEventActionMapper.getAction(log.getEventCode()));
                ce.setDescription(log.getDescription());
                ce.setDetails(log.getLogMessage());
                ce.setTargetEntity(log.getTargetEntity());
                ce.setComponent(log.getRecordType());
                ce.setEventDateTimeInMillis(log.getEventTime().getTime());
                completedEventsCache.add(ce);
            }
        }
        // trimCache drops from the front, so the oldest events go first.
        completedEventsCache.sort(Comparator.comparingLong(NotificationEvent::getEventDateTimeInMillis));
        for (NotificationEvent ne : completedEventsCache) {
            completedEvents.put(ne.getUuid(), ne);
        }
        trimCache();
    }
    
    
    private String stateToMessage(String logMessage){
 	   String readable_message = "";
 	   String[] msgs = logMessage.split("\\|");
 	    for (String msg:msgs){
 	    	readable_message = readable_message.concat( messageMapper.getMessage(msg) + "\n");
 	    }
 	   return readable_message;
    }
   
    
    
    /**
     * Loops on the map's size but removes the list's head each time, so it relies on the list and
     * the map holding the same events. Callers run it inside notify's lock or at startup.
     */
    private void trimCache()
    {
        while (completedEvents.size() > MAX_COMPLETED_EVENTS_IN_CACHE)
        { 
            NotificationEvent ne = completedEventsCache.remove(0); // Get from the first and we add to end.
            completedEvents.remove(ne.getUuid());
        }
    }   
    
    
    /**
     * Updates only an event that is already in progress under this uuid; an unknown uuid is
     * ignored. It changes the stored object in place, so map readers see the new details and time
     * without another notify call, and it writes a row only when logToDB is true.
     */
    public void notifyProgressEvent(String message, String uuid, boolean logToDB) {
        if(null != inProgressEvents.get(uuid))
        {
            ProgressEvent pe = (ProgressEvent) inProgressEvents.get(uuid);
            pe.setDetails(message);
            pe.setLogToDB(logToDB);
            pe.setEventDateTimeInMillis(System.currentTimeMillis());
            if (logToDB) {
                storeEventToDB(pe);
            }
        }
    }

    /**
     * Starts a job's progress entry with the component fixed to DATA, no acknowledgement needed
     * and the current time. Later progress and completion calls must reuse the uuid given here.
     */
    public void notifyStartProgressEvent(String message, String targetEntity, String eventType, 
    	String uuid, NotificationImportance ni, boolean logToDB, String subComp) {
	ProgressEvent pe = new ProgressEvent(uuid, eventType ,ni, logToDB);
        pe.setAction(NotificationEventActionMapper.getAction(eventType));
	pe.setTargetEntity(targetEntity);
	pe.setComponent("DATA");
    pe.setSubComponent(subComp);
	pe.setDetails(message);
	pe.setEventDateTimeInMillis(System.currentTimeMillis());
    pe.setNeedAck(false);
	notify(pe);
    }
    
    /**
     * Same as the overload above, but the sub-component is left unset.
     */
    public void notifyStartProgressEvent(String message, String targetEntity, String eventType, 
            String uuid, NotificationImportance ni, boolean logToDB) {
        ProgressEvent pe = new ProgressEvent(uuid, eventType, ni, logToDB);
        pe.setAction(NotificationEventActionMapper.getAction(eventType));
        pe.setTargetEntity(targetEntity);
        pe.setComponent("DATA");
        pe.setDetails(message);
        pe.setEventDateTimeInMillis(System.currentTimeMillis());
        pe.setNeedAck(false);
        notify(pe);
    }    

    /**
     * Builds the completion from the job's progress event, copying its action, target, component,
     * sub-component, uuid and acknowledgement flag. A progress entry must exist for this uuid,
     * otherwise pe is null and the first copy throws NullPointerException. Because the uuid is
     * reused, notify removes that progress entry.
     */
    public void notifyCompleteEvent(String desc, String message, String uuid, String eventType, boolean success, boolean logToDB, NotificationImportance ni) {
       CompletedEvent ce = new CompletedEvent(ni, eventType, success, logToDB);
       ProgressEvent pe = (ProgressEvent) inProgressEvents.get(uuid);

       ce.setAction(pe.getAction());
       ce.setDescription(desc);
       ce.setDetails(message);
       ce.setTargetEntity(pe.getTargetEntity());
       ce.setEventDateTimeInMillis(System.currentTimeMillis());
       ce.setComponent(pe.getComponent());
       ce.setSubComponent(pe.getSubComponent());
       ce.setUuid(pe.getUuid());
       ce.setSuccess(success);
       ce.setNeedAck(pe.isNeedAck());
       notify(ce);
    }
    
    /**
     * Records a completion that has no progress entry behind it. A null jobId keeps the uuid set
     * by the constructor, and the action comes from the mapper, which may return null.
     */
    public void notifyCompletedEvent(String desc, String message, String targetEntity,
        String eventType, boolean success, NotificationImportance ni, String jobId, boolean logToDB, boolean needAck)
    {
        CompletedEvent ce = new CompletedEvent(ni, eventType, success, logToDB);
        if (jobId != null) {
            ce.setUuid(jobId);
        }
        ce.setAction(NotificationEventActionMapper.getAction(eventType));
        ce.setDescription(desc);
        ce.setDetails(message);
        ce.setTargetEntity(targetEntity);
        ce.setEventDateTimeInMillis(System.currentTimeMillis());
        ce.setNeedAck(needAck);
        notifyCompletedEvent(ce);
    }

    public void notifyCompletedEvent(String desc, String message, String targetEntity,
        String eventType, boolean success, NotificationImportance ni, String jobId, boolean logToDB)
    {
        // Defaults needAck to false.
        notifyCompletedEvent(desc, message, targetEntity, eventType, success, ni, jobId, logToDB, false);
    }


	/**
	 * Builds one message per folder entry, in the order listFiles returns them; a missing or
	 * unlistable folder gives an empty list. A file that fails to read is logged but still added
	 * without text, along with its name, this host's name and its last-modified time.
	 */
	@Override
	public List<PostLoginMessage> getPostLoginMessages() {
		List<PostLoginMessage> plmList = new ArrayList<PostLoginMessage>();
		File folder = new File(postLoginMessageFilePath);
        if (folder.exists()) {
        	String hostName = clusterService.getLocalHostName();
                File[] listOfFiles = folder.listFiles();
                if (listOfFiles == null) {
                    return plmList;
                }
                 for (File file : listOfFiles) {
                        PostLoginMessage plm = new PostLoginMessage();
                        plm.setHostName(hostName);
                        plm.setFileName(file.getName());
                        try(FileInputStream fis = new FileInputStream(file.getAbsolutePath())){
                        	plm.setMessage(IOUtils.toString(fis).trim());
                        } catch (IOException e) {
                        	logger.error("Unable to read post login messages from {}.", file.getName(), e);
						}
                        plm.setTimeStamp(file.lastModified());
                        plmList.add(plm);
            }
       
        }
		return plmList;
	
	}

	/**
	 * Deletes the message file without checking whether the delete worked, then sends a
	 * POST_LOGIN_MESSAGE_ACKD event with the acknowledged text under a new random id.
	 */
	@Override
	public void ackPostLoginMessages(PostLoginMessage plm) {
		// only the bare file name is used so the message folder cannot be left
		File f = new File(postLoginMessageFilePath + new File(String.valueOf(plm.getFileName())).getName());
		 if(f.exists()) { 
		     f.delete();
		}
		 //send event of type IntelliFlashEventTypeIF.POST_LOGIN_MESSAGE_ACKD.
		Map<String, String> eventDescriptionParameters = new HashMap<String, String>();
		// The message text goes into the event's description parameters under the literal key
		// <post_login_message>.
		eventDescriptionParameters.put("<post_login_message>", plm.getMessage());
		
		EventGeneralData eventGeneralData = new EventGeneralData(UUID.randomUUID().toString(), "IntelliFlash", ID, eventDescriptionParameters);
		IntelliFlashEventDataIF intelliFlashEventDataIF = new IntelliFlashEventDataIF(plm.getMessage());
		IntelliFlashEventTypeIF intelliFlashEventTypeIF = IntelliFlashEventTypeIF.POST_LOGIN_MESSAGE_ACKD;
        eventCreatorIF.createAndSendEvent(IntelliFlashEventIF.class, intelliFlashEventTypeIF, eventGeneralData, intelliFlashEventDataIF);
	}
}
