/*
 * Writes one Serializable object to a file and reads one back, each through a file stream wrapped
 * in a buffer and an object stream, closed innermost first so buffered bytes are flushed before
 * the file closes.
 */
package de.brilaro.core.io.serialization;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Utility Klasse zur Arbeit mit Objekt Serialisierung.
 * Reicht mittels readObject nahezu alle Ausnahmen weiter.
 */
public class UtilSerialize {

    private UtilSerialize() {
    }

    public static void serialize(final File f, final Serializable obj) throws IOException {
        // Creates or truncates the file, so any previous content is replaced.
        FileOutputStream fos = new FileOutputStream(f);
        try {
            BufferedOutputStream bos = new BufferedOutputStream(fos);
            try {
                ObjectOutputStream out = new ObjectOutputStream(bos);

                try {
                    out.writeObject(obj);
                } finally {
                    out.close();
                }
            } finally {
                bos.close();
            }
        } finally {
            fos.close();
        }
    }

    public static Object deserialize(final File f) throws IOException, ClassNotFoundException {
        FileInputStream fin = new FileInputStream(f);
        try {
            BufferedInputStream bin = new BufferedInputStream(fin);
            try {
                // The constructor reads the stream header at once, so an empty or non-serialized
                // file fails here with an IOException.
                ObjectInputStream in = new ObjectInputStream(bin);
                try {
                    // Returns the first object in the file; any further objects are not read.
                    return in.readObject();
                } finally {
                    in.close();
                }
            } finally {
                bin.close();
            }
        } finally {
            fin.close();
        }
    }

}
