/*
 * Starts a zfs send or zfs receive as a child process for one ReplicationTask and gives access to
 * its streams. createSendProc or createRecvProc must be called exactly once before waitFor,
 * exitValue or getInputStream, which use the process directly. The process stdin is wrapped in a
 * CountOutputStream, and stderr is copied into an in-memory buffer by a daemon StreamRunner so it
 * can be read later through getErrorMessage. abort may be called at any point to destroy the
 * process and stop that copying.
 */
package com.selsario.skywalk.replication.service;

import com.selsario.common.io.CountOutputStream;
import com.selsario.common.io.StreamRunner;
import com.selsario.skywalk.replication.dto.ReplicationTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ZfsSendRecvProc {
    private final Logger logger = LoggerFactory.getLogger(ZfsSendRecvProc.class);

    private Process                 proc;
    private CountOutputStream       countOutputStream;
    private boolean                 aborted = false;
    private StreamRunner            feeder;
    private ByteArrayOutputStream   byteOs;

    public ZfsSendRecvProc() {
    }

    /**
     * Example: dataset pool/fs, start snapshot s1, end snapshot s2, include-snapshot set and dedup
     * off gives zfs send -p -I pool/fs@s1 pool/fs@s2. A null or empty start snapshot drops the
     * incremental flag and sends only the end snapshot in full.
     */
    protected String[] buildSendCommand(ReplicationTask task) {
        List<String> commands = new ArrayList<String>();

        commands.add("zfs");
        commands.add("send");
        
        commands.add("-p");
        if (task.isDedup()) {
            commands.add("-D");
        }
        if (null != task.getStartSnapshot() && task.getStartSnapshot().length() > 0) {
            if (task.isIncludeSnapshot()) {
                commands.add("-I");
            } else {
                commands.add("-i");
            }
            commands.add(task.getSrcDataSet() + "@" + task.getStartSnapshot());
        }
        commands.add(task.getSrcDataSet() + "@" + task.getEndSnapshot());

        logger.debug("Send command is '{}' for {}", commands, task);
        return commands.toArray(new String[0]);
    }

    /**
     * Example: force rollback set and destination pool/dst gives zfs receive -u -F pool/dst.
     */
    protected String[] buildRecvCommand(ReplicationTask task) {
        List<String> commands = new ArrayList<String>();

        commands.add("zfs");
        commands.add("receive");
        commands.add("-u");
        
        if (task.isForceRollback()) {
            commands.add("-F");
        }

        commands.add(task.getDstDataSet());

        logger.debug("Receive command is '{}' for {}.", commands, task);

        return commands.toArray(new String[0]);
    }

    protected void createProc(boolean isSend, ReplicationTask task)
            throws IOException, SecurityException {
        String command[] = null;
        
        // An object runs at most one process; a second create call fails here.
        if (null != proc) {
            throw new IllegalStateException("Process already created!");
        }

        if (isSend) {
            command = buildSendCommand(task);
        } else {
            command = buildRecvCommand(task);
        }

        // The command is passed as an argument array, not through a shell, so each dataset name
        // reaches zfs as one argument.
        proc = Runtime.getRuntime().exec(command);
        byteOs = new ByteArrayOutputStream();
        countOutputStream = new CountOutputStream(proc.getOutputStream());
        // stderr is drained in the background so the child cannot stall once its error pipe fills.
        feeder = new StreamRunner(proc.getErrorStream(), byteOs);
        feeder.setDaemon(true);
        feeder.start();
    }

    public void createSendProc(ReplicationTask task)
            throws IOException, SecurityException {
        createProc(true, task);
    }

    public void createRecvProc(ReplicationTask task)
            throws IOException, SecurityException {
        createProc(false, task);
    }

    public void abort() {
        // The process is destroyed only on the first abort, but the feeder is closed and
        // interrupted on every call; isAborted becomes true even if no process was ever created.
        if (null != proc && !aborted) {
            proc.destroy();
        }
        if (null != feeder) {
            feeder.close();
            feeder.interrupt();
        }
        aborted = true;
    }

    public boolean isAborted() {
        return aborted;
    }

    public int waitFor() throws InterruptedException {
        return proc.waitFor();
    }

    public int exitValue() throws IllegalThreadStateException {
        return proc.exitValue();
    }

    public String getErrorMessage() {
        // Before a process exists this is empty; afterwards it is whatever stderr text has been
        // collected so far, decoded with the platform default charset.
        if (null == byteOs) {
            return "";
        }
        return byteOs.toString();
    }

    public InputStream getInputStream() {
        return proc.getInputStream();
    }

    public CountOutputStream getOutputStream() {
        return countOutputStream;
    }
}
