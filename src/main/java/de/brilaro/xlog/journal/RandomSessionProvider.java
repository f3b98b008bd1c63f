package de.brilaro.xlog.journal;

import de.brilaro.core.io.UtilHash;
import de.brilaro.core.lang.Bits;

import java.util.Date;

/**
 * Provides a session id built from the MD5 hash of the current date and a random number.
 */
public class RandomSessionProvider implements JournalLogSessionProvider
{
    private final String mSession;
    
    public RandomSessionProvider()
    {
        String s = String.valueOf(new Date());
        String s1 = ""+Math.random();
        // Date.toString only resolves to seconds, so the random part separates providers created
        // together. MD5 always yields 16 bytes, and getBytes uses the platform default charset.
        byte[] hashcode = UtilHash.getMD5Bytes((s+s1).getBytes());
        mSession = Bits.asHexString(hashcode);
        
    }

    @Override
    public String getSession()
    {
        return mSession;
    }


}
