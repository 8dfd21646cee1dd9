package com.selsario.skywalk.extServers.vmware;

import java.util.ArrayList;
import java.util.List;

/**
 * Counts tasks still running so that waitForFinish can block until the count reaches zero.
 */
public class SnapCoordinator {
    	private int numberOfTasks = 0;
		private int succeededTasks = 0; 
		private int failedTasks = 0;
		private List<String> failedVMList= new ArrayList<String>();

		public SnapCoordinator() {
	      //Leaves it empty
	    }

	    /**
	     * Call this before a task starts; otherwise waitForFinish may see zero and return early.
	     */
	    public synchronized void increment() {
	      this.numberOfTasks++; 
	    }

	    public synchronized void decrement() {
	      this.numberOfTasks--; 
	      // notify wakes only one waiter, and waitForFinish re-checks the count in its loop.
	      notify(); 
	    }
	    
	    public synchronized void incrementSucceededTasks() {
	      this.succeededTasks++;  
	    }
	    
	    public int getSucceededTasks(){
	    	return succeededTasks;
	    }

	    public synchronized void incrementFailedTasks(String vmName) {
	    	this.failedTasks++;
	    	this.failedVMList.add(vmName);
	    }
	    
	    public int getFailedTasks(){
	    	return failedTasks;
	    }
	    
	    public List<String> getFailedVMList(){
	    	return failedVMList;
	    }

	    public synchronized void waitForFinish() {
	        while (numberOfTasks > 0) {    
	          try {
	            wait();
	          } catch (InterruptedException e) {
	        	  // An interrupt ends the wait at once, so tasks may still be running when this
	        	  // method returns. The interrupt status is kept set for the caller to check.
	        	  Thread.currentThread().interrupt();
	        	  break;
	          }
	        }
	      }

}
