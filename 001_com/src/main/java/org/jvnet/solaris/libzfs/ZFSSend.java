/*
 * Runs a ZFS send of one dataset on a background thread that writes into a temporary FIFO, and
 * gives the caller the reading end as an InputStream or FileChannel, or reads that end itself to
 * get a size estimate. Each start method first calls dispose() to clear the previous run. It then
 * opens a fresh library handle and dataset handle, makes the FIFO, stores the send parameters and
 * starts a Caller thread that performs the native send. done(), getReturnCode(), getErrorCode()
 * and getErrorDescription() report on that thread once it has finished. dispose() must run
 * afterwards to close the reading end, join the thread and release the handle, FIFO and library.
 */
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

    public static final String FIFO_DIR = File.separator + "zebi" + File.separator + ".tmp";
    public static final String FIFO_PRE = "zebi_send_";

    // libZFS handler
    protected volatile LibZFS lib;
    // Internal variables
    protected volatile Caller caller;
    /**
     * Volatile because waitFor() reads it without the instance lock while dispose() and the start
     * methods replace it.
     */
    protected volatile Thread runner;
    // Zfs send parameters
    protected String datasetName;
    /**
     * Native handle opened on lib; dispose() closes it before lib itself is disposed.
     */
    protected zfs_handle_t dataset_handle;
    protected String fromSnap;
    protected String toSnap;
    /**
     * When non-null, the Caller uses the resumable send with this value; null selects the plain
     * send.
     */
    protected String checkPoint;
    protected sendflags_t flags;
    /**
     * Reading end kept so that dispose() can close it; getEstimatedSize and createSendStream set
     * it.
     */
    protected volatile InputStream is;
    protected volatile FileChannel chan;
    /**
     * Path of the current FIFO, which the native send writes into; dispose() deletes it and nulls
     * the field, and the JVM is also asked to delete it on exit.
     */
    protected String fifoPath;


    /**
     * Size estimate with no checkpoint and without the compression flag; see the ten-argument
     * form.
     */
    public synchronized long getEstimatedSize(String dsName, String fromSnap, String toSnap, boolean replicate, boolean doall, boolean fromorigin, boolean dedup, boolean props) throws IOException, ZFSException {
        return getEstimatedSize(dsName, fromSnap, toSnap, replicate, doall, fromorigin, dedup, props, null);
    }

    public synchronized long getEstimatedSize(String dsName, String fromSnap, String toSnap, boolean replicate, boolean doall, boolean fromorigin, boolean dedup, boolean props, String checkPoint) throws IOException, ZFSException {
       return getEstimatedSize(dsName, fromSnap, toSnap, replicate, doall, fromorigin, dedup, props, checkPoint, false);
    }

    /**
     * Starts the send with the first, seventh and eighth sendflags_t arguments set to true, reads
     * the FIFO as text to its end and parses the last line as the size. Returns -1 if the stream
     * ends without any line, and a last line that is not a number throws NumberFormatException.
     * The handles, FIFO and thread stay open until dispose() or the next call.
     */
    public synchronized long getEstimatedSize(String dsName, String fromSnap, String toSnap, boolean replicate, boolean doall, boolean fromorigin, boolean dedup, boolean props, String checkPoint, boolean compressed) throws IOException, ZFSException {
        long len = -1;

        // Release the state of any earlier send on this instance
        dispose();

        // Create a new ZFS library handle
        lib = new LibZFS();

        // Open given dataset
        datasetName = dsName;
        logger.debug("Estimate dataset {}.", datasetName);

        // Open Dataset, 5 means filesystem & volume
        dataset_handle = libzfs.LIBZFS.zfs_open(lib.getHandle(), datasetName, 5);
        // A null handle with errno 0 means libzfs recorded no error, which is reported as a
        // missing dataset; a recorded error becomes a ZFSException built from lib.
        if (dataset_handle == null) {
            int err = libzfs.LIBZFS.libzfs_errno(lib.getHandle());
            if(err == 0) {
                throw new FileNotFoundException(dsName + " does not exist.");
            }
            throw new ZFSException(lib, "Unable to open " + dsName);
        }
        logger.debug("Dataset {} opened.", dsName);

        // Create a temp fifo for stream
        fifoPath = FileOp.makeTmpFIFO(FIFO_DIR, FIFO_PRE);
        // Delete temp file on exit, just in case
        new File(fifoPath).deleteOnExit();
        logger.debug("Fifo file is {} for dataset {}.", fifoPath, datasetName);

        // These fields are not volatile but are set before runner.start(), so the Caller thread
        // sees them through the happens-before edge of Thread.start.
        this.fromSnap = fromSnap;
        this.toSnap = toSnap;
        this.checkPoint = checkPoint;
        this.flags = new sendflags_t(true, replicate, doall, fromorigin, dedup, props, true, true, compressed);

        caller = new Caller();
        logger.debug("Created thread started for ZFSSend dataset:{} fifo:{}.", datasetName, fifoPath);
        runner = new Thread(caller);
        runner.start();
        logger.debug("Caller thread started for ZFSSend dataset:{} fifo:{}.", datasetName, fifoPath);

        is = new FileInputStream(fifoPath);
        logger.debug("Inputstream opened on {}.", fifoPath);

        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        logger.debug("BufferedReader created.");

        String line = null;
        String lastline = null;
        // lastline trails line by one read, so it holds the final line when readLine returns null;
        // for the lines "x" and "42" the loop ends with lastline = "42".
        do {
            lastline = line;
            line = reader.readLine();
            logger.trace("Readline returned: {}", line);
        } while (line != null);

        logger.trace("closing reader");
        reader.close();

        if (lastline != null) {
            logger.debug("Paring '{}' into long.", lastline);
            len = Long.parseLong(lastline.trim());
        }
        return len;
    }

    /**
     * Plain, uncompressed send with no checkpoint.
     */
    public synchronized InputStream createSendStream(String dsName, String fromSnap, String toSnap, boolean replicate, boolean doall, boolean fromorigin, boolean dedup, boolean props) throws IOException, ZFSException {
        return createSendStream(dsName, fromSnap, toSnap, replicate, doall, fromorigin, dedup, props, null, false);
    }

    /**
     * Starts the send and returns a stream over the FIFO; the stream is also kept in is, so
     * dispose() closes it.
     */
    public synchronized InputStream createSendStream(String dsName, String fromSnap, String toSnap, boolean replicate, boolean doall, boolean fromorigin, boolean dedup, boolean props, String checkPoint, boolean compression) throws IOException, ZFSException {
        // This local fifoPath shadows the field but holds the same path.
        String fifoPath = createSendStreamImpl(dsName, fromSnap, toSnap, replicate, doall, fromorigin, dedup, props, checkPoint, compression);
        // Open the fifo pipe receiving binary data
        is = new FileInputStream(fifoPath);
        return is;
    }

    /**
     * Same as createSendStream, but returns a read-only FileChannel that is kept in chan so
     * dispose() closes it.
     */
    public synchronized FileChannel createSendChannel(String dsName, String fromSnap, String toSnap, boolean replicate, boolean doall, boolean fromorigin, boolean dedup, boolean props, String checkPoint, boolean compression) throws IOException, ZFSException {
        String fifoPath = createSendStreamImpl(dsName, fromSnap, toSnap, replicate, doall, fromorigin, dedup, props, checkPoint, compression);
        // Open the fifo pipe receiving binary data
        chan = FileChannel.open(Paths.get(fifoPath), StandardOpenOption.READ);
        return chan;
    }

    /**
     * Starts the send and returns the FIFO path without opening it; whoever calls this must open
     * that path for reading, since the native send writes into it. Unlike the estimate, the first,
     * seventh and eighth sendflags_t arguments are false here.
     */
    public synchronized String createSendStreamImpl(String dsName, String fromSnap, String toSnap, boolean replicate, boolean doall, boolean fromorigin, boolean dedup, boolean props, String checkPoint, boolean compression) throws IOException, ZFSException {
        // Release the state of any earlier send on this instance
        dispose();

        // Create a new ZFS library handle
        lib = new LibZFS();

        // Open given dataset
        datasetName = dsName;
        logger.debug("Opening dataset {}.", datasetName);

        // Open Dataset, 5 means filesystem & volume
        dataset_handle = libzfs.LIBZFS.zfs_open(lib.getHandle(), datasetName, 5);
        if (dataset_handle == null) {
            int err = libzfs.LIBZFS.libzfs_errno(lib.getHandle());
            if(err == 0) {
                throw new FileNotFoundException(dsName + " does not exist.");
            }
            throw new ZFSException(lib, "Unable to open " + dsName);
        }
        logger.debug("Dataset {} opened.", dsName);

        // Create a temp fifo for stream
        fifoPath = FileOp.makeTmpFIFO(FIFO_DIR, FIFO_PRE);
        // Delete temp file on exit, just in case
        new File(fifoPath).deleteOnExit();
        logger.debug("Fifo file is {} for dataset {}.", fifoPath, datasetName);

        this.fromSnap = fromSnap;
        this.toSnap = toSnap;
        this.checkPoint = checkPoint;
        logger.debug("Dataset {} checkpoint {} and sendflags dedup={}, compression={}", dsName, checkPoint, dedup, compression);
        this.flags = new sendflags_t(false, replicate, doall, fromorigin, dedup, props, false, false, compression);

        caller = new Caller();
        logger.debug("Created thread started for ZFSSend dataset:{} fifo:{}.", datasetName, fifoPath);
        runner = new Thread(caller);
        runner.start();
        logger.debug("Caller thread started for ZFSSend dataset:{} fifo:{}.", datasetName, fifoPath);
        return fifoPath;
    }

    /**
     * Non-blocking check that the Caller has returned; throws if no send was started or dispose()
     * has already cleared caller.
     */
    public boolean done() {
        if (null == caller)
            throw new IllegalStateException("ZFS send is not initiated.");
        return caller.done;
    }

    /**
     * The native send's return value, or -1 if the call threw.
     */
    public int getReturnCode() {
        if (null == caller)
            throw new IllegalStateException("ZFS send is not initiated.");
        if (!caller.done) {
            logger.debug("getReturnCode on unfinished ZFSSend dataset:{} fifo:{}.", datasetName, fifoPath);
            throw new IllegalStateException("ZFS send is not finished yet.");
        }
        return caller.ret;
    }

    /**
     * Reads the library errno from lib, so it has to be called before dispose(), which nulls
     * caller and makes this throw.
     */
    public int getErrorCode() {
        if (null == caller)
            throw new IllegalStateException("ZFS send is not initiated.");
        if (!caller.done) {
            logger.debug("getErrorCode on unfinished ZFSSend dataset:{} fifo:{}.", datasetName, fifoPath);
            throw new IllegalStateException("ZFS send is not finished yet.");
        }
        return libzfs.LIBZFS.libzfs_errno(lib.getHandle());
    }

    public String getErrorDescription() {
        if (null == caller)
            throw new IllegalStateException("ZFS send is not initiated.");
        if (!caller.done)
            throw new IllegalStateException("ZFS send is not finished yet.");
        return libzfs.LIBZFS.libzfs_error_description(lib.getHandle());
    }

    /**
     * A millis of 0 waits without limit, as with Thread.join. Returns at once when no thread was
     * started or it has ended; an interrupt is only logged, so this can return before the thread
     * ends.
     */
    public void waitFor(long millis) {
        if ((null == caller) || (null == runner) || (!runner.isAlive()))
            return;
        try {
            runner.join(millis);
        } catch(Exception e) {
            logger.warn("Waiting for zfs send runner to complete  dataset:'" + datasetName + "' fifo:'" + fifoPath + "'." , e);
        }
    }

    public void waitFor() {
        waitFor(0);
    }

    /**
     * Closes the stream and the channel, waits for the runner thread to end, then releases the
     * dataset handle, the FIFO file and lib. It does nothing when lib is null, so calling it again
     * is harmless.
     */
    public synchronized void dispose() {
        if (null == lib) return;
        // The reading end is closed before the runner is joined, so a writer still writing into
        // the FIFO gets an error instead of blocking, which lets the join below finish.
        if (is != null) {
            try {
                is.close();
            } catch(Exception e) {
                logger.warn("Close output stream on ZFSSend dataset:'" + datasetName + "' fifo:'" + fifoPath + "'." , e);
            }
            is = null;
        }
        if (chan != null) {
            try {
                chan.close();
            } catch(Exception e) {
                logger.warn("Close channel on ZFSSend dataset:'" + datasetName + "' fifo:'" + fifoPath + "'." , e);
            }
            chan = null;
        }
        // Joins with no time limit, so the dataset handle is closed only after the native send
        // that uses it has returned.
        waitFor();
        if (dataset_handle != null) {
            libzfs.LIBZFS.zfs_close(dataset_handle);
            dataset_handle = null;
        }
        if (fifoPath != null) {
            try {
                File f = new File(fifoPath);
                if (f.exists())
                    f.delete();
            } catch(Exception e) {
                logger.warn("Delete temp zfs send file on ZFSSend dataset:'" + datasetName + "' fifo:'" + fifoPath + "'." , e);
            }
            fifoPath = null;
        }
        caller = null;
        runner = null;
        // The library handle goes last because the dataset handle was opened on it.
        lib.dispose();
        lib = null;
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        dispose();
    }

    /**
     * Runs the native send on the runner thread using the outer instance's fields, choosing the
     * resumable call when checkPoint is non-null. ret is written before done and both are
     * volatile, so a thread that sees done true also sees the final ret. A thrown exception or a
     * missing native symbol yields -1.
     */
    protected class Caller implements Runnable {
        public volatile int ret;
        public volatile boolean done = false;

        @Override
        public void run() {
            logger.debug("Calling zfs_send_to_fpath('{}').", datasetName);
            try {
                if (checkPoint == null) {
                    ret = libzfs.LIBZFS.zfs_send_to_fpath(dataset_handle, fromSnap, toSnap, flags, fifoPath, null, null, null);
                    logger.debug("zfs_send_to_fpath('{}') returned {}.", datasetName, ret);
                } else {
                    ret = libzfs.LIBZFS.zfs_send_to_fpath_resumable(dataset_handle, fromSnap, toSnap, flags, fifoPath, null, null, null, checkPoint);
                    logger.debug("zfs_send_to_fpath_resumable('{}') returned {}.", datasetName, ret);
                }
            } catch (UnsatisfiedLinkError ule) {
                ret = -1;
                logger.error("zfs_send_to_fpath('{}') call failed.", datasetName, ule);
            } catch (Exception e) {
                ret = -1;
                logger.error("zfs_send_to_fpath('{}') call failed.", datasetName, e);
            }
            done = true;
        }
    }
}
