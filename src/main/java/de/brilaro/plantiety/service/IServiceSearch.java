package de.brilaro.plantiety.service;

import de.fenlerel.webservice.model.ArticleSearchCondidtion;
import de.fenlerel.webservice.model.ResultPlant;

/**
 * Backend for plant lists: a group's plants and searches, one page at a time.
 */
public interface IServiceSearch {

	ResultPlant getListPlants(short idGroup, int pageSize, int pageIndex) throws Exception;

	/**
	 * @param text the search text; null lists all plants (within the condition)
	 */
	ResultPlant searchPlants(String text, int pageSize, int pageIndex, ArticleSearchCondidtion condition) throws Exception;
}
