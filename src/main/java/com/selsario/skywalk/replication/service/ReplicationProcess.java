/*
 * Keeps the task list of one replication run, a matching list of TaskEntry wrappers, and a
 * ReplicationStatus that points back at this process. setTaskList copies the given tasks, builds
 * one TaskEntry per task and resets progress in the status. setConfig records the config's last
 * snapshot name as the status start snapshot. abort, abandon and pause each set one interrupt kind
 * and call abort on every entry, but only the first interrupt after construction takes effect.
 */
package com.selsario.skywalk.replication.service;

import com.selsario.skywalk.replication.dto.ReplicationConfig;
import com.selsario.skywalk.replication.dto.ReplicationStatus;
import com.selsario.skywalk.replication.dto.ReplicationTask;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds all tasks for one replication process.
 */
public class ReplicationProcess {
    /**
     * NONE means no interrupt. Nothing in this class sets the field back to NONE once another kind
     * is set.
     */
    private enum Interrupt {
        NONE, ABORT, ABANDON, PAUSED
    }
    private ReplicationConfig config;
    private List<ReplicationTask> taskList;
    /**
     * Starts as an empty list so interruptMe has something to walk before setTaskList runs;
     * setTaskList replaces it rather than clearing it.
     */
    private List<TaskEntry> taskEntryList = new ArrayList<TaskEntry>();
    private final ReplicationStatus status = new ReplicationStatus();
    
    /**
     * Read and written only inside synchronized methods, directly or through interruptMe, so it is
     * guarded by this object's lock.
     */
    private Interrupt interrupt;
    
    public ReplicationProcess() {
        status.setProcess(this);
        interrupt = Interrupt.NONE;
    }
    
    public ReplicationConfig getConfig() {
        return config;
    }

    public void setConfig(ReplicationConfig config) {
        // The snapshot name is read before the field is assigned, so a null config throws here and
        // the previous config stays in place.
        status.setStartSnapshotName(config.getLastSnapshotName());
        this.config = config;
    }
    
    public List<TaskEntry> getTaskEntryList() {
        return taskEntryList;
    }

    public List<ReplicationTask> getTaskList() {
        return taskList;
    }

    public void setTaskList(List<ReplicationTask> taskList) {

        // Both lists are fresh copies sized to the input, so later changes to the caller's list do
        // not reach this process, and index i in each list refers to the same task.
        this.taskList = new ArrayList<ReplicationTask>(taskList.size());
        taskEntryList = new ArrayList <TaskEntry>(taskList.size());

        for (ReplicationTask task : taskList) {
            TaskEntry entry = new TaskEntry(task);

            this.taskList.add(task);
            this.taskEntryList.add(entry);
        }
        // A new task list restarts progress at zero of the new size.
        status.setCompletedTask(0);
        status.setTaskSize(taskList.size());
    }

    public ReplicationStatus getStatus() {
        return status;
    }
    
    /**
     * Example: pause() then abort() leaves isPaused true and isAborted false, because the second
     * call returns at the first check; passing NONE is ignored.
     */
    private void interruptMe(Interrupt i) {
        if (interrupt != Interrupt.NONE || i == Interrupt.NONE) {
            // one stop can happen at a time
            return;
        }
        
        if (taskEntryList == null) {
            return;
        }
        
        // The kind is recorded before the entries are stopped, and every kind calls the same abort
        // on each entry, so pause stops tasks the same way as abort.
        interrupt = i;
        for (TaskEntry entry : taskEntryList) {
            entry.abort();
        }
    }
    
    public synchronized void abort() {
        interruptMe(Interrupt.ABORT);
    }
    
    public synchronized boolean isAborted() {
        return (interrupt == Interrupt.ABORT);
    }
    
    public synchronized void abandon() {
        interruptMe(Interrupt.ABANDON);
    }
    
    public synchronized boolean isAbandoned() {
        return (interrupt == Interrupt.ABANDON);
    }
    
    public synchronized void pause() {
        interruptMe(Interrupt.PAUSED);
    }
    
    public synchronized boolean isPaused() {
        return (interrupt == Interrupt.PAUSED);
    }
    
    @Override
    public String toString() {
        // The first task is reported as the root task.
        if (null != taskList && taskList.size() > 0) {
            return "[ReplicationProcess: with " + taskList.size() + 
                    " tasks. Root task=" + (taskList.get(0)) + "]";
        } else {
            return "[ReplicationProcess: with 0 task]";
        }

    }
}
