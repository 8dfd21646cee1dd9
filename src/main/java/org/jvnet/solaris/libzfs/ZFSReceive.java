/*
 * Receives a ZFS stream into a dataset through a temporary FIFO. createRecvStream makes the FIFO,
 * starts a worker thread that calls zfs_receive_from_fpath on that path, and returns a stream that
 * writes into the FIFO. The result getters work only after the worker finishes. dispose releases
 * the stream, the FIFO and the libzfs handle that the worker and the error getters share.
 */
package org.jvnet.solaris.libzfs;

import com.selsario.solaris.lib.sys.FileOp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.jvnet.solaris.libzfs.jna.libzfs;
import org.jvnet.solaris.libzfs.jna.recvflags_t;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ZFSReceive {

	private final Logger		logger = LoggerFactory.getLogger(ZFSReceive.class);

	public static final String	FIFO_DIR	= File.separator + "zebi" + File.separator + ".tmp";
	public static final String	FIFO_PRE	= "zebi_recv_";

	protected volatile LibZFS		libZfs;
	protected volatile Caller		caller;
	protected volatile Thread		runner;

	protected String				datasetName;
	protected recvflags_t		flags;
	protected volatile OutputStream os;
	protected String				fifoPath;


	public synchronized OutputStream createRecvStream(final String dsName, 
			final boolean isPrefix, final boolean isTail, 
			final boolean isForce, final boolean isCanMountOff, 
			final boolean isNoMount, final boolean isSyncRep) 
					throws IOException, ZFSException {

		libZfs = new LibZFS();

		datasetName = dsName;

		logger.debug("syncrep flag is :: {}", isSyncRep);

		logger.debug("Sending into dataset {}.", datasetName);

		// The FIFO must exist before the worker starts, because the worker opens it by path;
		// deleteOnExit backs up the explicit delete in dispose.
		fifoPath = FileOp.makeTmpFIFO(FIFO_DIR, FIFO_PRE);
		new File(fifoPath).deleteOnExit();

		logger.debug("Fifo file is {} for dataset {}.", fifoPath, datasetName);

		// The first, fourth and seventh arguments are fixed at false, and the rest come from the
		// options in the order given.
		flags = new recvflags_t(false, isPrefix, isTail, false, isForce, isCanMountOff, false, isNoMount, isSyncRep);		
		logger.debug("Created recvflags with {}", flags.flags);

		caller = new Caller();
		logger.debug("Created caller thread for ZFSReceive dataset:{} fifo:{}.", datasetName, fifoPath);

		// The worker must be running before the FileOutputStream below opens, since that open
		// waits for a reader on the FIFO.
		runner = new Thread(caller);
		runner.start();
		logger.debug("Caller thread started for ZFSReceive dataset:{} fifo:{}.", datasetName, fifoPath);

		// Blocks until the receiving side opens the FIFO for reading.
		os = new FileOutputStream(fifoPath);
		logger.debug("OutputStrem opened on {}.", fifoPath);

		return os;
	}

	public boolean done() {
		if (null == caller) {
			throw new IllegalStateException("ZFS receive is not initiated.");
		}

		return caller.done;
	}

	/**
	 * Returns the native call's result, or -1 when the call threw or could not be linked.
	 */
	public int getReturnCode() {
		if (null == caller) {
			throw new IllegalStateException("ZFS receive is not initiated.");
		}

		if (!caller.done) {
			logger.debug("getReturnCode on unfinished ZFSReceive dataset:{} fifo:{}.", datasetName, fifoPath);
			throw new IllegalStateException("ZFS receive is not finished yet.");
		}

		return caller.ret;
	}

	/**
	 * Reads errno from the handle shared with the worker, so it must run before dispose; after
	 * dispose the cleared caller makes it throw IllegalStateException.
	 */
	public int getErrorCode() {
		if (null == caller) {
			throw new IllegalStateException("ZFS receive is not initiated.");
		}

		if (!caller.done) {
			logger.debug("getErrorCode on unfinished ZFSReceive dataset:{} fifo:{}.", datasetName, fifoPath);
			throw new IllegalStateException("ZFS receive is not finished yet.");
		}

		return libzfs.LIBZFS.libzfs_errno(libZfs.getHandle());
	}

	public String getErrorDescription() {
		if (null == caller) {
			throw new IllegalStateException("ZFS receive is not initiated.");
		}

		if (!caller.done) {
			throw new IllegalStateException("ZFS receive is not finished yet.");
		}

		return libzfs.LIBZFS.libzfs_error_description(libZfs.getHandle());			
	}

	/**
	 * An exception during join is only logged, so done may still be false when this returns.
	 */
	public void waitFor() {
		if (null == caller || null == runner || !runner.isAlive()) {
			return;
		}

		try {
			runner.join();
		}
		catch (Exception e) {
			logger.error("Waiting for zfs receive runner to complete dataset:'" + datasetName + "' fifo:'" + fifoPath + "'.", e);
		}
	}

	/**
	 * Returns early once libZfs is null, so a second call, or finalize after an explicit dispose,
	 * does nothing. Closing the stream ends the data the worker reads.
	 */
	public synchronized void dispose() {
		if (null == libZfs) {
			return;
		}

		if (os != null) {
			try {
				os.close();
			}
			catch (Exception e) {
				logger.warn("Close output stream on ZFSReceive dataset:'" + datasetName + "' fifo:'" + fifoPath + "'.", e);
			}

			os = null;
		}

		if (fifoPath != null) {
			try {
				File f = new File(fifoPath);
				if (f.exists()) {
					f.delete();
				}
			}
			catch (Exception e) {
				logger.warn("Delete temp zfs receive file on ZFSReceive dataset:'" + datasetName + "' fifo:'" + fifoPath + "'.", e);
			}

			fifoPath = null;
		}

		caller = null;
		runner = null;

		libZfs.dispose();
		libZfs = null;
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();

		dispose();
	}

	/**
	 * ret is written before done, and both are volatile, so a thread that sees done as true also
	 * sees the final ret.
	 */
	protected class Caller implements Runnable {

		public volatile int		ret;
		public volatile boolean	done = false;

		@Override
		public void run() {
			logger.debug("Calling zfs_receive_from_fpath('{}').", datasetName);

			try {
				ret = libzfs.LIBZFS.zfs_receive_from_fpath(libZfs.getHandle(), datasetName, flags, fifoPath, null);
				logger.debug("zfs_receive_from_fpath('{}') returned {}.", datasetName, ret);
			}
			catch (UnsatisfiedLinkError ule) {
				ret = -1;
				logger.error("zfs_receive_from_fpath('{}') call failed.", datasetName, ule);
			}
			catch (Exception e) {
				ret = -1;
				logger.error("zfs_receive_from_fpath('{}') call failed.", datasetName, e);
			}

			done = true;
		}
	}	
}
