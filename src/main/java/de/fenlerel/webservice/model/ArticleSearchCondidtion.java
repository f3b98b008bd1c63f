/*
 * Builds the filter string for an article search from optional criteria. Every field starts null,
 * and a caller sets only the criteria it wants. toConditionString then writes a fixed head
 * segment, followed by one pipe-separated segment for each non-null field. The segments follow the
 * order of the checks in getFilterString, not the order of the setter calls. Most criteria are
 * sent under an ArticleInfo type prefix with their value, and booleans are sent as 1 or 0. A few
 * criteria are bare markers whose presence alone counts.
 */
package de.fenlerel.webservice.model;

import java.io.Serializable;

public class ArticleSearchCondidtion implements ISearchCondition, Serializable {

	/**
	 * Fixed stream identifier; changing it makes previously serialized conditions fail to
	 * deserialize with InvalidClassException.
	 */
	private static final long serialVersionUID = -889147615448122172L;
	
	/**
	 * For every field below, null means "no criterion". getFilterString tests each field only
	 * against null, never against a default value.
	 */
	private String genus = null;
	/**
	 * Presence marker: any non-null value, true or false, adds the OnlyWithoutPhoto segment, so
	 * only null leaves it out.
	 */
	private Boolean onlyWithoutPhoto = null;
	private Boolean onlyIncomplete = null;
	/**
	 * Short criteria are written in decimal with no range check, e.g. 3 becomes Value=3.
	 */
	private Short location = null;
	/**
	 * Each From/To pair gives two independent segments. Either bound may be set alone, and nothing
	 * compares the two.
	 */
	private Short bloomingTimeFrom = null;
	private Short bloomingTimeTo = null;
	private Short growth = null;
	private Short annualGrowthFrom = null;
	private Short annualGrowthTo = null;
	private Short heightFrom = null;
	private Short heightTo = null;
	private Short widthFrom = null;
	private Short widthTo = null;
	private Short pruning = null;
	private Boolean climbingPlant = null;
	private Short water = null;
	private Short harvestTimeFrom = null;
	private Short harvestTimeTo = null;
	private Short maturationTimeFrom = null;
	private Short maturationTimeTo = null;
	private Short hardiness = null;
	private Boolean fragrant = null;
	private Boolean elegant = null;
	private Boolean homeGrown = null;
	private Boolean groundHumidityDry = null;
	private Boolean groundHumidityVeryDry = null;
	private Boolean groundHumidityFresh = null;
	private Boolean groundHumidityWet = null;
	private Boolean groundHumidityVeryWet = null;
	private Boolean alwaysGreenType = null;
	private Boolean specialFoliage = null;
	private Boolean specialAutumnColor = null;
	/**
	 * Long identifiers are written in decimal like the Short criteria.
	 */
	private Long cultivarGroup = null;
	private Short leaveColor = null;
	private Short leaveAutumnColor = null;
	private Long homeCountry = null;
	
	/**
	 * Written as its own segment type, without the ArticleInfo prefix.
	 */
	private Short plantGroupType = null;
	/**
	 * Presence marker like onlyWithoutPhoto: false still adds the segment.
	 */
	private Boolean onlyWithPhoto = null;
	
	private Long plantId = null;
	/**
	 * Written in Double's text form, so a value of 2 appears as Value=2.0.
	 */
	private Double plantColorCode = null;
	
	/**
	 * Presence marker: any non-null value adds the bare segment.
	 */
	private Boolean onlyWithMembersArticlesListItemsComments = null;
	
	private Short databaseType = null;
	
	private Boolean specialOrnamentalValue = null;
	
	/**
	 * When set, the array must have at least three entries. Only indices 0 to 2 are read, and a
	 * shorter array throws ArrayIndexOutOfBoundsException while the string is built.
	 */
	private float[] bloomingColor = null;
	
	/**
	 * Has a setter but no getter, and is written under its own ArticleID segment type.
	 */
	private Long articleId = null;
	
	

	@Override
	public String toConditionString() {
		// The head always comes first, so with no criteria set the result is just the head.
		// Example: genus Rosa plus location 3 gives
		// Type=SearchInArticleInfo&Value=1|Type=Genus&Value=Rosa|Type=ArticleInfoLocation&Value=3.
		String returnValue = "Type=SearchInArticleInfo&Value=1";
		returnValue += getFilterString();
		return returnValue;

	}
	
