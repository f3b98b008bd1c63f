package de.brilaro.imageeffects;

import de.brilaro.core.lang.NotYetImplementedException;
import de.brilaro.graphics.IBitmap;
import de.brilaro.imageeffects.filters.NoOpFilter;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.LoggerFactory;

/**
 * A filter stack is a sequence of {@link ImageFilter} which are configured
 * accordingly for the same image. A {@link Context} acts transient over all filters
 * internally.
 * 
 * 
 */
public class FilterStack {
	/**
	 * Once set by destroy(), every public method throws IllegalStateException.
	 */
	private boolean destroyed;
	private Context  context = new Context();
	private List<ImageFilter> filters = new ArrayList<ImageFilter>();
	
	public FilterStack(){
		context = new Context();
	}
	
	public void interrupt(){
		if(destroyed){
			throw new IllegalStateException();
		}
		context.interrupt();
	}
	
	/**
	 * Keeps the current filter instances when count and ids match position by position; otherwise
	 * the whole list is rebuilt.
	 */
	private void ensureFilters(List<FilterSettings> settings){
		if(destroyed){
			throw new IllegalStateException();
		}
		int s = settings.size();
		boolean needRebuild = false;
		if(filters.size()!=settings.size()){
			needRebuild=true;
		}
		int i;
		if(!needRebuild){
			for(i=0;i<s;i++){
				if(!settings.get(i).getFilterId().equals(filters.get(i).getId())){	
					needRebuild = true;
					break;
				}
			}
		}
		if(needRebuild){
			filters.clear();
			for(i=0;i<s;i++){
				// unknown ids fall back to a NoOp filter
				try {
					ImageFilter filter = ImageFilterFactory.createFilter(settings.get(i).getFilterId());
					filters.add(filter);
				} catch (ImageFilterFactory.FilterException e) {
					LoggerFactory.getLogger(getClass()).warn("failed to create filter for "+settings.get(i).getFilterId(), e);
					// The NoOpFilter keeps the list aligned with settings, so filter i still pairs
					// with settings i.
					filters.add(new NoOpFilter(settings.get(i).getFilterId()));
				}
				
			}
		}
	}
	
	
	/**
	 * Meant to optimize the pipeline by freezing the preceding list of filters up to the given idx exclusive.
	 * Not implemented yet, always throws.
	 * @param idx
	 */
	public void pinFilter(int idx){
		throw new NotYetImplementedException("prepare until idx and replay from there to improve performance");
	}
	
	
	/**
	 * Runs filters from index from up to to (exclusive) in place on bmp. The format check comes
	 * just before each filter, so earlier filters have already changed the bitmap when a later one
	 * is rejected.
	 */
	public void run(List<FilterSettings> settings, int from, int to, IBitmap bmp) throws ImageFilterFactory.FilterException{
		if(destroyed){
			throw new IllegalStateException();
		}
		ensureFilters(settings);
		Image img = new Image(bmp);
		// the lock of the pixels ends with the run, so a platform bitmap gets the result
		try{
		for(int i=from;i<to;i++){

			ImageFilter filter = filters.get(i);
			if(!filter.getSupportedFormats().isSupported(img)){
				throw new ImageFilterFactory.FilterException("the filter '"+filter.getId()+"' ["+filter.getClass().getName()+"] does not support the current image format: "+img.toString());
			}
			//check if the filter is stateful
			if(filter instanceof ImageFilterStateful){
				ImageFilterStateful stateful = (ImageFilterStateful)filter;
				// unprepare runs in finally, so it follows every successful prepare even when run
				// throws.
				stateful.prepare(img);
				try{
				   stateful.run(context, settings.get(i), img);
				}finally{
					stateful.unprepare();
				}
			}else{
				filter.run(context, settings.get(i), img);
			}
		}
		}finally{
			img.clear();
		}
	}
	
	public void run(List<FilterSettings> settings, IBitmap bmp) throws ImageFilterFactory.FilterException{
		run(settings, 0, settings.size(), bmp);
	}
	
	
	
	public void destroy(){
		if(destroyed){
			throw new IllegalStateException();
		}
		destroyed=true;
		context.destroy();
		context=null;
	}
}
