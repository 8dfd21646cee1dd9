package org.jvnet.solaris.libzfs;

import com.selsario.solaris.lib.sys.FileOp;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.channels.FileChannel;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

import org.jvnet.solaris.libzfs.jna.libzfs;
import org.jvnet.solaris.libzfs.jna.sendflags_t;
import org.jvnet.solaris.libzfs.jna.zfs_handle_t;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ZFSSend {

    private final Logger logger = LoggerFactory.getLogger(ZFSSend.class);
    /**
     * On Unix this gives "/zebi/.tmp".
     */
    public static final String FIFO_DIR = File.separator + "zebi" + File.separator + ".tmp";
    public static final String FIFO_PRE = "zebi_send_";
    /**
     * These fields are volatile because done, waitFor and the Caller thread read them without
     * holding the object lock.
     */
    protected volatile LibZFS libZfs;
    protected volatile Caller caller;
    protected volatile Thread runner;
    protected String datasetName;
    protected zfs_handle_t dataset_handle;
    protected String fromSnap;
    protected String toSnap;
    protected String checkPoint;
    protected sendflags_t flags;
    protected volatile InputStream is;
    protected volatile FileChannel chan;
    protected String fifoPath;
    // Using this variable to decide whether to call  zfs_get_changed_files or not
    protected volatile boolean changeSinceFlag = false;

    /**
     * Creates internal libZFS and calls zfs_send_to_fpath api
     * from libZfs in estimate mode.
     *
     * @param dataset - dataset name to send snapshot from.
     * @param fromSnap - from snapshot
     * @param toSnap - to snapshot
     * @param replicate - replicate flag
     * @param doall - doall flag
     * @param fromorigin - fromorigin flag
     * @param dedup - dedup flag
     * @param props - props flag
     * @return estimated size of the send stream, or -1 if none was reported
     */
    public synchronized long getEstimatedSize(String dataset, String fromSnap, String toSnap,
            boolean replicate, boolean doall, boolean fromorigin, boolean dedup, boolean props) throws IOException, ZFSException {
        return getEstimatedSize(dataset, fromSnap, toSnap, replicate, doall, fromorigin, dedup, props, null);
    }

    /**
     * Creates internal libZFS and calls zfs_send_to_fpath api
     * from libZfs in estimate mode.
     *
     * @param dataset - dataset name to send snapshot from.
     * @param fromSnap - from snapshot
     * @param toSnap - to snapshot
     * @param replicate - replicate flag
     * @param doall - doall flag
     * @param fromorigin - fromorigin flag
     * @param dedup - dedup flag
     * @param props - props flag
     * @param checkPoint - checkpoint
     * @return estimated size of the send stream, or -1 if none was reported
     */
    public synchronized long getEstimatedSize(String dataset, String fromSnap, String toSnap,
            boolean replicate, boolean doall, boolean fromorigin, boolean dedup, boolean props, String checkPoint) throws IOException, ZFSException {
        return getEstimatedSize(dataset, fromSnap, toSnap, replicate, doall, fromorigin, dedup, props, checkPoint, false);
    }

    /**
     * Creates internal libZFS and calls zfs_send_to_fpath api
     * from libZfs in estimate mode.
     *
     * @param dataset - dataset name to send snapshot from.
     * @param fromSnap - from snapshot
     * @param toSnap - to snapshot
     * @param replicate - replicate flag
     * @param doall - doall flag
     * @param fromorigin - fromorigin flag
     * @param dedup - dedup flag
     * @param props - props flag
     * @param checkPoint - checkpoint
     * @param compressed - compressed flag
     * @return estimated size of the send stream, or -1 if none was reported
     */
    public synchronized long getEstimatedSize(String dataset, String fromSnap, String toSnap,
            boolean replicate, boolean doall, boolean fromorigin, boolean dedup, boolean props, String checkPoint, boolean compressed) throws IOException,
            ZFSException {
        long len = -1;
        dispose();
        libZfs = new LibZFS();
        datasetName = dataset;
        logger.debug("Estimate dataset {}.", datasetName);

        // type mask 5: filesystem | volume
        dataset_handle = libzfs.LIBZFS.zfs_open(libZfs.getHandle(), dataset, 5);
        // A null handle with errno 0 is reported as a missing dataset; any other errno becomes a
        // ZFSException carrying the library error.
        if (dataset_handle == null) {
            int err = libzfs.LIBZFS.libzfs_errno(libZfs.getHandle());
            if (err == 0) {
                throw new FileNotFoundException(dataset + " does not exist.");
            }
            throw new ZFSException(libZfs, "Unable to open " + dataset);
        }

        logger.debug("Dataset {} opened.", dataset);

        fifoPath = FileOp.makeTmpFIFO(FIFO_DIR, FIFO_PRE);
        // This is a fallback so the pipe is removed at JVM exit even if dispose never runs.
        new File(fifoPath).deleteOnExit();
        logger.debug("Fifo file is {} for dataset {}.", fifoPath, datasetName);

        this.fromSnap = fromSnap;
        this.toSnap = toSnap;
        this.checkPoint = checkPoint;
        // These flags differ from the send path only in the first, seventh and eighth arguments,
        // which are true here and false in createSendStreamImpl.
        flags = new sendflags_t(true, replicate, doall, fromorigin, dedup, props, true, true, compressed);

        caller = new Caller();
        logger.debug("Created thread started for ZFSSend dataset:{} fifo:{}.", datasetName, fifoPath);
        // The writer thread must start before the reader opens fifoPath: opening a named pipe for
        // reading waits until a writer opens it, so opening first would block this method forever.
        runner = new Thread(caller);
        runner.start();
        logger.debug("Caller thread started for ZFSSend dataset:{} fifo:{}.", datasetName, fifoPath);
        is = new FileInputStream(fifoPath);

        logger.debug("Inputstream opened on {}.", fifoPath);
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        String line = null, lastline = null;
        logger.debug("BufferedReader created.");
        // Only the last line of the estimate output is kept; all earlier lines are read and
        // dropped so the writer can finish and close the pipe.
        do {
            lastline = line;
            line = reader.readLine();
            logger.trace("Readline returned: {}", line);
        } while (line != null);

        logger.trace("closing reader");
        reader.close();

        // If the writer produced no output at all, the method returns -1.
        if (lastline != null) {
            logger.debug("Paring '{}' into long.", lastline);
            // The last line must hold a bare number, such as "  123456 " giving 123456; any other
            // text throws NumberFormatException.
            len = Long.parseLong(lastline.trim());
        }

        return len;
    }

    /**
     * Creates internal libZFS and calls zfs_send_to_fpath api
     * from libZfs.
     *
     * @param dataset - dataset name to send snapshot from.
     * @param fromSnap - from snapshot
     * @param toSnap - to snapshot
     * @param replicate - replicate flag
     * @param doall - doall flag
     * @param fromorigin - fromorigin flag
     * @param dedup - dedup flag
     * @param props - props flag
     * @return stream of replication data
     */
    public synchronized InputStream createSendStream(String dataset, String fromSnap, String toSnap,
            boolean replicate, boolean doall, boolean fromorigin, boolean dedup, boolean props) throws IOException, ZFSException {
        return createSendStream(dataset, fromSnap, toSnap, replicate, doall, fromorigin,
                dedup, props, null, false);
    }

    /**
     * Creates internal libZFS and calls zfs_send_to_fpath api
     * from libZfs.
     *
     * @param dataset - dataset name to send snapshot from.
     * @param fromSnap - from snapshot
     * @param toSnap - to snapshot
     * @param replicate - replicate flag
     * @param doall - doall flag
     * @param fromorigin - fromorigin flag
     * @param dedup - dedup flag
     * @param props - props flag
     * @param checkPoint - checkpoint
     * @param compressed - compressed flag
     * @return stream of replication data
     */
    public synchronized InputStream createSendStream(String dataset, String fromSnap, String toSnap,
            boolean replicate, boolean doall, boolean fromorigin, boolean dedup, boolean props, String checkPoint,
            boolean compressed) throws IOException, ZFSException {
        // The returned stream is also kept in is, so dispose closes it.
        String fifoPath = createSendStreamImpl(dataset, fromSnap, toSnap, replicate, doall, fromorigin,
                dedup, props, checkPoint, compressed);
        is = new FileInputStream(fifoPath);
        return is;
    }

    /**
     * Creates internal libZFS and calls zfs_send_to_fpath api
     * from libZfs.
     *
     * @param dataset - dataset name to send snapshot from.
     * @param fromSnap - from snapshot
     * @param toSnap - to snapshot
     * @param replicate - replicate flag
     * @param doall - doall flag
     * @param fromorigin - fromorigin flag
     * @param dedup - dedup flag
     * @param props - props flag
     * @param checkPoint - checkpoint
     * @param compressed - compressed flag
     * @return channel of replication data
     */
    public synchronized FileChannel createSendChannel(String dataset, String fromSnap, String toSnap,
            boolean replicate, boolean doall, boolean fromorigin, boolean dedup, boolean props, String checkPoint,
            boolean compressed) throws IOException, ZFSException {
        String fifoPath = createSendStreamImpl(dataset, fromSnap, toSnap, replicate, doall, fromorigin,
                dedup, props, checkPoint, compressed);
        // Opening for READ also waits here until the runner opens the pipe for writing.
        chan = FileChannel.open(Paths.get(fifoPath), StandardOpenOption.READ);
        return chan;
    }

    /**
     * Creates internal libZFS and calls zfs_send_to_fpath api
     * from libZfs.
     *
     * @param dataset - dataset name to send snapshot from.
     * @param fromSnap - from snapshot
     * @param toSnap - to snapshot
     * @param replicate - replicate flag
     * @param doall - doall flag
     * @param fromorigin - fromorigin flag
     * @param dedup - dedup flag
     * @param props - props flag
     * @param checkPoint - checkpoint
     * @param compressed - compressed flag
     * @return path of the fifo the replication data is written to
     */
    public synchronized String createSendStreamImpl(String dataset, String fromSnap, String toSnap, boolean replicate, boolean doall,
            boolean fromorigin, boolean dedup, boolean props, String checkPoint, boolean compressed) throws IOException, ZFSException {
        dispose();
        libZfs = new LibZFS();
        datasetName = dataset;

        logger.debug("Opening dataset {}.", datasetName);
        // type mask 5: filesystem | volume
        dataset_handle = libzfs.LIBZFS.zfs_open(libZfs.getHandle(), dataset, 5);

        if (dataset_handle == null) {
            int err = libzfs.LIBZFS.libzfs_errno(libZfs.getHandle());
            if (err == 0) {
                throw new FileNotFoundException(dataset + " does not exist.");
            }
            throw new ZFSException(libZfs, "Unable to open " + dataset);
        }

        logger.debug("Dataset {} opened.", dataset);
        fifoPath = FileOp.makeTmpFIFO(FIFO_DIR, FIFO_PRE);
        new File(fifoPath).deleteOnExit();
        logger.debug("Fifo file is {} for dataset {}.", fifoPath, datasetName);
        this.fromSnap = fromSnap;
        this.toSnap = toSnap;
        this.checkPoint = checkPoint;
        logger.debug("Dataset {} checkpoint {} and sendflags dedup={}, compression={}", dataset, checkPoint, dedup, compressed);
        flags = new sendflags_t(false, replicate, doall, fromorigin, dedup, props, false, false, compressed);

        caller = new Caller();
        logger.debug("Created thread started for ZFSSend dataset:{} fifo:{}.", datasetName, fifoPath);
        runner = new Thread(caller);
        runner.start();
        logger.debug("Caller thread started for ZFSSend dataset:{} fifo:{}.", datasetName, fifoPath);

        return fifoPath;
    }

    public boolean done() {
        if (null == caller) {
            throw new IllegalStateException("ZFS send is not initiated.");
        }
        return caller.done;
    }

    /**
     * Throws until the runner has finished; -1 means the native call could not be made or threw.
     */
    public int getReturnCode() {
        if (null == caller) {
            throw new IllegalStateException("ZFS send is not initiated.");
        }
        if (!caller.done) {
            logger.debug("getReturnCode on unfinished ZFSSend dataset:{} fifo:{}.", datasetName, fifoPath);
            throw new IllegalStateException("ZFS send is not finished yet.");
        }
        return caller.ret;
    }

    public int getErrorCode() {
        if (null == caller) {
            throw new IllegalStateException("ZFS send is not initiated.");
        }
        if (!caller.done) {
            logger.debug("getErrorCode on unfinished ZFSSend dataset:{} fifo:{}.", datasetName, fifoPath);
            throw new IllegalStateException("ZFS send is not finished yet.");
        }
        // This reads the error state of the shared library handle, so it is only meaningful after
        // the send has finished and before dispose.
        return libzfs.LIBZFS.libzfs_errno(libZfs.getHandle());
    }

    public String getErrorDescription() {
        if (null == caller) {
            throw new IllegalStateException("ZFS send is not initiated.");
        }
        if (!caller.done) {
            throw new IllegalStateException("ZFS send is not finished yet.");
        }
        return libzfs.LIBZFS.libzfs_error_description(libZfs.getHandle());
    }

    /**
     * A value of 0 waits with no time limit, as Thread.join does. The method returns at once if no
     * send was started or the runner has already ended. An interrupt ends the wait early and is
     * only logged.
     */
    public void waitFor(long millis) {
        if (null == caller) {
            return;
        }
        if (null == runner) {
            return;
        }
        if (!runner.isAlive()) {
            return;
        }
        try {
            runner.join(millis);
        } catch (Exception e) {
            logger.warn("Waiting for zfs send runner to complete  dataset:'" + datasetName + "' fifo:'" + fifoPath + "'.", e);
        }
    }

    public void waitFor() {
        waitFor(0L);
    }

    /**
     * Order matters: the dataset handle is closed before libZfs is disposed. Once libZfs is null,
     * a repeated call returns at once, so calling it twice does nothing more.
     */
    public synchronized void dispose() {
        traceZfsSendDispose();
        if (null == libZfs) {
            return;
        }
        if (is != null) {
            try {
                is.close();
            } catch (Exception e) {
                logger.warn("Close output stream on ZFSSend dataset:'" + datasetName + "' fifo:'" + fifoPath + "'.", e);
            }
            is = null;
        }
        if (chan != null) {
            try {
                chan.close();
            } catch (Exception e) {
                logger.warn("Close channel on ZFSSend dataset:'" + datasetName + "' fifo:'" + fifoPath + "'.", e);
            }
            chan = null;
        }
        waitFor();
        if (dataset_handle != null) {
            libzfs.LIBZFS.zfs_close(dataset_handle);
            dataset_handle = null;
        }

        if (fifoPath != null) {
            try {
                File f = new File(fifoPath);
                if (f.exists()) {
                    f.delete();
                }
            } catch (Exception e) {
                logger.warn("Delete temp zfs send file on ZFSSend dataset:'" + datasetName + "' fifo:'" + fifoPath + "'.", e);
            }
            fifoPath = null;
        }
        caller = null;
        runner = null;
        libZfs.dispose();
        libZfs = null;
    }

    /**
     * Any failure while tracing is caught and logged, so dispose always carries on with the
     * cleanup.
     */
    private void traceZfsSendDispose() {
        try {
            if (null == logger || !logger.isTraceEnabled()) {
                return;
            }
            if (null == libZfs) {
                logger.trace("ZFSend dispose, not initialized(null == libzfs)");
                return;
            }
            logger.trace("ZFSend dispose, start");
            if (dataset_handle != null) {
                logger.trace("  libzfs.zfs_close(dataset hande) dataset:[{}]", datasetName);
            }
            if (is != null) {
                logger.trace("  ZFSend.is.close() fifo:[{}]", fifoPath);
            }
            if (fifoPath != null) {
                logger.trace("  ZFSend delete fifo:[{}] exists:[{}]", fifoPath, new File(fifoPath).exists());
            }
        } catch (Exception tex) {
            logger.trace("ZFSend dispose, logging failed ", tex);
        }
    }

    /**
     * dispose also runs when the object is collected, as a last resort if callers never call it.
     */
    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        dispose();
    }

    /**
     * Runs on the runner thread and reads the fields set by the method that started it; those
     * fields must not change until done is true.
     */
    protected class Caller implements Runnable {

        public volatile int ret;
        public volatile boolean done = false;

        @Override
        public void run() {
            logger.debug("Calling zfs_send_to_fpath('{}').", datasetName);
            try {
                // Call  zfs_get_changed_files if changeSinceFlag is set only
                if (changeSinceFlag) {
                    // Reset at once so a later send on the same object goes back to
                    // zfs_send_to_fpath unless the flag is set again.
                    changeSinceFlag = false;
                    logger.info("calling zfs_get_changed_files with fromSnap: " + fromSnap + " and toSnap: " + toSnap);
                    ret = libzfs.LIBZFS.zfs_get_changed_files(dataset_handle, fromSnap, toSnap, flags, fifoPath, null, null, null);
                    logger.debug("zfs_get_changed_files('{}') returned {}.", datasetName, ret);

                } else {
                    // A null checkpoint selects the plain send; any other value selects the
                    // resumable call.
                    if (checkPoint == null) {
                        ret = libzfs.LIBZFS.zfs_send_to_fpath(dataset_handle, fromSnap, toSnap, flags, fifoPath, null, null, null);
                        logger.debug("zfs_send_to_fpath('{}') returned {}.", datasetName, ret);
                    } else {
                        ret = libzfs.LIBZFS.zfs_send_to_fpath_resumable(dataset_handle, fromSnap, toSnap, flags, fifoPath, null, null, null, checkPoint);
                        logger.debug("zfs_send_to_fpath_resumable('{}') returned {}.", datasetName, ret);
                    }
                }
            } catch (UnsatisfiedLinkError ule) {
                ret = -1;
                logger.error("zfs_send_to_fpath('{}') call failed.", datasetName, ule);
            } catch (Exception e) {
                ret = -1;
                logger.error("zfs_send_to_fpath('{}') call failed.", datasetName, e);
            }
            // ret is written before the volatile done, so a thread that sees done as true also
            // sees the final ret.
            done = true;
        }
    }

    /**
     * Creates internal libZFS and calls zfs_get_changed_files
     * api from libZfs.
     *
     * @param dataset - dataset name to send snapshot from.
     * @param fromSnap - from snapshot
     * @param toSnap - to snapshot
     * @param changeSinceFlag - difference between two snapshots
     * @return stream of replication data
     */
    public synchronized InputStream createSendStreamForChangedFiles(String dataset, String fromSnap, String toSnap, boolean changeSinceFlag) throws IOException, ZFSException {

        // Must be set before createSendStreamImpl starts the runner, because Caller reads this
        // flag on that thread to choose zfs_get_changed_files.
        this.changeSinceFlag = changeSinceFlag; //zfs_get_changed_files is being called only if this flag is set to true
        // Changed-file listing runs with every send option off, no checkpoint and compression on.
        String fifoPath = createSendStreamImpl(dataset, fromSnap, toSnap, false, false, false, false, false, null, true);
        is = new FileInputStream(fifoPath);
        return is;
    }
}