	/**
	 * Returns an empty string when every field is null. Each segment starts with its own pipe, so
	 * the result can be appended straight after the head. Being protected, it can be called or
	 * overridden by subclasses.
	 */
	protected String getFilterString() {
		String returnValue = "";
		
		// The prefix is joined directly to the criterion name with no separator. For example,
		// location 3 yields |Type=ArticleInfoLocation&Value=3.
		String typeDeclartion = "|Type=ArticleInfo";
		
		// Genus and ArticleID use their own segment types rather than the ArticleInfo prefix. The
		// genus text is appended as given.
		if(genus != null) {
			returnValue += "|Type=Genus&Value="+genus;
		}
		
		if(articleId != null) {
			returnValue += "|Type=ArticleID&Value=" + articleId;
		}

		// Only the marker is written, not the Boolean's value.
		if(onlyWithoutPhoto != null) {
			returnValue += "|Type=OnlyWithoutPhoto";
		}
		
		if(onlyIncomplete != null) {
			returnValue += "|Type=OnlyIncomplete";
		}
		
		if(location != null) {
			returnValue += typeDeclartion+"Location&Value=" + location;
		}

		// Range bounds are emitted one after another, so setting both gives a From segment
		// followed by a To segment.
		if(bloomingTimeFrom != null) {
			returnValue += typeDeclartion+"BloomingTimeFrom&Value=" + bloomingTimeFrom;
		}
		
		if(bloomingTimeTo != null) {
			returnValue += typeDeclartion+""+"BloomingTimeTo&Value=" + bloomingTimeTo;
		}

		if(growth != null) {
			returnValue += typeDeclartion+"Growth&Value=" + growth;
		}
		
		if(annualGrowthFrom != null) {
			returnValue += typeDeclartion+"AnnualGrowthFrom&Value=" + annualGrowthFrom;
		}
		
		if(annualGrowthTo != null) {
			returnValue += typeDeclartion+"AnnualGrowthTo&Value=" + annualGrowthTo;
		}
		
		if(heightFrom != null) {
			returnValue += typeDeclartion+"HeightFrom&Value=" + heightFrom;
		}
		
		if(heightTo != null) {
			returnValue += typeDeclartion+"HeightTo&Value=" + heightTo;
		}
		
		if(widthFrom != null) {
			returnValue += typeDeclartion+"Width&Value=" + widthFrom;
		}
		
		if(widthTo != null) {
			returnValue += typeDeclartion+"WidthTo&Value=" + widthTo;
		}
		
		if(pruning != null) {
			returnValue += typeDeclartion+"PruningTo&Value=" + pruning;
		}
		
		if(climbingPlant != null) {
			// The null check above keeps the auto-unboxing into booleanToString from throwing
			// NullPointerException. A false value is sent as Value=0, unlike the marker flags.
			returnValue += typeDeclartion+"ClimbingPlant&Value=" + booleanToString(climbingPlant);
		}
		
		if(water != null) {
			returnValue += typeDeclartion+"Water&Value=" + water;
		}
		
		if(harvestTimeFrom != null) {
			returnValue += typeDeclartion+"HarvestTimeFrom&Value=" + harvestTimeFrom;
		}
		
		if(harvestTimeTo != null) {
			returnValue += typeDeclartion+"HarvestTimeTo&Value=" + harvestTimeTo;
		}
		
		if(maturationTimeFrom != null) {
			returnValue += typeDeclartion+"MaturationTimeFrom&Value=" + maturationTimeFrom;
		}
		
		if(maturationTimeTo != null) {
			returnValue += typeDeclartion+"MaturationTimeTo&Value=" + maturationTimeTo;
		}
		
		if(hardiness != null) {
			returnValue += typeDeclartion+"Hardiness&Value="+hardiness;
		}
		
		if(fragrant != null) {
			returnValue += typeDeclartion+"Fragrant&Value=" + booleanToString(fragrant);
		}
		
		if(elegant != null) {
			returnValue += typeDeclartion+"Elegant&Value=" + booleanToString(elegant);
		}
		
		if(homeGrown != null) {
			returnValue += typeDeclartion+"HomeGrown&Value=" + booleanToString(homeGrown);
		}
		
		if(groundHumidityDry != null) {
			returnValue += typeDeclartion+"GroundHumidityDry&Value=" + booleanToString(groundHumidityDry);
		}
		
		if(groundHumidityVeryDry != null) {
			returnValue += typeDeclartion+"GroundHumidityVeryDry&Value=" + booleanToString(groundHumidityVeryDry);
		}
		
		if(groundHumidityFresh != null) {
			returnValue += typeDeclartion+"GroundHumidityFresh&Value=" + booleanToString(groundHumidityFresh);
		}
		
		if(groundHumidityWet != null) {
			returnValue += typeDeclartion+"GroundHumidityWet&Value=" + booleanToString(groundHumidityWet);
		}
		
		if(groundHumidityVeryWet != null) {
			returnValue += typeDeclartion+"GroundHumidityVeryWet&Value=" + booleanToString(groundHumidityVeryWet);
		}
		
		if(alwaysGreenType != null) {
			returnValue += typeDeclartion+"AlwaysGreenType&Value=" + booleanToString(alwaysGreenType);
		}
		
		if(specialFoliage != null) {
			returnValue += typeDeclartion+"SpecialFoliage&Value=" + booleanToString(specialFoliage);
		}
		
		if(specialAutumnColor != null) {
			returnValue += typeDeclartion+"SpecialAutumnColor&Value=" + booleanToString(specialAutumnColor);
		}
		
		// Long criteria such as cultivar group and home country carry the prefix, just like the
		// Short ones.
		if(cultivarGroup != null) {
			returnValue += typeDeclartion+"CultivarGroup&Value=" + cultivarGroup;
		}
		
		if(leaveColor != null) {
			returnValue += typeDeclartion+"LeaveColor&Value=" + leaveColor;
		}
		
		if(leaveAutumnColor != null) {
			returnValue += typeDeclartion+"LeaveAutumnColor&Value=" + leaveAutumnColor;
		}
		
		if(homeCountry != null) {
			returnValue += typeDeclartion+"HomeCountry&Value=" + homeCountry;
		}
		
		// Like genus, this segment has its own type and no ArticleInfo prefix.
		if(plantGroupType != null) {
			returnValue += "|Type=PlantGroupType&Value=" + plantGroupType;
		}
		
		// Marker segment, emitted for any non-null value.
		if(onlyWithPhoto != null) {
			returnValue += "|Type=OnlyWithPhoto";
		}
		
		if(plantId != null) {
			returnValue += typeDeclartion+"PlantID&Value=" + plantId;
		}
		
		// Uses the same PlantColorCode segment type as bloomingColor. If both are set, this
		// single-value segment appears first and the three-value one follows.
		if(plantColorCode != null) {
			returnValue += typeDeclartion+"PlantColorCode&Value=" + plantColorCode;
		}
		
		// Marker segment with no value part.
		if(onlyWithMembersArticlesListItemsComments != null) {
			returnValue += "|Type=OnlyWithMembersArticlesListItemsComments";
		}
		
		if(databaseType != null) {
			returnValue += typeDeclartion+"DatabaseType&Value=" + databaseType;
		}

		if(specialOrnamentalValue != null) {
			returnValue += typeDeclartion+"SpecialOrnamentalValue&Value="+booleanToString(specialOrnamentalValue);
		}
		
		if(bloomingColor != null) {
				// Example: {0.5f, 0.2f, 1.0f} yields
				// |Type=PlantColorCode&Value=0.5&Value2=0.2&Value3=1.0, each float written in its
				// Java text form.
				String colorString = "|Type=PlantColorCode&Value="+bloomingColor[0] + "&Value2=" + bloomingColor[1] +
						"&Value3=" + bloomingColor[2];
				returnValue+=colorString;
		}
		
		return returnValue;
	}
	




