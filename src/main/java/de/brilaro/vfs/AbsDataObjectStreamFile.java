package de.brilaro.vfs;

import de.brilaro.core.io.UtilFile;
import de.brilaro.core.io.UtilHash;
import de.brilaro.core.lang.Function;
import de.brilaro.core.net.MimeTypeMap;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A virtual file system data object implementation, which may calculate a MD5 or SHA-256 checksum, to look after the
 * integrity of the virtual file system handling.
 */
public abstract class AbsDataObjectStreamFile extends AbsDataObject implements OperationLocalFile, OperationStreamRead {

    public enum HashType {
        MD5, SHA256;
    }

    private static final boolean   DEBUG          = true;

    /**
     * Cache keys of data objects whose local temp file hash has already been validated, so the hash is only checked
     * on the first call.
     */
    private static Set<String>     hashCheckCache = Collections.synchronizedSet(new HashSet<String>());

    private String                 cacheKey;
    // flag denoting if the hash has been checked. If true, it ensures validity now.
    private boolean                hashHasBeenChecked;
    // local temp file managed by this class, assume it is always valid, check by hashHasBeenChecked later on.
    private File                   tmp;
    // the expected hash of the data inputstream
    private String                 expectedHash;

    private Logger                 logger = LoggerFactory.getLogger(getClass());
    private Function<VFSURI,InputStream> openFunction;

    private final HashType         hashType;

    private String                 mimeType;

    private File                   folder;

    protected AbsDataObjectStreamFile(AbsDataFileSystem vfs, File folder, VFSURI uri, String id, String mimeType,
            String expectedHash, HashType hashType, Function<VFSURI,InputStream> open, boolean container) {
        super(vfs, uri, id, container);
        this.openFunction = open;
        this.hashType = hashType;
        this.mimeType = mimeType;
        this.folder = folder;
        // Safe to call here because the super constructor has already set the id and context that
        // notifyDataChanged reads. A null expectedHash throws NullPointerException.
        notifyDataChanged(expectedHash);
    }

    /**
     * @param open
     *            May be null, which leads to funny bugs.
     */
    protected void setReadFunction(Function<VFSURI,InputStream> open) {
        this.openFunction = open;
    }



    private String getHash(File file) {
        switch (hashType) {
            case MD5:
                return UtilHash.getMD5(file);
            case SHA256:
                return UtilHash.getSHA_256(file);
        }
        // Reached only if a HashType constant has no case above.
        throw new InternalError();
    }

    private void ensureTmpFile() {

        final boolean exists = tmp.exists();
        // Fast path without the lock. Once the hash has been checked, a present file is returned
        // as is. If the file has been deleted, it is deployed again.
        if (!hashHasBeenChecked || !exists) {
            synchronized (this) {
                logger.debug("validating hash...");
                // check, if the hash of the tmp is okay. If not, (re)-deploy
                final String dataHash = exists ? getHash(tmp) : null;
                // expectedHash is lowercased, and equals is case-sensitive. getHash must therefore
                // return lowercase text for a match.
                if (!expectedHash.equals(dataHash)) {
                    logger.debug("redeploying...");
                    // redeploy and check again
                    InputStream in = openFunction.apply(getURI());
                    try {
                        UtilFile.transfer(in, tmp);
                    } catch (IOException e) {
                        throw new FileSystemException(e);
                    } finally {
                        // The source stream is closed whether or not the transfer succeeded.
                        try {
                            in.close();
                        } catch (IOException e) {
                            throw new FileSystemException(e);
                        }
                    }

                    final String calcuatedHash = getHash(tmp);
                    // If the freshly written file still mismatches, the flag stays false, so the
                    // next call tries the deploy again.
                    if (!expectedHash.equals(calcuatedHash)) {
                        throw new IllegalStateException("have written file to " + tmp + " and expected "
                                + expectedHash + " but calculated " + calcuatedHash + " uri=" + getURI());
                    }
                    // mark tmp file valid
                    hashCheckCache.add(cacheKey);
                    hashHasBeenChecked = true;
                    logger.debug("deploy successful");
                } else {
                    logger.debug("hash is ok");
                    hashHasBeenChecked = true;
                    hashCheckCache.add(cacheKey);
                }
            }
        }
    }

    /**
     * Takes the expected hash for whatever hashType is configured. The file name is the MD5 of
     * that hash plus the id, with the mime extension, so a new hash maps to a new temp file.
     */
    protected void notifyDataChanged(String md5) {
        md5 = md5.toLowerCase();

        hashHasBeenChecked = false;
        String ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
        String fname = UtilHash.getMD5(md5 + getId()) + "." + ext;
        tmp = new File(folder, fname);
        expectedHash = md5;
        // The key leaves out the hash. A key cached under an earlier hash still marks this object
        // checked, but the renamed file will not exist yet, so ensureTmpFile still deploys it.
        cacheKey = getContext().getUID() + getId();

        if (hashCheckCache.contains(cacheKey)) {
            hashHasBeenChecked = true;
        }
    }



    /**
     * May block while the data is downloaded and hashed on first use.
     */
    @Override
    public final File getFile() {
        assertNotDestroyed();
        ensureTmpFile();
        return tmp;
    }

    @Override
    public final String getAbsolutePath() {
        assertNotDestroyed();
        return getFile().getAbsolutePath();
    }

    /**
     * Opens a new stream from the source each time, bypassing the temp file. The caller must close
     * it.
     */
    @Override
    public final InputStream readStream() throws IOException {
        assertNotDestroyed();
        return openFunction.apply(getURI());
    }
}
