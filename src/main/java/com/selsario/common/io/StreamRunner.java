package com.selsario.common.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A thread copying an input stream to an output stream until the input ends; then both are
 * closed. isError tells whether the copy failed.
 */
public class StreamRunner extends Thread {

	protected final InputStream in;
	protected final OutputStream out;
	private volatile boolean error;

	public StreamRunner(InputStream in, OutputStream out) {
		this.in = in;
		this.out = out;
	}

	/**
	 * The stream to read from; subclasses may wrap the input.
	 */
	protected InputStream openInput() throws IOException {
		return in;
	}

	@Override
	public void run() {
		byte[] buffer = new byte[65536];
		try {
			InputStream is = openInput();
			int size;
			while ((size = is.read(buffer)) >= 0) {
				out.write(buffer, 0, size);
			}
			out.flush();
		} catch (IOException e) {
			error = true;
		} finally {
			close();
		}
	}

	public boolean isError() {
		return error;
	}

	/**
	 * Closes both streams, which also ends a running copy.
	 */
	public void close() {
		try {
			in.close();
		} catch (IOException ignore) {
		}
		try {
			out.close();
		} catch (IOException ignore) {
		}
	}
}
