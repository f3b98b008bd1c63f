package de.brilaro.vfs;

import de.brilaro.core.io.DelegatedOutputStream;
import de.brilaro.core.io.SyncableOutputStream;
import de.brilaro.core.io.UtilFile;
import de.brilaro.core.io.UtilHash;
import de.brilaro.core.io.UtilIO;
import de.brilaro.core.lang.Assert;
import de.brilaro.core.lang.InterruptedRuntimeException;
import de.brilaro.core.lang.ProgressCallback;
import de.brilaro.core.lang.RefLong;
import de.brilaro.core.text.UtilText;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.slf4j.LoggerFactory;

public class UtilVFS
{
    private static final boolean DEBUG=false;

    private UtilVFS()
    {
        // nothing to do here
    }

    /**
     * Opens an stream to write a new content replacing the old one.
     *
     * If writing stream to dst fails the delete-operation is not performed.
     *
     * @param dst the destination were the new content should be stored. If also the old implementation
     *            is deleted, if the writing was successfully finished
     * @return  a stream where the content can be written
     */
    public static OutputStream writeStreamCOW(final VirtualDataObject dst) throws UnkownAbstractionException, FileSystemException, IOException{
        OutputStream stream;
        // Without delete support the old content cannot be replaced atomically, so bytes go
        // straight into dst and a failed write leaves it partly overwritten.
        if(!dst.getParent().hasAbstraction(OperationDelete.class)){
            // fallback, at least we cannot do atomic cow
            stream = dst.getAbstraction(OperationStreamWrite.class).writeStream();
        }else{
            // The temporary blob sits in dst's parent under a random UUID id, so renaming it to
            // dst's id later puts it in dst's place. dst must therefore have a parent.
            final VirtualDataObject tmpVdo = ensureChild(dst.getParent(), UUID.randomUUID().toString());
            stream = new DelegatedOutputStream(tmpVdo.getAbstraction(OperationStreamWrite.class).writeStream()) {
                private boolean error;
                private boolean closed;

                @Override
                public void write(byte[] bytes) throws IOException {
                    try {
                        super.write(bytes);
                    } catch (IOException e) {
                        error = true;
                        throw e;
                    }
                }

                @Override
                public void write(byte[] bytes, int offset, int length) throws IOException {
                    try {
                        super.write(bytes, offset, length);
                    } catch (IOException e) {
                        error = true;
                        throw e;
                    }
                }

                @Override
                public void write(int b) throws IOException {
                    try {
                        super.write(b);
                    } catch (IOException e) {
                        error = true;
                        throw e;
                    }
                }

                @Override
                public void close() throws IOException {
                    try {
                        // Sync-capable streams are closed through close(true); all others take the
                        // plain close.
                        if(out instanceof SyncableOutputStream){
                            ((SyncableOutputStream)out).close(true);
                        }else{
                            super.close();
                        }
                        // The old content is dropped only when no write threw. The id is read
                        // first because dst is deleted before the temporary blob takes over that
                        // id.
                        if(!error){
                            final String id = dst.getId();
                            dst.getAbstraction(OperationDelete.class).delete();  // post condition is that the writing was successfully
                            tmpVdo.getAbstraction(OperationMove.class).setId(id);
                        }else{
                            LoggerFactory.getLogger(UtilVFS.class).warn("an IO error occured, rolling back");
                        }
                        closed = true;
                    } catch (IOException e) {
                        // A failing close, delete or rename marks the stream finished and removes
                        // the temporary blob before rethrowing.
                        error = true;
                        closed = true;
                        tmpVdo.getAbstraction(OperationDelete.class).delete();
                        throw e;
                    }
                }

                @Override
                protected void finalize() throws Throwable {
                    // This only logs; an unclosed temporary blob is neither committed nor deleted
                    // here.
                    if(!closed){
                        LoggerFactory.getLogger(UtilVFS.class).error("unclosed copy-on-write outputstream");
                    }
                    super.finalize();
                }
            };
        }

        return stream;
    }

    /**
     * Computes the total recursive size.
     * @param vdo
     * @return
     */
    public static long getRecursiveSize(VirtualDataObject vdo){
        RefLong rl = new RefLong();
        getRecursiveSize(vdo, rl);
        return rl.get();
    }