	/**
	 * Passing null drops the ArticleID segment from the next filter string.
	 */
	public void setArticleId(Long articleId) {
		this.articleId = articleId;
	}





	/**
	 * Takes a primitive, so callers must pass a non-null Boolean. True maps to "1" and false to
	 * "0".
	 */
	private String booleanToString(boolean b) {
		return b ? "1" : "0";
	}





	/**
	 * Getters return the stored object unchanged, which is null when the criterion is unset.
	 */
	public String getGenus() {
		return genus;
	}

	public void setGenus(String genus) {
		this.genus = genus;
	}

	/**
	 * Returns the Boolean wrapper. Assigning an unset criterion's result to a primitive boolean
	 * throws NullPointerException.
	 */
	public Boolean isOnlyWithoutPhoto() {
		return onlyWithoutPhoto;
	}

	/**
	 * Passing false still turns the marker on, because only null removes it.
	 */
	public void setOnlyWithoutPhoto(Boolean onlyWithoutPhoto) {
		this.onlyWithoutPhoto = onlyWithoutPhoto;
	}

	public Boolean isOnlyIncomplete() {
		return onlyIncomplete;
	}

	public void setOnlyIncomplete(Boolean onlyIncomplete) {
		this.onlyIncomplete = onlyIncomplete;
	}

