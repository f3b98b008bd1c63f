/*
 * Converts an image to gray by passing three per-channel weights, read from the filter settings,
 * to Effects.Grayscale. getTemplate declares those weights, each bounded to 0..1, and run reads
 * them back by the same names, so a rename must happen in both places. The filter registers itself
 * with ImageFilterFactory once the class is initialized.
 */
package de.brilaro.imageeffects.filters;

import de.brilaro.graphics.base.Effects;
import de.brilaro.imageeffects.Context;
import de.brilaro.imageeffects.FilterPropertyTemplate;
import de.brilaro.imageeffects.FilterSettings;
import de.brilaro.imageeffects.Image;
import de.brilaro.imageeffects.ImageFilter;
import de.brilaro.imageeffects.ImageFilterFactory;
import de.brilaro.imageeffects.SupportedFormats;

import java.util.Map;

public class EffectGrayscale implements ImageFilter 
{
	/** use this constant for internal references */
	public static final String ID = "grayscale";

	// register the filter
	static 
	{
		// Runs at class initialization, so the factory knows this filter only after the class has
		// been loaded and initialized.
		ImageFilterFactory.register(EffectGrayscale.class);
	}

	
	@Override
	public SupportedFormats getSupportedFormats() 
	{
		return SupportedFormats.createPRE8888BiEndian();
	}

	@Override
	public Map<String, FilterPropertyTemplate> getTemplate() 
	{
		// The defaults add up to exactly 1.0 (0.299 + 0.587 + 0.114).
		final FilterPropertyTemplate r = FilterPropertyTemplate.createDouble("weightRed", 0, 1, 0.299, null);
		final FilterPropertyTemplate g = FilterPropertyTemplate.createDouble("weightGreen", 0, 1, 0.587, null);
		final FilterPropertyTemplate b = FilterPropertyTemplate.createDouble("weightBlue", 0, 1, 0.114, null);
		return FilterPropertyTemplate.map(r,g,b);
	}


	@Override
	public int getVersion() 
	{
		return 1;
	}

	@Override
	public String getId() 
	{
		return ID;
	}

	@Override
	public void run(Context context, FilterSettings settings, Image img) 
	{
		final double GS_RED = settings.get("weightRed").getAsDouble();
		final double GS_GREEN = settings.get("weightGreen").getAsDouble();
		final double GS_BLUE = settings.get("weightBlue").getAsDouble();
	    
		// The image from context.copy supplies the source bitmap while img's own bitmap is passed
		// as the target, so source and target are distinct objects.
		Image src = context.copy(img);
		Effects.Grayscale(src.getBitmap(), img.getBitmap(), GS_RED, GS_GREEN, GS_BLUE);
	}

}