    /**
     * Only children are summed, and containers add nothing themselves. A blob passed as vdo gives
     * 0.
     */
    private static void getRecursiveSize(VirtualDataObject vdo, RefLong refLong){
        if(vdo.isContainer()){
            for(VirtualDataObject c : vdo.getChildren()){
                if(c.isContainer()){
                    getRecursiveSize(c, refLong);
                }else{
                    refLong.add(c.getAbstraction(OperationMeta.class).getBlobSize());
                }
            }
        }
    }


    /**
     * Copies all bytes from src to dst.
     *
     * @param src
     * @param dst
     * @param callback not used
     * @return the number of copied bytes
     */
    public static long transfer(VirtualDataObject src, VirtualDataObject dst, ProgressCallback<Float> callback) throws UnkownAbstractionException, IOException
    {
        // The callback is not used, so no progress is reported here.
        InputStream in = src.getAbstraction(OperationStreamRead.class).readStream();
        try{
            // out is opened inside in's try, so in is closed even if opening out fails. out is
            // closed before in.
            OutputStream out = dst.getAbstraction(OperationStreamWrite.class).writeStream();
            try{
               return UtilIO.transfer(in,out);
            }finally {
                out.close();
            }
        }finally {
            in.close();
        }
    }

    public static long transfer(VirtualDataObject src, VirtualDataObject dst) throws UnkownAbstractionException, IOException{
        return transfer(src,dst, null);
    }


    public static void transfer(InputStream in, VirtualDataObject dst) throws UnkownAbstractionException, IOException{
        OutputStream out = dst.getAbstraction(OperationStreamWrite.class).writeStream();
        try{
            UtilIO.transfer(in,out);
        }finally {
            out.close();
        }
    }

    public static void transfer(VirtualDataObject src, OutputStream dst) throws UnkownAbstractionException, IOException{
        InputStream in = src.getAbstraction(OperationStreamRead.class).readStream();
        try{
            UtilIO.transfer(in,dst);
        }finally {
            in.close();
        }
    }


    /**
     * Ensures that the given vdo identified by id exists within the parent.
     * Returns a valid vdo.
     * @param parent
     * @param childId
     * @return
     * @throws IllegalArgumentException
     * @throws RuntimeException
     */
    public static VirtualDataObject ensureChild(VirtualDataObject parent, String childId)throws IllegalArgumentException, RuntimeException{
        VirtualDataObject vdo;
        if(parent == null || !parent.isContainer()){
            throw new IllegalArgumentException("parent must be a container");
        }

        vdo = parent.getChild(childId);
        if(vdo == null){
            if(parent.hasAbstraction(OperationCreate.class)){
                vdo = parent.getAbstraction(OperationCreate.class).createChild(childId, false);
            }else{
                throw new IllegalArgumentException("parent does not support to create children");
            }
        }else if(vdo.isContainer()){
            // An existing blob is returned as is; an existing container with this id is refused.
            throw new RuntimeException("there is already a child but it is not a non-container and I cannot fix that (should I delete?)");
        }

        return vdo;
    }

    /**
     * Ensures that the given vdo identified by id exists within the parent.
     * Returns a valid vdo.
     * @param parent
     * @param childId
     * @return
     * @throws IllegalArgumentException
     * @throws RuntimeException
     */
    public static VirtualDataObject ensureChildContainer(VirtualDataObject parent, String childId)throws IllegalArgumentException, RuntimeException{
        VirtualDataObject vdo;
        if(parent == null || !parent.isContainer()){
            throw new IllegalArgumentException("parent must be a container");
        }

        vdo = parent.getChild(childId);
        if(vdo == null){
            if(parent.hasAbstraction(OperationCreate.class)){
                vdo = parent.getAbstraction(OperationCreate.class).createChild(childId, true);
                if(vdo == null){
                    throw new RuntimeException("contract violated, createChild not allowed to returned null");
                }
            }else{
                throw new IllegalArgumentException("parent does not support to create children");
            }
        }

        // This applies both to an existing child and to one just created.
        if(!vdo.isContainer()){
            throw new RuntimeException("there is already a child but it is not a container and I cannot fix that (should I delete?): "+vdo.getURI());
        }

        return vdo;
    }

