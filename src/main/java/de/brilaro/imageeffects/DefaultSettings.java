/*
 * Builds FilterSettings objects that are not backed by any stored configuration. One kind carries
 * only a filter id and has no properties; the other is filled from a filter's property templates.
 * Both are anonymous implementations, and their property-name lists are built fresh on every call.
 */
package de.brilaro.imageeffects;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class DefaultSettings {
	private DefaultSettings(){
		
	}
	
	/**
	 * The settings hold no properties, so get throws IllegalArgumentException for every name.
	 * getFilterProperties returns a new empty list on each call.
	 */
	public static FilterSettings emptySettings(final String id){
		return new FilterSettings(){

			@Override
			public String getFilterId() {
				return id;
			}

			@Override
			public List<String> getFilterProperties() {
				return new ArrayList<String>(0);
			}

			@Override
			public FilterProperty get(String name) {
				throw new IllegalArgumentException("emptysettings");
			}
			
			
		};
	}

	/**
	 * Settings of the given filter holding the default values of its template, each settable; get()
	 * throws IllegalArgumentException for a name the template lacks.
	 */
	public static FilterSettings fromTemplate(final ImageFilter filter){
		// The TreeMap keeps property names sorted, so getFilterProperties lists them
		// alphabetically. A null template gives settings with no properties.
		final Map<String, SettableFilterProperty> values = new TreeMap<String, SettableFilterProperty>();
		final Map<String, FilterPropertyTemplate> template = filter.getTemplate();
		if(template != null){
			for(FilterPropertyTemplate t : template.values()){
				values.put(t.getName(), new ImplFilterProperty(t.getDefaultValue()));
			}
		}
		return new FilterSettings(){

			@Override
			public String getFilterId() {
				return filter.getId();
			}

			@Override
			public List<String> getFilterProperties() {
				// A new list is built on each call, so callers cannot change the map's key set
				// through it.
				return new ArrayList<String>(values.keySet());
			}

			@Override
			public FilterProperty get(String name) {
				final FilterProperty p = values.get(name);
				if(p == null){
					throw new IllegalArgumentException("no property " + name);
				}
				return p;
			}
		};
	}
}
