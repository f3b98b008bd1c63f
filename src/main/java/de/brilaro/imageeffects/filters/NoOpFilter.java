/*
 * A placeholder filter that accepts all formats and declares no settings. When run, it only logs a
 * warning naming its id and leaves the image untouched. The id comes from the constructor and
 * defaults to "none". The class registers itself with ImageFilterFactory when it is initialized.
 */
package de.brilaro.imageeffects.filters;

import de.brilaro.imageeffects.Context;
import de.brilaro.imageeffects.FilterPropertyTemplate;
import de.brilaro.imageeffects.FilterSettings;
import de.brilaro.imageeffects.Image;
import de.brilaro.imageeffects.ImageFilter;
import de.brilaro.imageeffects.ImageFilterFactory;
import de.brilaro.imageeffects.SupportedFormats;

import java.util.Map;

import org.slf4j.LoggerFactory;

/**
 * this filter does nothing except logging a warning when it is run.
 */
public class NoOpFilter implements ImageFilter 
{
	// register the filter
	static 
	{
		ImageFilterFactory.register(NoOpFilter.class);
	}

	private final String id;
	
	/**
	 * The given id is what getId returns and what the warning in run names.
	 */
	public NoOpFilter(final String id){this.id=id;}
	public NoOpFilter(){id="none";}
	
	@Override
	public Map<String, FilterPropertyTemplate> getTemplate() 
	{
		return FilterPropertyTemplate.map();
	}

	@Override
	public void run(Context context, FilterSettings settings, Image img) 
	{
		LoggerFactory.getLogger(getClass()).warn("stub-filter for {}", id);
	}

	@Override
	public String getId() 
	{
		return id;
	}

	@Override
	public SupportedFormats getSupportedFormats() 
	{
		return SupportedFormats.all();
	}

	@Override
	public int getVersion() 
	{
		return 1;
	}
}
