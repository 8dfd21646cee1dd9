package com.selsario.common.io;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Opens an output stream when it is first needed (e.g. the socket of a replication send).
 */
public interface OutputStreamCreator {

	OutputStream createOutputStream() throws IOException;
}
