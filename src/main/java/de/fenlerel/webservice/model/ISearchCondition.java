package de.fenlerel.webservice.model;

/**
 * Implemented by search filters that render themselves as a condition string.
 */
public interface ISearchCondition {

	/**
	 * Erstellt die Bedingungen für das SearchCondition-Array
	 * 
	 * @return SearchCondition für einen Webserviceaufruf
	 */
	public abstract String toConditionString();

}
