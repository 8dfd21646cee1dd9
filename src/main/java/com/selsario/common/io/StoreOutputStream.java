package com.selsario.common.io;

import com.selsario.skywalk.common.util.LoggableByteArray;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Keeps the last cacheSize bytes written, with their positions in the stream (the first byte
 * written has position start), so they can be written again or logged.
 */
public class StoreOutputStream extends OutputStream {

	private final byte[] buffer;
	private final long start;
	/** Position after the last byte written. */
	private long end;

	public StoreOutputStream(long start, int cacheSize) {
		this.buffer = new byte[cacheSize];
		this.start = start;
		this.end = start;
	}

	@Override
	public void write(int b) {
		if (buffer.length > 0) {
			buffer[(int) (end % buffer.length)] = (byte) b;
		}
		end++;
	}

	@Override
	public void write(byte[] b, int off, int len) {
		if (buffer.length == 0) {
			end += len;
			return;
		}
		int skip = Math.max(0, len - buffer.length);
		end += skip;
		for (int i = off + skip; i < off + len; ) {
			int index = (int) (end % buffer.length);
			int count = Math.min(off + len - i, buffer.length - index);
			System.arraycopy(b, i, buffer, index, count);
			i += count;
			end += count;
		}
	}

	/**
	 * Position of the oldest byte still held.
	 */
	public long getStartPosition() {
		return Math.max(start, end - buffer.length);
	}

	/**
	 * Position after the last byte written.
	 */
	public long getEndPosition() {
		return end;
	}

	/**
	 * Writes the bytes held from position from on to os.
	 */
	public void writeTo(OutputStream os, long from) throws IOException {
		if (from < getStartPosition() || from > end) {
			throw new OutOfRangeException("Position " + from + " is outside of the stored range " + getStartPosition() + "-" + end + ".");
		}
		for (long pos = from; pos < end; ) {
			int index = (int) (pos % buffer.length);
			int count = (int) Math.min(end - pos, buffer.length - index);
			os.write(buffer, index, count);
			pos += count;
		}
	}

	public LoggableByteArray genLoggableBufferArray() {
		long from = getStartPosition();
		byte[] data = new byte[(int) (end - from)];
		for (long pos = from; pos < end; pos++) {
			data[(int) (pos - from)] = buffer[(int) (pos % buffer.length)];
		}
		return new LoggableByteArray(data, 0, data.length, from);
	}
}
