/*
 * Uploads a JournalLog report as one part of a multipart HTTP POST to the URL in its settings.
 * send hands the work to GCD.submit and returns its future. The task builds the report either into
 * a temporary file or into memory, attaches it under the configured field name, and posts it. The
 * temporary file is deleted once the response arrives or when any step throws.
 */
package de.brilaro.xlog.journal;

import de.brilaro.core.concurrent.GCD;
import de.brilaro.core.concurrent.ListenableFuture;
import de.brilaro.core.lang.Function;
import de.brilaro.core.lang.HardReference;
import de.brilaro.core.net.HTTPClient;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.Callable;

/**
 * Sends a JournalLog report to the configured URL.
 */
public class JournalLogEmitter
{
    private JournalLogEmitterSettings mSenderSettings;
    
    public JournalLogEmitter(JournalLogEmitterSettings settings) 
    {
        mSenderSettings = settings;
    }

    public ListenableFuture<Void> send(final JournalLog log)
    {
        // Holds the temporary file once it is created, so the response callback and both catch
        // blocks can delete it; it stays empty in the in-memory path.
        final HardReference<File> mTmpFile = new HardReference<File>();
        return GCD.submit("send", new Callable<Void>()
        {

            @Override
            public Void call() throws Exception
            {
                try
                {
                    HTTPClient http = new HTTPClient();
                
                    HTTPClient.MultiPartEntity mp = new HTTPClient.MultiPartEntity();
                    try
                    {
	                    if(mSenderSettings.prepareInFile)
	                    {
	                    	File logData = prepareFile(log);
	                    	// prepareFile returns null only when the created temp file is missing,
	                    	// which aborts the upload.
	                    	if(logData == null)
	                    		throw new RuntimeException("not able to get cache folder");
	                    	
		                    mp.add(new HTTPClient.PartFile(mSenderSettings.inputFieldName, logData, logData.getName(), "text/xml"));
		                    mTmpFile.set(logData);
	                    }
	                    else
	                    {
	                    	InputStream in = prepareRAM(log);
	                    	// For a ByteArrayInputStream, available returns the bytes left, here
	                    	// the full report length, which is used as the part size.
	                    	mp.add(new HTTPClient.PartStream(mSenderSettings.inputFieldName, in, "na", "text/xml", in.available()));
	                    }
                    }
                    catch (Throwable e)
                    {
                    	if(mTmpFile.get() != null)
                    		mTmpFile.get().delete();
                    	
                    	// Wrapped and rethrown so the future fails; the outer catch also sees it
                    	// and calls delete again, which on an already removed file just returns
                    	// false.
                    	throw new RuntimeException(e);
                    }
                
                    // The callback receives the response stream and only cleans up; the response
                    // body is not read here.
                    http.postMultipart(new URL(mSenderSettings.reportURL), mp, null, new Function<InputStream, Void>()
                    {

                        @Override
                        public Void apply(InputStream value)
                        {
                        	if(mTmpFile.get() != null)
                        		mTmpFile.get().delete();
                        	
                            return null;
                        }
                    });
                    
                    return null;
                    
                }
                catch (Throwable e)
                {
                	if(mTmpFile.get() != null)
                    	mTmpFile.get().delete();
                	
                	throw new RuntimeException(e);
                }
            }
        });
    }

    private InputStream prepareRAM(JournalLog log) throws IOException 
    {
    	ByteArrayOutputStream bos = new ByteArrayOutputStream();
    	log.report(bos);
		return new ByteArrayInputStream(bos.toByteArray());
	}

	/**
	 * Writes the report through a buffered stream, flushing and closing it before the file is
	 * attached so that all bytes are on disk.
	 */
	private File prepareFile(JournalLog log) throws IOException
    {
        File f = File.createTempFile("journallog", ".xml");
        if(f != null && f.exists())
        {
            FileOutputStream fos = new FileOutputStream(f);
            BufferedOutputStream buf = new BufferedOutputStream(fos);
            log.report(buf);
            buf.flush();
            buf.close();
            return f;
        }
        return null;
        
    }
    
    public static class JournalLogEmitterSettings
    {
        public String reportURL;
        /**
         * Defaults are the part field logReport and file-based preparation; reportURL has no
         * default and is passed straight to the URL constructor.
         */
        public String inputFieldName = "logReport";
        public boolean prepareInFile = true;
    }
}
