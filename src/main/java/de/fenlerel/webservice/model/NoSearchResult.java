/*
 * Checked exception with no message or cause; only its type conveys the outcome.
 */
package de.fenlerel.webservice.model;

public class NoSearchResult extends Exception{

	private static final long serialVersionUID = -3762212967905483396L;

	public NoSearchResult() {
		super();
	}
}