    /**
     * Opens a data output stream using the {@link de.brilaro.vfs.OperationStreamWrite} contract.
     * @param child
     * @return
     * @throws FileSystemException see also {@link de.brilaro.vfs.OperationStreamWrite#writeStream()}
     */
    public static DataOutputStream openDataOutput(VirtualDataObject child) throws UnkownAbstractionException, IOException{
        // Containers are refused before any stream is opened.
        if(child.isContainer()){
            throw new IllegalArgumentException();
        }

        OutputStream out = child.getAbstraction(OperationStreamWrite.class).writeStream();
        return new DataOutputStream(out){
            @Override
            public void close() throws IOException {
                // Pending data is pushed into the write stream before that stream is closed.
                flush();
                out.close();
            }
        };
    }

    /**
     * Opens a data input stream using the {@link de.brilaro.vfs.OperationStreamRead} contract.
     * @param child
     * @return
     * @throws UnkownAbstractionException if the child doe not support {@link de.brilaro.vfs.OperationStreamRead}
     * @throws IOException see also {@link de.brilaro.vfs.OperationStreamRead#readStream()}
     */
    public static DataInputStream openDataInput(VirtualDataObject child) throws UnkownAbstractionException, IOException{
        // Containers are refused before any stream is opened.
        if(child.isContainer()){
            throw new IllegalArgumentException();
        }

        InputStream in = child.getAbstraction(OperationStreamRead.class).readStream();
        return new DataInputStream(in){
            @Override
            public void close() throws IOException {
                in.close();
            }
        };
    }

    /**
     * Copy only valid in source have the same name as the destinations childs. Recursive with all children.
     * @param src
     * @param dst
     * @throws IOException
     * @throws FileSystemException
     */
    public static void copyRecursive(VirtualDataObject src, VirtualDataObject dst) throws IOException, FileSystemException{
        copyRecursive(src,dst,false);
    }
    /**
     * Copy only valid in source have the same name as the destinations childs. Recursive with all children.
     * @param src
     * @param dst
     * @throws IOException
     * @throws FileSystemException
     */
    public static void copyRecursive(VirtualDataObject src, VirtualDataObject dst, ProgressCallback<Float> callback) throws IOException, FileSystemException{
        copyRecursive(src,dst,false, callback);
    }


    /**
     * @param src
     * @param dst
     * @param cleanDst forces a delete of anything inside the destination, before a copy is performed
     * @throws IOException
     * @throws FileSystemException
     */
    public static void copyRecursive(VirtualDataObject src, VirtualDataObject dst,boolean cleanDst, ProgressCallback<Float> callback) throws IOException, FileSystemException{
        if(src == null || dst == null || !src.isContainer() || !dst.isContainer()){
            throw new IllegalArgumentException();
        }

        long totalSize = 0;
        // The size walk runs only when progress is reported; otherwise total stays 0.
        if(callback != null){
            totalSize = getRecursiveSize(src);
        }
        if(cleanDst){
            // dst is deleted and recreated with the same id under the same parent. This needs
            // OperationDelete on dst and OperationCreate on its parent, and the new object
            // replaces the caller's reference only inside this method.
            VirtualDataObject parentOfDst = dst.getParent();
            String id = dst.getId();
            dst.getAbstraction(OperationDelete.class).delete();
            dst = parentOfDst.getAbstraction(OperationCreate.class).createChild(id,true);
        }
        copyRecInternal(src,dst, new RefLong(), totalSize, callback);

    }

    /**
     * @param src
     * @param dst if path within dst does not exist, it is created
     * @param cleanDst forces a delete of anything inside the destination, before a copy is performed
     * @throws IOException
     * @throws FileSystemException
     */
    public static void copyRecursive(VirtualDataObject src, VirtualDataObject dst,boolean cleanDst) throws IOException, FileSystemException{
        copyRecursive(src,dst,cleanDst,null);
    }