	public Short getLocation() {
		return location;
	}

	public void setLocation(Short location) {
		this.location = location;
	}

	public Short getBloomingTimeFrom() {
		return bloomingTimeFrom;
	}

	public void setBloomingTimeFrom(Short bloomingTimeFrom) {
		this.bloomingTimeFrom = bloomingTimeFrom;
	}

	public Short getBloomingTimeTo() {
		return bloomingTimeTo;
	}

	public void setBloomingTimeTo(Short bloomingTimeTo) {
		this.bloomingTimeTo = bloomingTimeTo;
	}

	public Short getGrowth() {
		return growth;
	}

	public void setGrowth(Short growth) {
		this.growth = growth;
	}

	public Short getAnnualGrowthFrom() {
		return annualGrowthFrom;
	}

	public void setAnnualGrowthFrom(Short annualGrowthFrom) {
		this.annualGrowthFrom = annualGrowthFrom;
	}

	public Short getAnnualGrowthTo() {
		return annualGrowthTo;
	}

	public void setAnnualGrowthTo(Short annualGrowthTo) {
		this.annualGrowthTo = annualGrowthTo;
	}

	public Short getHeightFrom() {
		return heightFrom;
	}

	public void setHeightFrom(Short heightFrom) {
		this.heightFrom = heightFrom;
	}

	public Short getHeightTo() {
		return heightTo;
	}

	public void setHeightTo(Short heightTo) {
		this.heightTo = heightTo;
	}

	public Short getWidthFrom() {
		return widthFrom;
	}

	public void setWidthFrom(Short widthFrom) {
		this.widthFrom = widthFrom;
	}

	public Short getWidthTo() {
		return widthTo;
	}

	public void setWidthTo(Short widthTo) {
		this.widthTo = widthTo;
	}

	public Short getPruning() {
		return pruning;
	}

	public void setPruning(Short pruning) {
		this.pruning = pruning;
	}

	/**
	 * Unlike the marker flags, this criterion sends its actual value, so true and false give
	 * different filters.
	 */
	public Boolean isClimbingPlant() {
		return climbingPlant;
	}

	/**
	 * Passing null removes the ClimbingPlant segment, and false sends Value=0.
	 */
	public void setClimbingPlant(Boolean climbingPlant) {
		this.climbingPlant = climbingPlant;
	}

	public Short getWater() {
		return water;
	}

	public void setWater(Short water) {
		this.water = water;
	}

	public Short getHarvestTimeFrom() {
		return harvestTimeFrom;
	}

	public void setHarvestTimeFrom(Short harvestTimeFrom) {
		this.harvestTimeFrom = harvestTimeFrom;
	}

	public Short getHarvestTimeTo() {
		return harvestTimeTo;
	}

	public void setHarvestTimeTo(Short harvestTimeTo) {
		this.harvestTimeTo = harvestTimeTo;
	}

	public Short getMaturationTimeFrom() {
		return maturationTimeFrom;
	}

	public void setMaturationTimeFrom(Short maturationTimeFrom) {
		this.maturationTimeFrom = maturationTimeFrom;
	}

	public Short getMaturationTimeTo() {
		return maturationTimeTo;
	}

	public void setMaturationTimeTo(Short maturationTimeTo) {
		this.maturationTimeTo = maturationTimeTo;
	}

	public Short getHardiness() {
		return hardiness;
	}

	public void setHardiness(Short hardiness) {
		this.hardiness = hardiness;
	}

	public Boolean isFragrant() {
		return fragrant;
	}

	public void setFragrant(Boolean fragrant) {
		this.fragrant = fragrant;
	}

	public Boolean isElegant() {
		return elegant;
	}

	public void setElegant(Boolean elegant) {
		this.elegant = elegant;
	}

	public Boolean isHomeGrown() {
		return homeGrown;
	}

	public void setHomeGrown(Boolean homeGrown) {
		this.homeGrown = homeGrown;
	}

	public Boolean isGroundHumidityDry() {
		return groundHumidityDry;
	}

	public void setGroundHumidityDry(Boolean groundHumidityDry) {
		this.groundHumidityDry = groundHumidityDry;
	}

	public Boolean isGroundHumidityVeryDry() {
		return groundHumidityVeryDry;
	}

