package de.brilaro.core.beans.property;

import java.util.List;

/**
 * A more advanced way to implement a bean and provide more than getters and setters.
 */
public interface PropertyBean {

	/**
	 * Return the common properties as property instances.
	 * 
	 * @return List of properties for this java bean
	 */
	List<Property<?>> getProperties();

}