    private static void copyRecInternal(VirtualDataObject src, VirtualDataObject dst, RefLong copied, long total, ProgressCallback<Float> callback) throws IOException{
        for (VirtualDataObject srcFile : src.getChildren()){
            if(srcFile.isContainer()){
                // This throws if dst already holds a blob with this container's id.
                copyRecInternal(srcFile,ensureChildContainer(dst,srcFile.getId()),copied,total, callback);
            }else {
                // Existing blobs are overwritten. Destination children missing from src are kept
                // unless cleanDst was set.
                VirtualDataObject dstFile = dst.getChild(srcFile.getId());
                if(dstFile == null){
                    dstFile = dst.getAbstraction(OperationCreate.class).createChild(srcFile.getId(), false);
                }
                copied.add(transfer(srcFile, dstFile));
                if(callback != null){
                    // Progress is copied bytes over the recursive size: 50 of 200 bytes reports
                    // 0.25.
                    callback.notifyProgress(copied.floatValue()/total);
                    // Interruption is checked only after each blob, so the running copy always
                    // finishes.
                    if(callback.isInterrupted()){
                        throw new InterruptedRuntimeException();
                    }
                }
            }
        }
    }

    /**
     * Selects which objects flatten collects. Containers are descended into whatever the filter
     * is.
     */
    public enum ListFilter{
        Containers,
        Blobs,
        Both
    }

    /**
     *  Transforms the tree into a flat list.
     * @param root
     * @param filter the filter to apply
     *
     * @param exclude a list of URIs which are excluded.
     * @return
     */
    public static List<VirtualDataObject> flatten(VirtualDataObject root, ListFilter filter, Set<VFSURI> exclude){
        List<VirtualDataObject> res = new ArrayList<>();
        // A null exclude becomes an empty set, so the walk needs no null checks.
        internalFileList(root,exclude == null ? new TreeSet<VFSURI>() : exclude, res, filter);
        return res;
    }

    /**
     *  Transforms the tree into a flat list of all blobs.
     * @param root
     *
     * @return
     */
    public static List<VirtualDataObject> flatten(VirtualDataObject root){
        return flatten(root,ListFilter.Blobs,null);
    }


    private static void internalFileList(VirtualDataObject root, Set<VFSURI> exclude, List<VirtualDataObject> result, ListFilter filter){
        List<VirtualDataObject> files = root.getChildren();
        for (VirtualDataObject f : files) {
            // An excluded URI skips the entry and its whole subtree.
            if(!exclude.contains(f.getURI())){
                switch (filter){
                    case Blobs:
                        if(!f.isContainer()){
                            result.add(f);
                        }
                        break;
                    case Both:
                        result.add(f);
                        break;
                    case Containers:
                        if(f.isContainer()){
                            result.add(f);
                        }
                        break;
                    default:
                        break;
                }

                // The walk is depth-first pre-order, so a container precedes its contents. root
                // itself is never listed.
                if (f.isContainer()) {
                    internalFileList(f, exclude, result, filter);
                }
            }
        }
    }

    public static String createPath(VirtualDataObject vdo){
        String res;
        // An object whose id is "/" maps to "/" whatever its ancestors are.
        if("/".equals(vdo.getId())){
            res = "/";
        }else{
            ArrayList<String> tmp = new ArrayList<>();
            VirtualDataObject leaf = vdo;
            while(leaf != null){
                tmp.add(leaf.getId());
                leaf = leaf.getParent();
            }
            StringBuilder sb = new StringBuilder();
            // Starting at size-2 drops the topmost ancestor's id. Root "/", child "a" and
            // grandchild "b.txt" give tmp [b.txt, a, /] and the path "/a/b.txt". A topmost object
            // whose id is not "/" yields "".
            for(int i = tmp.size()-2; i >= 0;i--){
                sb.append("/").append(tmp.get(i));
            }
            res = sb.toString();
        }
        return res;
    }

    /**
     * Deletes all children of container.
     * @param container an arbitrary container
     * @throws FileSystemException
     */
    public static void clearChildren(VirtualDataObject container) throws FileSystemException{
        if(container == null){
            throw new IllegalArgumentException();
        }else if(!container.isContainer()){
            throw new IllegalArgumentException();
        }else{
            // Every child needs OperationDelete. The first failure stops the loop and leaves the
            // remaining children in place.
            for (VirtualDataObject vdo : container.getChildren()) {
                vdo.getAbstraction(OperationDelete.class).delete();
            }
        }
    }