	public void setGroundHumidityVeryDry(Boolean groundHumidityVeryDry) {
		this.groundHumidityVeryDry = groundHumidityVeryDry;
	}

	public Boolean isGroundHumidityFresh() {
		return groundHumidityFresh;
	}

	public void setGroundHumidityFresh(Boolean groundHumidityFresh) {
		this.groundHumidityFresh = groundHumidityFresh;
	}

	public Boolean isGroundHumidityWet() {
		return groundHumidityWet;
	}

	public void setGroundHumidityWet(Boolean groundHumidityWet) {
		this.groundHumidityWet = groundHumidityWet;
	}

	public Boolean isGroundHumidityVeryWet() {
		return groundHumidityVeryWet;
	}

	public void setGroundHumidityVeryWet(Boolean groundHumidityVeryWet) {
		this.groundHumidityVeryWet = groundHumidityVeryWet;
	}

	public Boolean isAlwaysGreenType() {
		return alwaysGreenType;
	}

	public void setAlwaysGreenType(Boolean alwaysGreenType) {
		this.alwaysGreenType = alwaysGreenType;
	}

	public Boolean isSpecialFoliage() {
		return specialFoliage;
	}

	public void setSpecialFoliage(Boolean specialFoliage) {
		this.specialFoliage = specialFoliage;
	}

	public Boolean isSpecialAutumnColor() {
		return specialAutumnColor;
	}

	public void setSpecialAutumnColor(Boolean specialAutumnColor) {
		this.specialAutumnColor = specialAutumnColor;
	}

	public Long getCultivarGroup() {
		return cultivarGroup;
	}

	public void setCultivarGroup(Long cultivarGroup) {
		this.cultivarGroup = cultivarGroup;
	}

	public Short getLeaveColor() {
		return leaveColor;
	}

	public void setLeaveColor(Short leaveColor) {
		this.leaveColor = leaveColor;
	}

	public Short getLeaveAutumnColor() {
		return leaveAutumnColor;
	}

	public void setLeaveAutumnColor(Short leaveAutumnColor) {
		this.leaveAutumnColor = leaveAutumnColor;
	}

	public Long getHomeCountry() {
		return homeCountry;
	}

	public void setHomeCountry(Long homeCountry) {
		this.homeCountry = homeCountry;
	}

	public Short getPlantGroupType() {
		return plantGroupType;
	}

	public void setPlantGroupType(Short plantGroupType) {
		this.plantGroupType = plantGroupType;
	}

	public Boolean isOnlyWithPhoto() {
		return onlyWithPhoto;
	}

	/**
	 * Marker semantics: false still adds OnlyWithPhoto, and only null removes it.
	 */
	public void setOnlyWithPhoto(Boolean onlyWithPhoto) {
		this.onlyWithPhoto = onlyWithPhoto;
	}

	public Long getPlantId() {
		return plantId;
	}

	public void setPlantId(Long plantId) {
		this.plantId = plantId;
	}

	public Double getPlantColorCode() {
		return plantColorCode;
	}

	/**
	 * Takes a primitive double that is boxed into the field, so after this call the criterion is
	 * always non-null.
	 */
	public void setPlantColorCode(double plantColorCode) {
		this.plantColorCode = plantColorCode;
	}

	public Boolean isOnlyWithMembersArticlesListItemsComments() {
		return onlyWithMembersArticlesListItemsComments;
	}

	/**
	 * Marker semantics: any non-null argument adds the bare segment.
	 */
	public void setOnlyWithMembersArticlesListItemsComments(
			Boolean onlyWithMembersArticlesListItemsComments) {
		this.onlyWithMembersArticlesListItemsComments = onlyWithMembersArticlesListItemsComments;
	}

	public Short getDatabaseType() {
		return databaseType;
	}

	public void setDatabaseType(Short databaseType) {
		this.databaseType = databaseType;
	}

	public Boolean isSpecialOrnamentalValue() {
		return specialOrnamentalValue;
	}

	public void setSpecialOrnamentalValue(Boolean specialOrnamentalValue) {
		this.specialOrnamentalValue = specialOrnamentalValue;
	}

	/**
	 * Returns the stored array itself, so changing its entries changes the next filter string.
	 */
	public float[] getBloomingColor() {
		return bloomingColor;
	}

	/**
	 * Keeps the caller's array reference without copying it. A non-null array needs at least three
	 * entries, and null removes the color segment.
	 */
	public void setBloomingColor(float[] bloomingColor) {
		this.bloomingColor = bloomingColor;
	}

	
}
