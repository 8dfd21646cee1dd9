/*
 * Base for listeners that each process events on a private single-thread executor created from the
 * subclass constructor. eventDispatched wraps each event in a NotificationTask and queues it
 * without waiting. The task runs the event's own processing for this listener under a system role
 * granted just for that call. Rejected or still-queued futures are cancelled rather than left
 * pending.
 */
package com.selsario.skywalk.notificationSystem.listeners.dbListener;

import com.selsario.skywalk.common.concurrent.SelsarioThreadFactory;
import com.selsario.skywalk.common.spring.Logging;
import com.selsario.skywalk.notificationSystem.events.common.IEventIF;
import com.selsario.skywalk.notificationSystem.events.common.config.NotificationConfigurationService;
import com.selsario.skywalk.notificationSystem.listeners.common.INotificationListener;
import com.selsario.skywalk.project.service.PoolResourceService;
import com.selsario.skywalk.security.service.AuthenticationService;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class AbstractNotificationListener implements INotificationListener {

	protected ExecutorService executorService;

	@Logging
	protected Logger logger;

	@Autowired
	protected NotificationConfigurationService notificationConfigurationService;

	@Autowired
	protected PoolResourceService poolResourceService;

	@Autowired
    protected AuthenticationService authenticationService;

    /**
     * Must run once getListenerID returns a value, because the thread is named from it. Subclasses
     * call it from their constructor body, after their listenerID field is set.
     */
    protected void createThreadExecutor(){
        SelsarioThreadFactory tFactory = new SelsarioThreadFactory(getListenerID()
                .getListenerName());
        tFactory.setDaemon(true);
        // Allows one worker and at most 1000 waiting tasks; the next submit is rejected, as is any
        // submit after shutdown. Cancelling the rejected future makes a caller blocked in get()
        // fail instead of hanging. logger is read only when a rejection happens, after injection.
        this.executorService = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(1000), tFactory, new ThreadPoolExecutor.DiscardPolicy() {
            @Override
            public void rejectedExecution(Runnable r, ThreadPoolExecutor e) {
                if (r instanceof Future) {
                    ((Future<?>) r).cancel(false);
                }
                logger.warn("Rejecting the event as executor's event queue is full for " + getListenerID().getListenerName() + " or listener is stopped");
            }
        });

    }
	
	public void eventDispatched(IEventIF notificationEvent) {
        executorService.submit(new NotificationTask(notificationEvent));
	}

    protected class NotificationTask implements Callable<String>{

        private IEventIF notificationEvent;

        public  NotificationTask(IEventIF notificationEvent){
            this.notificationEvent = notificationEvent;
        }

		@Override
		public String call() throws Exception {
		    authenticationService.grantSystemRole();
			try {
                if (notificationEvent ==null){
                    return "";
                }
                processEvent(notificationEvent);
                return "Event " + notificationEvent + " is being processed";
			} catch (Exception e) {
                // Processing exceptions are logged and turned into an empty result, so a caller
                // waiting on the future sees a normal completion.
                logger.error("Failed to process event: " + notificationEvent.getCode() + " , for listener: " +getListenerID().getListenerName(), e);
                return "";
            } finally {
                // Removed in finally so the role granted above does not outlive this task on the
                // reused worker thread.
                authenticationService.removeSystemRole();
            }
        }
	}

	protected void processEvent(IEventIF notificationEvent) {
		notificationEvent.processEvent(getListenerID());
	}

    public void  postDispatchEvent(IEventIF eventIF){

    }

    @PreDestroy
	public void stopService() {
		// shutdownNow returns the tasks that never started. These are futures from submit, and
		// cancelling them releases any caller waiting on them.
		for (Runnable r : executorService.shutdownNow()) {
			((Future<?>) r).cancel(false);
		}
	}

}