    /**
     * Moves all children contained in src to dst. A child which is dst itself or one of its parents is not moved.
     *
     * Without {@link de.brilaro.vfs.OperationMove} not possible.
     * @param src
     * @param dst
     */
    public static void moveChildren(VirtualDataObject src, VirtualDataObject dst) throws FileSystemException{
        Assert.assertNotNull(src);
        Assert.assertNotNull(dst);
        Set<VFSURI> parents = new HashSet<>();

        // dst and all its ancestors are collected, so a child that is dst or contains dst is never
        // moved into itself.
        VirtualDataObject travers = dst;
        while(travers != null){
            parents.add(travers.getURI());
            travers = travers.getParent();
        }

        for (VirtualDataObject srcVdo : src.getChildren()) {
            if(!parents.contains(srcVdo.getURI())){
                srcVdo.getAbstraction(OperationMove.class).assignParent(dst);
            }
        }
    }

    /**
     * Ensures the given path.
     *
     * @param root
     * @param path  the path with slashes, e.g. a/b/c/d/e/f.txt
     * @return the vdo identified by the last element of the path or root if the path has no elements
     */
    public static VirtualDataObject ensurePath(VirtualDataObject root, String path, boolean container){
        if(root == null){
            throw new IllegalArgumentException();
        }
        if(path == null){
            throw new IllegalArgumentException();
        }

        String[] ids = UtilText.split(path, '/');
        if(ids.length == 0){
            return root;
        }

        // All segments but the last become containers; a blob already on the way makes this throw.
        for(int i = 0; i < ids.length-1;i++){
            root = ensureChildContainer(root,ids[i]);
        }

        // The flag decides only the kind of the last segment.
        if(container){
            return ensureChildContainer(root,ids[ids.length-1]);
        }else{
            return ensureChild(root,ids[ids.length-1]);
        }
    }

    /**
     * Creates a valid zip stream, uniform and without compression.
     *
     * @param directory containing the files
     * @param out target stream
     * @param callback receives progress values in the range (0;1]; stops the processing if it reports an interruption
     * @throws IOException
     */
    public static void zipContainer(VirtualDataObject directory, OutputStream out, ProgressCallback<Float> callback) throws IOException {
        // Only blobs count towards the total. Sizes 10 and 30 give totalBytes 40, and progress
        // reads 0.25 after the first blob.
        List<VirtualDataObject> allFilesToZip = flatten(directory);

        //calculate total size
        long totalBytes = 0;
        for(VirtualDataObject f : allFilesToZip){
            totalBytes += f.getAbstraction(OperationMeta.class).getBlobSize();
        }
        RefLong transferredBytes = new RefLong();


        ZipOutputStream zos = new ZipOutputStream(out);

        try{

            //we set the storage to uncompressed.
            // However, we store the CRC so that at least data errors during transfer are detected correctly.
            zos.setMethod(ZipOutputStream.STORED);

            String base = createPath(directory);
            zip(directory, base, zos, callback,transferredBytes,totalBytes);

        } catch (InterruptedException e) {
            // interrupted by the callback, stop zipping
        }finally{
            // Closing writes the central directory, so an interrupted run still yields a readable
            // archive of the entries written so far. This also closes out.
            zos.close();
        }
    }

    /**
     * See {@link #zipContainer(de.brilaro.vfs.VirtualDataObject, java.io.OutputStream, de.brilaro.core.lang.ProgressCallback)}
     * @param directory
     * @param zos
     * @param callback
     * @throws IOException
     */
    public static void zipContainer(VirtualDataObject directory, ZipOutputStream zos, ProgressCallback<Float> callback) throws IOException {
        List<VirtualDataObject> allFilesToZip = flatten(directory);

        //calculate total size
        long totalBytes = 0;
        for(VirtualDataObject f : allFilesToZip){
            totalBytes += f.getAbstraction(OperationMeta.class).getBlobSize();
        }
        RefLong transferredBytes = new RefLong();


        try{

            //we set the storage to uncompressed.
            // However, we store the CRC so that at least data errors during transfer are detected correctly.
            zos.setMethod(ZipOutputStream.STORED);

            String base = createPath(directory);
            zip(directory, base, zos, callback,transferredBytes,totalBytes);

        } catch (InterruptedException e) {
            // interrupted by the callback, stop zipping
        }finally{
            // This closes the caller's ZipOutputStream too, so no further entries can be added
            // afterwards.
            zos.close();
        }
    }


