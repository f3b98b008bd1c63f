package de.brilaro.imageeffects;

import java.util.List;

/**
 * A parameterization of an image filter
 * 
 */
public interface FilterSettings {
	/**
	 * Return the filter id this configures
	 * 
	 * @return
	 */
	String getFilterId();
	
	/**
	 * Return all property names
	 * @return
	 */
	List<String> getFilterProperties();
	
	/**
	 * Implementations may throw for an unknown name, as the empty settings do.
	 */
	FilterProperty get(String name);
}
