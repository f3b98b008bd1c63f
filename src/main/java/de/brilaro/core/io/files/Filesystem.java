package de.brilaro.core.io.files;

import de.brilaro.core.concurrent.ReentrantReadWriteLockManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.util.UUID;

/**
 * Each operation takes a per-File lock from the lock manager. Writers lock the paths they change
 * and readers lock the paths they only inspect.
 */
public class Filesystem extends ReentrantReadWriteLockManager<File> {

    private static Filesystem sInstance;

    private Filesystem() {

    }

    @Override
    protected File getParent(File f) {
        // Returns null for a path with no parent component.
        return f.getParentFile();
    }

    @Override
    protected boolean entityExists(File f) {
        return f.exists();
    }

    public static Filesystem getInstance() {
        // The instance is created lazily on the first call and reused afterwards.
        if (sInstance == null)
            sInstance = new Filesystem();
        return sInstance;
    }

    /**
     * Rekursives Löschen von Dateien und Ordnern.
     * <p/>
     * <b>Warnung!</b> Es wird keinerlei Einschränkung oder Nachfrage gemacht: Es wird alles gelöscht.
     * <p>
     * Jede Datei wird nur während ihres eigenen Löschens gesperrt.
     *
     * @return true Es wurde alles gelöscht - sonst false
     */
    public boolean deleteRecursive(File file) {
        // Children go first because File.delete fails on a non-empty directory. listFiles returns
        // null for a plain file or an unreadable folder, which ends the recursion.
        final File[] files = file.listFiles();
        if (files != null) {
            for (File each : files)
                deleteRecursive(each);
        }

        // The lock is taken only after the children are gone, so at most one lock is held at a
        // time. A child that could not be deleted makes this delete return false.
        lockWrite(file);
        try {
            return file.delete();
        } finally {
            unlockWrite(file);
        }
    }

    public boolean delete(final File f) {
        lockWrite(f);
        try {
            return f.delete();
        } finally {
            unlockWrite(f);
        }
    }

    public void createNewFile(final File f) throws IOException {
        lockWrite(f);
        try {
            f.createNewFile();
        } finally {
            unlockWrite(f);
        }
    }

    public boolean exists(final File f) {
        lockRead(f);
        try {
            return f.exists();
        } finally {
            unlockRead(f);
        }
    }

    /**
     * @see File#renameTo(File)
     */
    public boolean rename(final File f, final File renameTo) {
        // The source is locked before the target, and the locks are released in reverse order.
        lockWrite(f);
        try {
            lockWrite(renameTo);
            try {
                return f.renameTo(renameTo);
            } finally {
                unlockWrite(renameTo);
            }
        } finally {
            unlockWrite(f);
        }
    }

    /**
     * Same functionality as {@link File#renameTo(java.io.File)},
     * but silently overwrites {@code target}, if exists
     */
    public boolean replace(final File src, final File target) {
        lockWrite(src);

        try {
            lockWrite(target);
            try {
                // The delete result is ignored, so renameTo does not run into an existing target.
                target.delete();
                return src.renameTo(target);
            } finally {
                unlockWrite(target);
            }
        } finally {
            unlockWrite(src);

        }
    }

    public boolean mkDirs(final File f) {
        lockWrite(f);
        try {
            // mkdirs returns false when the path already exists, so an existing path still counts
            // as success.
            return f.mkdirs() || f.exists();
        } finally {
            unlockWrite(f);
        }
    }

    public void copyFile(File src, File dst) throws IOException {
        // The source is read-locked and the destination write-locked, and both are released in
        // reverse order.
        lockRead(src);
        try {
            lockWrite(dst);
            try {
                FileInputStream fin = new FileInputStream(src);
                try {
                    FileOutputStream fout = new FileOutputStream(dst);
                    try {
                        FileChannel fcin = fin.getChannel();
                        FileChannel fcout = fout.getChannel();
                        long size = fcin.size();
                        long pos = 0;
                        while (pos < size) {
                            pos += fcin.transferTo(pos, size - pos, fcout);
                        }
                    } finally {
                        fout.close();
                    }
                } finally {
                    fin.close();
                }
            } finally {
                unlockWrite(dst);
            }
        } finally {
            unlockRead(src);
        }
    }

    public void writeToFile(final InputStream in, final File dst) throws IOException {
        if (in == null || dst == null) {
            throw new IllegalArgumentException();
        }
        lockWrite(dst);
        try {
            // An existing dst is truncated. The input stream is read to its end but is not closed
            // here.
            FileOutputStream out = new FileOutputStream(dst);
            try {
                // Transfer bytes from in to out
                byte[] buf = new byte[32768];
                int len;
                while ((len = in.read(buf)) != -1) {
                    out.write(buf, 0, len);
                }
            } finally {
                out.close();
            }
        } finally {
            unlockWrite(dst);
        }
    }

    public void copyDir(File srcDir, File destDir) throws IOException {
        // Both directories must already exist. Only nested folders are created below.
        if (!srcDir.isDirectory()) {
            throw new IOException("srcDir not a directory " + srcDir);
        }
        if (!destDir.isDirectory()) {
            throw new IOException("dstDir not a directory " + destDir);
        }

        File[] files = srcDir.listFiles();

        // If files is null, then this is not a folder (maybe file is not
        // existing or you do not have the permission).
        if (files == null) {
            throw new IOException("folder not accessible " + srcDir);
        }

        for (File f : files) {
            File newDestDir = new File(destDir, f.getName());
            if (f.isDirectory()) {
                // The subfolder is created first, because the recursive call requires an existing
                // destination directory.
                newDestDir.mkdir();
                copyDir(f, newDestDir);
            } else {
                // Each file is locked separately, so no lock covers the whole tree.
                copyFile(f, newDestDir);
            }
        }
    }

    private static String nextUID() {
        return UUID.randomUUID().toString();
    }

    /**
     * Creates the File in the given parent directory. If the file
     * already exists a new UUID-File is created.
     *
     * @param directory if true it creates a unique directory
     *                  otherwise a new file is created.
     * @return The unique file/directory
     * @throws IOException if not able to create the file/directory
     */
    public static File createUniqueFile(final File parent, boolean directory) throws IOException {
        // Find next free file in parent directory:
        File file = new File(parent, Filesystem.nextUID());

        // New UUIDs are drawn until one names no existing entry.
        while (file.exists()) {
            file = new File(parent, Filesystem.nextUID());
        }

        // Creates the file/directory
        if (directory) {
            if (Filesystem.getInstance().mkDirs(file)) {
                return file;
            } else {
                throw new IOException("not able to directory: " + file);
            }
        } else {
            // This bypasses the lock manager. It returns false if the name was taken after the
            // exists check.
            if (file.createNewFile()) {
                return file;
            } else {
                throw new IOException("not able to create file: " + file);
            }
        }
    }

}
