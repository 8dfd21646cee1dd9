/*
 * Holds the runtime state of one replication task: the task itself, its channel, the connected
 * socket, the worker thread, the current status and the ZFS send stream objects. All fields start
 * null and are set through plain setters by whoever runs the task. abort is the only method with
 * logic; it stops the worker thread and the socket but leaves the stream fields untouched.
 */
package com.selsario.skywalk.replication.service;

import com.selsario.common.io.SkipOutputStream;
import com.selsario.skywalk.replication.dto.ReplicationChannel;
import com.selsario.skywalk.replication.dto.ReplicationTask;
import com.selsario.skywalk.replication.dto.ReplicationTaskStatus;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import org.jvnet.solaris.libzfs.ZFSSend;

public class TaskEntry {
    private static final long serialVersionUID = 1L;

    private ReplicationTask task;
    private ReplicationChannel channel;
    private Socket socket;
    private Thread thread;
    private ReplicationTaskStatus status;

    private ZFSSend                 zfsSend;
    private InputStream             zfsIs;
    private OutputStream            replicationOs;
    private SkipOutputStream        skipOs;

    /**
     * Leaves every field null; abort checks for null, so it may be called before any setter.
     */
    public TaskEntry() {
        super();
    }
    public TaskEntry(ReplicationTask task) {
        super();
        this.task = task;
    }
    public ReplicationTask getTask() {
        return task;
    }
    public void setTask(ReplicationTask task) {
        this.task = task;
    }
    public ReplicationChannel getChannel() {
        return channel;
    }
    public void setChannel(ReplicationChannel channel) {
        this.channel = channel;
    }

    public Socket getSocket() {
        return socket;
    }

    public void setSocket(Socket socket) {
        this.socket = socket;
    }

    public Thread getThread() {
        return thread;
    }

    public void setThread(Thread thread) {
        this.thread = thread;
    }

    public ReplicationTaskStatus getStatus() {
        return status;
    }

    public ZFSSend getZfsSend() {
        return zfsSend;
    }

    public void setZfsSend(ZFSSend zfsSend) {
        this.zfsSend = zfsSend;
    }

    public InputStream getZfsIs() {
        return zfsIs;
    }

    public void setZfsIs(InputStream zfsIs) {
        this.zfsIs = zfsIs;
    }

    public SkipOutputStream getSkipOs() {
        return skipOs;
    }

    public void setSkipOs(SkipOutputStream skipOs) {
        this.skipOs = skipOs;
    }

    public OutputStream getReplicationOs() {
        return replicationOs;
    }

    public void setReplicationOs(OutputStream replicationOs) {
        this.replicationOs = replicationOs;
    }
    public void setStatus(ReplicationTaskStatus status) {
        this.status = status;
    }

    public void abort() {
        // The thread is interrupted only while it is still running and not already interrupted, so
        // repeated aborts do not interrupt again.
        if (null != thread &&
                thread.isAlive() &&
                !thread.isInterrupted()) {
            thread.interrupt();
        }

        // Closing the socket is needed as well, because a thread blocked in socket I/O does not
        // wake up on interrupt alone; an IOException from close is ignored.
        if (null != socket && !socket.isClosed()) {
            try {
                socket.close();
            } catch (IOException e) {}
        }
    }
}
