package de.brilaro.core.beans.property;

/**
 * Interface mit dem sich auf Veränderungen von beliebigen Objekten lauschen lässt.
 */
public interface ChangedListener<A, T>
{
	/**
	 * Receives one event per change; getAction distinguishes ACTION_ASSIGN from
	 * ACTION_CONTENTCHANGED.
	 */
	public void changed(ChangeEvent<A, T> event);
}
