/*
 * The count grows only after the wrapped stream accepts a write, so getWrittenBytes reports bytes
 * actually handed on.
 */
package com.selsario.common.io;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Passes everything to the wrapped stream and counts the bytes written.
 */
public class CountOutputStream extends FilterOutputStream {

	private volatile long writtenBytes;

	public CountOutputStream(OutputStream out) {
		super(out);
	}

	@Override
	public void write(int b) throws IOException {
		out.write(b);
		writtenBytes++;
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		// Overriding this skips FilterOutputStream's byte-by-byte default, which would route
		// through write(int).
		out.write(b, off, len);
		writtenBytes += len;
	}

	public long getWrittenBytes() {
		return writtenBytes;
	}
}
