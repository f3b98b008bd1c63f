/*
 * Declares one method that yields a name meant for display.
 */
package de.brilaro.vfs;

public interface AbstractionDisplayName {

	String getDisplayName();
}
