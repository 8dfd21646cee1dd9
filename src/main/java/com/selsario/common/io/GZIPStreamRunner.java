package com.selsario.common.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;

/**
 * A StreamRunner that decompresses the GZIP input while copying it.
 */
public class GZIPStreamRunner extends StreamRunner {

	public GZIPStreamRunner(InputStream in, OutputStream out) {
		super(in, out);
	}

	/**
	 * Built in the thread, since reading the GZIP header blocks until the data comes.
	 */
	@Override
	protected InputStream openInput() throws IOException {
		return new GZIPInputStream(in, 65536);
	}
}
