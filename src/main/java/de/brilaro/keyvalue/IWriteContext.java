package de.brilaro.keyvalue;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * Access to the value being written; a backend supports some of the forms.
 */
public interface IWriteContext {
	boolean supportsWrite();

	boolean supportsOutputStream();

	boolean supportsFile();

	/**
	 * announces the size of the value
	 */
	void prepare(long bytes) throws IOException;

	void write(long dstOffset, ByteBuffer src, int srcOffset, int len) throws IOException, UnsupportedDataAccessException;

	OutputStream getAsOutputStream() throws IOException, UnsupportedDataAccessException;

	File getAsFile() throws IOException, UnsupportedDataAccessException;
}
