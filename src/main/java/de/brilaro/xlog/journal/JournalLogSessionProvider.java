/*
 * Hands out the current session as a string for the journal.
 */
package de.brilaro.xlog.journal;

public interface JournalLogSessionProvider {
	String getSession();
}
