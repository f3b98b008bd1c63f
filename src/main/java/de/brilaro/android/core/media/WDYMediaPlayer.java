package de.brilaro.android.core.media;

import android.content.Context;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;

import de.brilaro.core.io.UtilFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Wrapper um statt der Klasse MediaPlayer benutzt zu werden - schlaegt das Erzeugen ueber die rawId mit exception fehl,
 * so wird versucht, das entsprechende file auf die sd-karte zu schreiben und ueber das file zu nutzen.
 *
 */
public class WDYMediaPlayer {

	    private MediaPlayer mMediaPlayer;
	    private String somePathOnSdCard = null;
		private int resId;
		private Context context;
		private static final String preFix="wdysound";
		private static final String postFix=".mp3";
		 
	    public WDYMediaPlayer(Context context,int resId) {
	    	this.context=context;
	    	this.resId=resId;
	        // The path is always null here; the external cache dir is preferred, with the external
	        // storage root used when it is unavailable.
	        if (somePathOnSdCard== null){ 
	        	File cacheDir = context.getExternalCacheDir();
	        	if(cacheDir!=null){
	        		somePathOnSdCard = (cacheDir.getAbsolutePath())+File.separator+"PerfectlyClear"+File.separator+"sounds"+File.separator;
	        	}
	        
	        	if(somePathOnSdCard==null){
	        		somePathOnSdCard=Environment.getExternalStorageDirectory()+File.separator+"PerfectlyClear"+File.separator+"sounds"+File.separator;
	
	        	}
	        }
	        
	        // The directory is created up front so a later copy of the resource has somewhere to
	        // go.
	        File root = new File(somePathOnSdCard);
	        if(!root.exists()){
	        	UtilFile.mkDirs(new File(somePathOnSdCard));
	        }
	    }
	    
	    /**
	     * Calls on the wrapped player stop it on IllegalStateException; with no player, nothing
	     * happens and getters return 0 or false.
	     */
	    public void seekTo(int msec){
	    	if(mMediaPlayer!=null){
	    		try{
	    			mMediaPlayer.seekTo(msec);
	    		}catch(IllegalStateException e){
	    			stop();
	    		}
	    	}
	    }
	    
	    public void start(){
	    	if(mMediaPlayer!=null){
	    		try{
	    			mMediaPlayer.start();
	    		}catch(IllegalStateException e){
	    			stop();
	    		}
	    	}
	    }
	    
	    public int getDuration(){

	    	if(mMediaPlayer!=null){
	    		try{
	    			return mMediaPlayer.getDuration();
	    		}catch(IllegalStateException e){
	    			stop();
	    			return 0;
	    		}
	    	}else{
	    		return 0;
	    	}
	    }
	    
	    public int getCurrentPosition(){
	    	int res = 0;
	    	if(mMediaPlayer!=null){
	    		try{
	    			res = mMediaPlayer.getCurrentPosition();
	    		}catch(IllegalStateException e){
	    			stop();
	    		}
	    	} 
	    	return res;
	    }
	    
	    public boolean isPlaying(){
	    	boolean res = false;
	    	if(mMediaPlayer!=null){
	    		try{
	    			res = mMediaPlayer.isPlaying();
	    		}catch(IllegalStateException e){
	    			stop();
	    		}
	    	} 
	    	return res;
	    }
	    
	    public void stop(){
	    	if(mMediaPlayer != null){ 
	    		mMediaPlayer.stop();
	    	}
	    }
	    
	    public void release(){
	        if(mMediaPlayer != null){
	        	try{
	                mMediaPlayer.release();
	        	}catch(IllegalStateException e){
	        		stop();
	        	}
	        	mMediaPlayer = null;
	        }
	    }
	    
	    /**
	     * The name is prefix, resource id, suffix, e.g. id 42 gives wdysound42.mp3 in the sound
	     * directory.
	     */
	    private String getFileNameById(int id){
	    	return somePathOnSdCard+preFix+id+postFix;
	    }
	    
	    /**
	     * versucht als erstes immer den Media player ueber create(context, resId) zu erzeugen - falls dies mit exception fehlschlaegt,
	     * so wird versucht, ueber eine datei abzuspielen. Die Datei wird aus der ressource auf die sdkarte kopiert
	     * @return false wenn es einen fehler gab
	     */
	    public boolean create(){
	    	// Only Resources.NotFoundException triggers the file fallback; a null from
	    	// MediaPlayer.create is reported as false.
	    	try{
				mMediaPlayer=MediaPlayer.create(context, resId);
			}catch(Resources.NotFoundException e0){
				try {
					File f = new File(getFileNameById(resId));
						
					if(!f.exists()){//annahme, dass der die ressource nur an einer stelle benutzt wird und nicht an mehreren
						copyResToSDCard(context, resId);
					}
					
					// Rechecked so that a copy which left no file keeps the player null.
					if(f.exists()){
						
						mMediaPlayer=create(context, f);
					}
				} catch (IOException e1) {
					e1.printStackTrace();
					
				}
			}
	    	return mMediaPlayer!=null;
	    }
	    
		/**
		 * Any exception from MediaPlayer.create is dropped and null is returned.
		 */
		private MediaPlayer create(Context context, File f) {
			MediaPlayer mp=null;
			try{
				Uri uri = Uri.fromFile(f);
				mp=MediaPlayer.create(context,uri);
			}catch(Exception ee0){
				
			}
		return mp;
		}

		/**
		 * Copies in 1 KB chunks, closing both streams even when a read or write fails.
		 */
		private void copyResToSDCard(Context context,int resId) throws IOException {
 
			File root = new File(somePathOnSdCard);
			if(!root.exists()){
				UtilFile.mkDirs(new File(somePathOnSdCard));
			}
			
			InputStream in = context.getResources().openRawResource(resId);
			FileOutputStream out = new FileOutputStream(getFileNameById(resId));
			
			byte[] buff = new byte[1024];
			int read = 0;
	 
			try {
				while ((read = in.read(buff)) > 0) {
					out.write(buff, 0, read);
				}
			} finally {
				in.close();
				out.close();
			}
		}
}
