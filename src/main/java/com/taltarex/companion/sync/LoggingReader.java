/*
 * Reader wrapper that passes every call through to the wrapped reader and logs, under the BUFFER
 * tag, each block of characters read.
 */
package com.taltarex.companion.sync;

import java.io.IOException;
import java.io.Reader;

import com.taltarex.util.RemoteLogger;

public class LoggingReader extends Reader {
	private final Reader reader;

	public LoggingReader(Reader r) {
		reader = r;
	}

	@Override
	public void close() throws IOException {
		reader.close();
	}

	@Override
	public int read(char[] buffer, int offset, int count) throws IOException {
		int result = reader.read(buffer, offset, count);
		// End of stream (-1) logs nothing. Reader's single-character read() also lands here, so it
		// is logged too. Characters passed over by skip are not logged.
		if (result > -1) {
			RemoteLogger.log("BUFFER", new String(buffer, offset, result));
		}
		return result;
	}

	@Override
	public void mark(int readAheadLimit) throws IOException {
		reader.mark(readAheadLimit);
	}

	@Override
	public boolean markSupported() {
		return reader.markSupported();
	}


	@Override
	public boolean ready() throws IOException {
		return reader.ready();
	}

	@Override
	public void reset() throws IOException {
		reader.reset();
	}

	@Override
	public long skip(long charCount) throws IOException {
		return reader.skip(charCount);
	}
}
