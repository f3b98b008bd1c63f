package de.brilaro.keyvalue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;

/**
 * Access to a stored value; a backend supports some of the forms.
 */
public interface IReadContext {
	boolean supportsRead();

	boolean supportsInputStream();

	boolean supportsFile();

	void read(long srcOffset, ByteBuffer dst, int dstOffset, int len) throws IOException, UnsupportedDataAccessException, BufferOverflowException;

	long getSize() throws IOException;

	InputStream getAsInputStream() throws IOException, UnsupportedDataAccessException;

	File getAsFile() throws IOException, UnsupportedDataAccessException;
}
