/*
 * Stand-in for NoSecondaryStorageException of the "Environment2" SD-card library
 * (de.jockels.open, not served): no secondary storage device was found.
 */
package de.jockels.open;

import java.io.IOException;

public class NoSecondaryStorageException extends IOException
{
	public NoSecondaryStorageException()
	{
		super("no secondary storage found");
	}
}
