package de.brilaro.imageeffects;

import java.util.ArrayList;
import java.util.List;

public class DefaultSettings {
	private DefaultSettings(){
		
	}
	
	/**
	 * Settings carrying only a filter id: no property names, and get() throws
	 * IllegalArgumentException for any name.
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
}
