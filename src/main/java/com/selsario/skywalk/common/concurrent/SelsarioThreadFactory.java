package com.selsario.skywalk.common.concurrent;

import com.selsario.skywalk.security.service.AuthenticationService;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import org.springframework.security.core.context.SecurityContextHolder;

/**
 * A thread factory that can configure the security environment of all the threads it creates.
 */
public class SelsarioThreadFactory implements ThreadFactory {
	/**
	 * Group comes from the installed SecurityManager if there is one, else from the thread that
	 * builds the factory.
	 */
	private final ThreadGroup group;
	private final AtomicInteger threadNumber = new AtomicInteger(1);
	private final String namePrefix;
	//Thread Priority: Lowest 1...... Normal 5..... Highest 10
	private final int priority;
	//Default Runnable, run at the start of every created thread before its own task
	private Runnable defaultRunnable;
	//Run thread in daemon mode
	private boolean daemon = false;
	//Flag to set the environment for SYSTEM role to start with
	private boolean grantSystemRole = false;
	
	public SelsarioThreadFactory(String name){
		this(name, 5);
	}
	
    /**
     * Priority is fixed at 5, the normal priority. The flags are set after delegating because
     * this(...) must come first.
     */
    public SelsarioThreadFactory(String name, boolean grantSystemRole, boolean daemon){
    	this(name, 5);
    	this.grantSystemRole = grantSystemRole;
    	this.daemon = daemon;
    }

	public SelsarioThreadFactory(String name, int threadPriority){
		SecurityManager s = System.getSecurityManager();
		group = (s != null)? s.getThreadGroup() :
							 Thread.currentThread().getThreadGroup();
		namePrefix = name + "-thread-";
		
		// Thread.setPriority throws IllegalArgumentException outside 1..10, so the value is
		// clamped: 0 becomes 1 and 12 becomes 10.
		if(threadPriority < Thread.MIN_PRIORITY){ //Priority is less than 1 (Thread.MIN_PRIORITY)
			priority = Thread.MIN_PRIORITY;
		}else if(threadPriority > Thread.MAX_PRIORITY){ //Priority is more than 10 (Thread.MAX_PRIORITY)
			priority = Thread.MAX_PRIORITY;
		}else{
			priority = threadPriority;
		}
	}
	
    public void setDaemon(boolean daemon) {
        this.daemon = daemon;
    }
	public void setDefaultRunnable(Runnable runnable) {
		this.defaultRunnable = runnable;
	}
	
	@Override
	public Thread newThread(Runnable r) {
		// Names run prefix plus 1, 2, 3..., e.g. "poll" gives "poll-thread-1". A stack size of 0
		// leaves the size to the JVM.
		Thread t = new MyThread(group, r,
				namePrefix + threadNumber.getAndIncrement(),
				0);
		t.setDaemon(daemon);
		if (t.getPriority() != priority){
			t.setPriority(priority);
		}
		return t;
	}

    /**
     * Flag indication to use system authentication object for thread execution.
     */
    public boolean isGrantSystemRole() {
        return grantSystemRole;
    }

    /**
     * Flag indication to use system authentication object for thread execution.
     */
    public void setGrantSystemRole(boolean grantSystemRole) {
        this.grantSystemRole = grantSystemRole;
    }

    private class MyThread extends Thread {
		MyThread(ThreadGroup group, Runnable target, String name, int stackSize) {
			super(group, target, name, stackSize);
		}

		@Override
		public void run(){
            // These fields are read when the thread runs, not when it is built, so setter calls
            // made before start() still apply.
            if (grantSystemRole) {
                SecurityContextHolder.getContext().setAuthentication(AuthenticationService.SYSTEM);

            }
			// The SYSTEM authentication is set first, so defaultRunnable also runs with it. If
			// defaultRunnable throws, the task never runs.
			if(defaultRunnable != null){
				defaultRunnable.run();
			}
			super.run();
		}
	}
}