    private static final void zip(VirtualDataObject directory, String base, ZipOutputStream zos, ProgressCallback<Float> callback, RefLong currentBytes, long totalBytes) throws IOException, InterruptedException {
        List<VirtualDataObject> files = directory.getChildren();
        InputStream in;
        byte[] buffer = new byte[32 * 1024];
        int read;
        String path;
        ZipEntry entry;

        int n = files.size();
        for (int i = 0; i < n; i++) {
            if (files.get(i).isContainer()) {
                // Sub-containers reuse the top-level base and get no entry of their own, so empty
                // containers do not appear in the archive.
                zip(files.get(i), base, zos,callback,currentBytes,totalBytes);
            } else {
                in = files.get(i).getAbstraction(OperationStreamRead.class).readStream();
                try{
                    path = createPath(files.get(i));
                    // Entry names are relative to the zipped directory. With base "/dir" and file
                    // "/dir/a/b.txt" the name is "/a/b.txt"; with base "/" the name is "a/b.txt".
                    entry = new ZipEntry(path.substring(base.length()));
                    entry.setSize(files.get(i).getAbstraction(OperationMeta.class).getBlobSize());

                    // STORED entries must carry their size and CRC before putNextEntry, so each
                    // blob is read once here for the checksum (unless it offers OperationCRC32)
                    // and again below for the data.
                    entry.setCrc(getCRC32(files.get(i)));
                    zos.putNextEntry(entry);
                    while (-1 != (read = in.read(buffer))) {
                        zos.write(buffer, 0, read);
                    }

                    // Progress counts the size reported by OperationMeta, not the bytes actually
                    // copied.
                    currentBytes.set(currentBytes.get()+entry.getSize());

                    // The callback is dereferenced without a check, so zipping needs a non-null
                    // callback.
                    callback.notifyProgress(currentBytes.get()/(float)totalBytes);
                }finally{
                    in.close();
                }

                // Interruption is checked only between blobs, so the current entry is always
                // completed.
                if(callback.isInterrupted()){
                    throw new InterruptedException();
                }
            }
        }

    }

    /**
     * Computes the CRC32 checksum of the file.
     *
     * @param file
     * @return
     * @throws IOException
     */
    public static long getCRC32(VirtualDataObject file) throws IOException{
        // A provided CRC avoids reading the data.
        if(file.hasAbstraction(OperationCRC32.class)){
            return file.getAbstraction(OperationCRC32.class).getCRC32();
        }
        InputStream fi = file.getAbstraction(OperationStreamRead.class).readStream();
        try{
            CRC32 gCRC = new CRC32 () ;

            byte[]buf=new byte[65536 ];
            int gByte;
            while ((gByte = fi.read(buf)) > 0)
            {
                gCRC.update(buf, 0, gByte);
            }

            fi.close() ;

            return gCRC.getValue();
        }finally{
            fi.close();
        }
    }

    public static String getMD5(VirtualDataObject file) throws IOException{
        InputStream fi = file.getAbstraction(OperationStreamRead.class).readStream();
        try{
            return UtilHash.getMD5(fi);
        }finally{
            fi.close();
        }
    }

    public static String getSha1(VirtualDataObject file) throws IOException{
        InputStream fi = file.getAbstraction(OperationStreamRead.class).readStream();
        try{
            return UtilHash.getSHA1(fi);
        }finally{
            fi.close();
        }
    }

    public static final long getZipTotalUncompressedSize(VirtualDataObject zip) throws IOException {
        return UtilFile.getZipTotalUncompressedSize(zip.getAbstraction(OperationLocalFile.class).getFile());
    }

