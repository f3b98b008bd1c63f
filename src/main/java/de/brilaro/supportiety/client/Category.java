/*
 * The two categories a ticket can belong to.
 */
package de.brilaro.supportiety.client;

public enum Category {
	REPORTING, TRACKING
}
