package de.brilaro.imageeffects;

import de.brilaro.core.lang.Interruptable;
import de.brilaro.graphics.BitmapFactoryFactory;
import de.brilaro.graphics.IBitmap;

import org.slf4j.LoggerFactory;

/**
 * Session object for a stacked filter run.
 * 
 */
public class Context implements Interruptable {
	/**
	 * this is used for interruption 
	 */
	private volatile boolean interrupted;
	
	/**
	 * this is used for temporarily allocation of a buffer image
	 */
	private Image tmp;
	
	
	/**
	 * Returns the copy of the image
	 * @param other
	 * @return
	 */
	public Image copy(Image other) {
		// tmp starts null and equalsByFormat(null) is false, so the first call always allocates a
		// new copy. Later calls reuse tmp only while width, height, colorspace and endianness all
		// match.
		if(!other.equalsByFormat(tmp)){
			LoggerFactory.getLogger(getClass()).warn("current image {} does not match {}",tmp,other);
			
			// clear() unlocks the old pixel buffer before its bitmap is destroyed.
			if(tmp!=null){
				IBitmap containedBmp = tmp.getBitmap();
				tmp.clear();
				containedBmp.destroy();
			}
			IBitmap bmp = BitmapFactoryFactory.getFactory().copy(other.getBitmap());
			tmp = new Image(bmp);
			
			
		}else{
			//good ... just copy the data
			BitmapFactoryFactory.getFactory().copy(other.getBitmap(), tmp.getBitmap());
		}
		
		// The returned Image belongs to this context and is overwritten by the next copy call.
		return tmp;
	}
	
	/**
	 * Release temporary allocated buffers (bitmaps).
	 */
	void destroy(){
		if(tmp!=null){
			IBitmap containedBmp = tmp.getBitmap();
			tmp.clear();
			containedBmp.destroy();
			tmp=null;
		}
	}

	@Override
	public void interrupt() {
		interrupted=true;
	}

	@Override
	public boolean isInterrupted() {
		// Thread.interrupted() clears the thread's flag, so a thread interrupt is reported only
		// once, while interrupt() stays set.
		return interrupted ||Thread.interrupted();
	}

}
