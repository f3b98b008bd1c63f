/*
 * Holds one page of search results: the plants, a total, an index, and optionally the group id,
 * the search text and a corrected search that is set afterwards. The constructors copy the given
 * list into a new Vector.
 */
package de.fenlerel.webservice.model;

import java.io.Serializable;
import java.util.List;
import java.util.Vector;

public class ResultPlant implements Serializable {

	private Short idGrp;
	private String textSearch;
	private String correctedSearch;
	private Vector<PlantSearchItem> plants;
	private Integer total;
	private int index;

	public ResultPlant() {
	}

	public ResultPlant(List<PlantSearchItem> plants, Integer total, int index) {
		// Unlike the five-argument constructor, this one throws NullPointerException from the
		// Vector copy when the list is null.
		this.plants = new Vector<>(plants);
		this.total = total;
		this.index = index;
	}

	public ResultPlant(Short idGrp, String textSearch, List<PlantSearchItem> plants, Integer total, int index) {
		this.idGrp = idGrp;
		this.textSearch = textSearch;
		this.plants = plants == null ? null : new Vector<>(plants);
		this.total = total;
		this.index = index;
	}

	public Vector<PlantSearchItem> getPlants() {
		return plants;
	}
	
	public Integer getTotal() {
		return total;
	}

	public int getIndex() {
		return index;
	}

	public String getTextSearch() {
		return textSearch;
	}

	public Short getIdGrp() {
		return idGrp;
	}
	
	/**
	 * This is the only place correctedSearch is set; every constructor leaves it null.
	 */
	public void setCorrectedSearch(String correctedSearch) {
		this.correctedSearch = correctedSearch;
	}

	public String getCorrectedSearch() {
		return correctedSearch;
	}
}
