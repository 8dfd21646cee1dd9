package com.selsario.common.io;

import com.selsario.skywalk.common.util.LoggableByteArray;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The resumable sending end of a stream. Bytes before the skip position (those the receiver
 * already has) are not sent; the stream of the creator is opened with the first byte to send.
 * The last cacheSize bytes are kept, so that after a broken connection restartFrom can send again
 * from the position the receiver reports. Write errors are not thrown but kept until
 * fetchIOExcpetion.
 */
public class SkipOutputStream extends OutputStream {

	private OutputStreamCreator creator;
	private OutputStream out;
	private long skip;
	private long position;
	private final StoreOutputStream cache;
	private IOException ioException;

	public SkipOutputStream(OutputStreamCreator creator, long skipCount, int cacheSize) {
		this.creator = creator;
		this.skip = skipCount;
		this.cache = new StoreOutputStream(0, cacheSize);
	}

	@Override
	public void write(int b) {
		write(new byte[] { (byte) b }, 0, 1);
	}

	@Override
	public synchronized void write(byte[] b, int off, int len) {
		cache.write(b, off, len);
		long first = position;
		position += len;
		if (position <= skip || ioException != null) {
			return;
		}
		int from = (int) Math.max(0, skip - first);
		try {
			open().write(b, off + from, len - from);
		} catch (IOException e) {
			ioException = e;
		}
	}

	/**
	 * Sends again from position from on, through a new stream of the creator. Throws
	 * OutOfRangeException when the kept bytes do not reach back to from (or from is beyond what
	 * was written).
	 */
	public synchronized void restartFrom(OutputStreamCreator creator, long from) {
		if (from < cache.getStartPosition() || from > position) {
			throw new OutOfRangeException("Cannot restart from position " + from + ", kept range is "
					+ cache.getStartPosition() + "-" + position + ".");
		}
		closeQuietly();
		this.creator = creator;
		this.skip = from;
		ioException = null;
		try {
			cache.writeTo(open(), from);
		} catch (IOException e) {
			ioException = e;
		}
	}

	/**
	 * Returns the write error kept since the last call, or null.
	 */
	public synchronized IOException fetchIOExcpetion() {
		IOException e = ioException;
		ioException = null;
		return e;
	}

	public synchronized LoggableByteArray genLoggableBufferArray() {
		return cache.genLoggableBufferArray();
	}

	@Override
	public synchronized void flush() {
		if (out != null && ioException == null) {
			try {
				out.flush();
			} catch (IOException e) {
				ioException = e;
			}
		}
	}

	/**
	 * Closes the stream of the creator (opening it if nothing was sent yet, so the receiver sees
	 * the end). A kept or new error is thrown.
	 */
	@Override
	public synchronized void close() throws IOException {
		IOException e = fetchIOExcpetion();
		if (e == null) {
			try {
				open().close();
			} catch (IOException ce) {
				e = ce;
			}
		} else {
			closeQuietly();
		}
		out = null;
		if (e != null) {
			throw e;
		}
	}

	private OutputStream open() throws IOException {
		if (out == null) {
			out = creator.createOutputStream();
		}
		return out;
	}

	private void closeQuietly() {
		if (out != null) {
			try {
				out.close();
			} catch (IOException ignore) {
			}
			out = null;
		}
	}
}