    /**
     * Extract the zip-stream to the extractTo.
     * @param zip zipped contents
     * @param extractTo
     * @param totalUncompressed the total amount of relevant and uncompressed bytes.
     * @param callback
     * @throws IOException
     * @throws InterruptedException if the callback told so
     */
    public static final void unzip(VirtualDataObject zip, VirtualDataObject extractTo, long totalUncompressed, ProgressCallback<Float> callback) throws IOException,InterruptedException{
        long totalRead = 0L;

        // The zip must be backed by a local file through OperationLocalFile.
        ZipFile archive = new ZipFile(zip.getAbstraction(OperationLocalFile.class).getFile());
        try {
            Enumeration<? extends ZipEntry> entries = archive.entries();
            while (entries.hasMoreElements()) {
                // grab a zip file entry
                ZipEntry entry = entries.nextElement();
                // Names are checked before ensurePath, so a ".." entry creates nothing. Entries
                // extracted earlier stay in place when it throws.
                checkEntryName(entry.getName());
                VirtualDataObject file = ensurePath(extractTo, entry.getName(), entry.isDirectory());
                if(entry.isDirectory()){
                    // nothing to do here, we have the container
                }else{
                    InputStream in = archive.getInputStream(entry);
                    OutputStream out;
                    try {
                        out = file.getAbstraction(OperationStreamWrite.class).writeStream();
                        try {
                            byte[] buffer = new byte[8192];
                            int read;
                            while (-1 != (read = in.read(buffer))) {
                                out.write(buffer, 0, read);
                                totalRead += read;
                                // Progress is reported per chunk of up to 8192 bytes against
                                // totalUncompressed, e.g. the value from
                                // getZipTotalUncompressedSize.
                                callback.notifyProgress(totalRead / (float) totalUncompressed);
                            }

                            // Interruption is checked only after a whole entry has been written.
                            if (callback.isInterrupted()) {
                                throw new InterruptedException();
                            }
                        } finally {
                            out.close();
                        }
                    } finally {
                        in.close();
                    }
                }
            }
        }finally {
            archive.close();
        }
    }

    /**
     * Extract the zip-stream to the extractTo..
     * @param zin
     * @param extractTo
     * @param totalCompressed the total amount of relevant in compressed form, e.g. given by an zip input stream entry.
     * @param callback
     * @throws IOException
     * @throws InterruptedException if the callback told so
     */
    public static final void unzip(ZipInputStream zin, VirtualDataObject extractTo, long totalCompressed, ProgressCallback<Float> callback) throws IOException,InterruptedException{
        ZipEntry entry;
        InputStream in;
        OutputStream out;
        int read;
        byte[] buffer;
        long totalRead = 0L;
        long totalReadCompressed = 0;
        while((entry = zin.getNextEntry())!=null){
            checkEntryName(entry.getName());
            VirtualDataObject file = ensurePath(extractTo,entry.getName(),entry.isDirectory());
            if(entry.isDirectory()){
                // nothing to do here, we have the container
            }else{
                in = zin;
                // zin itself is read: it returns -1 at the end of the current entry and is left
                // open for the caller.
                out = file.getAbstraction(OperationStreamWrite.class).writeStream();
                try{
                    buffer = new byte[8192];

                    while(-1 != (read = in.read(buffer))) {
                        out.write(buffer, 0, read);
                        totalRead += read;
                    }
                }finally{
                    out.close();
                }
                // This is read after the entry's data has been consumed, when ZipInputStream has
                // filled in sizes from a trailing data descriptor. Progress is compressed bytes
                // over totalCompressed.
                totalReadCompressed+= entry.getCompressedSize();
                callback.notifyProgress(totalReadCompressed/(float)totalCompressed);

                if(callback.isInterrupted()){
                    throw new InterruptedException();
                }
            }
        }
    }

    private static void checkEntryName(String name) throws IOException {
        // Backslashes count as separators, so "a\..\b" is refused like "a/../b". Only a segment
        // equal to ".." is refused; "..a" passes.
        for (String id : UtilText.split(name.replace('\\', '/'), '/')) {
            if ("..".equals(id)) {
                throw new IOException("zip entry points outside of the target container: " + name);
            }
        }
    }

    public static List<VFSURI> getURIs(Collection<VirtualDataObject> vdos){
        // Preallocated to the collection size; URIs keep the collection's iteration order.
        ArrayList<VFSURI> res = new ArrayList<VFSURI>(vdos.size());
        for(VirtualDataObject vdo : vdos){
            res.add(vdo.getURI());
        }
        return res;
    }
}
