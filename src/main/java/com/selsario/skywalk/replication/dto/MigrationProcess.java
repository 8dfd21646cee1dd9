package com.selsario.skywalk.replication.dto;

import java.util.List;

/**
 * Holds the configuration, the list of tasks and the status of a migration,
 * and tracks whether it has been aborted, abandoned or paused.
 */
public class MigrationProcess {

    private MigrationConfig config;
    private List<MigrationTask> taskList;
    private MigrationStatus status;

    /**
     * Only one interrupt is held at a time, and a later abort, abandon or pause replaces the
     * earlier one.
     */
    private static enum Interrupt {
        NONE, ABORT, ABANDON, PAUSED
    };

    private Interrupt interrupt;

    /**
     * Default constructor.
     */
    public MigrationProcess() {
        // Links the new status back to this process; the two-argument constructor does not do
        // this.
        status = new MigrationStatus();
        status.setProcess(this);
        interrupt = Interrupt.NONE;
    }

    /**
     * Constructor to create a migration process from a config and existing status.
     */
    public MigrationProcess(MigrationConfig config, MigrationStatus status) {
        // interrupt stays null here, so isAborted, isAbandoned and isPaused return false until an
        // interrupt method is called.
        this.config = config;
        this.status = status;
    }

    /**
     * Get the migration's configuration.
     */
    public MigrationConfig getConfig() {
        return config;
    }

    /**
     * Set the migration's configuration.
     */
    public void setConfig(MigrationConfig config) {
        this.config = config;
    }

    /**
     * Get the list of tasks for the migration.
     */
    public List<MigrationTask> getTaskList() {
        return taskList;
    }

    /**
     * Set the list of tasks for the migration.
     */
    public void setTaskList(List<MigrationTask> taskList) {
        this.taskList = taskList;
    }

    /**
     * Retrieve the current status of the migration.
     */
    public MigrationStatus getStatus() {
        return status;
    }

    /**
     * Set the status of the migration.
     */
    public void setStatus(MigrationStatus status) {
        this.status = status;
    }

    /**
     * NONE is ignored, so once an interrupt is set it cannot be cleared through this method.
     */
    private void interruptMe(Interrupt type) {
        if (type == Interrupt.NONE) {
            return;
        }

        interrupt = type;
    }

    /**
     * Signal locally that the migration should be aborted.
     */
    public synchronized void abort() {
        interruptMe(Interrupt.ABORT);
    }

    /**
     * Has this migration been aborted?
     */
    public synchronized boolean isAborted() {
        return interrupt == Interrupt.ABORT;
    }

    /**
     * Signal locally that the migration should be abandoned.
     */
    public synchronized void abandon() {
        interruptMe(Interrupt.ABANDON);
    }

    /**
     * Has this migration been abandoned?
     */
    public synchronized boolean isAbandoned() {
        return interrupt == Interrupt.ABANDON;
    }

    /**
     * Pause the migration.
     */
    public synchronized void pause() {
        interruptMe(Interrupt.PAUSED);
    }

    /**
     * Has this migration been paused?
     */
    public synchronized boolean isPaused() {
        return interrupt == Interrupt.PAUSED;
    }

    @Override
    public String toString() {
        // The first task in the list is reported as the root task.
        if (null != taskList && taskList.size() > 0) {
            return "[MigrationProcess: with " + taskList.size()
                    + " tasks. Root task=" + taskList.get(0) + "]";
        }
        return "[MigrationProcess: with 0 task]";
    }
}
