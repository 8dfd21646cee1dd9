package com.selsario.skywalk.common.util;

import java.util.Iterator;

/**
 * Helper class to stringify a byte array for logging.
 * 
 * Usage does not serialize because internal state is mutated between next() calls.
 */
public class LoggableByteArray implements Iterator<String> {
	private final int BYTES_PER_LINE = 20; 
	private final byte[] data;
	private final int offset;
	private final int len;
	private int currentOffset;
	private long currentPos;
	
	// the initial position value
	private final long startingPos;    
	
	/**
	 * Constructs a convenience wrapper for printing a payload to a logfile.
	 * 
	 * @param buf the byte array holding the payload
	 * @param offset the 0-based starting index for the payload.
	 * @param len the length of the payload
	 * @param pos the starting value of the position OF THIS slice of data (the ABSOLUTE value of THIS 0-based data must be provided when constructing)
	 */
	public LoggableByteArray(final byte[] buf, final int offset, final int len, final long pos) {
		// sanity check 
		assert buf.length >= offset + len;
		data = buf;
		// updated for each line
		currentOffset = offset;
		
		this.offset = offset;
		this.len = len;
		
		// updated for each line.
		currentPos = pos;
		startingPos = pos;
	}

	public LoggableByteArray(final byte[] buf, final int offset, final int len) {
		// Uses the offset itself as the starting position.
		this(buf, offset, len, offset);
	}

	
	@Override
	public boolean hasNext() {
		// The bytes consumed so far are currentOffset - offset; iteration ends once that reaches
		// len.
		return currentOffset - offset < len;
	}


	/**
	 * Call only while hasNext() is true; past the end it yields a stamp with no bytes.
	 */
	@Override
	public String next() {
		// align the offset so that each line starts at a boundary
		int bytes = BYTES_PER_LINE - (int) (currentPos % BYTES_PER_LINE);
		
		bytes = (bytes == 0) ? BYTES_PER_LINE : bytes;
		final int bytesLeft = len - (currentOffset - offset);
		// The first line is cut short to reach a multiple of 20. Starting at pos 45 gives 15
		// bytes, and later lines start at 60, 80 and so on. The last line holds whatever remains.
		bytes = Math.min(bytes, bytesLeft);
		
		final StringBuffer sb = new StringBuffer();
		// generate the position stamp
		sb.append(String.format("%14d ", currentPos));
		
		// Each line is a 14-wide decimal position and a space, then two lowercase hex digits per
		// byte with no separators.
		for (int b=0; b<bytes; b++) {
			sb.append(String.format("%02x", data[currentOffset++]));
		}
		currentPos += bytes;
	    return sb.toString();
	}

	@Override
	public void remove() {
		// The iterator is read-only.
		throw new UnsupportedOperationException("");
		

	}

}
