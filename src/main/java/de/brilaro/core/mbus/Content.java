/*
 * Holds an object as its Java serialization bytes: fromSerializable writes it once through an
 * ObjectOutputStream, and getSerializable reads a new object back from those bytes on each call.
 */
package de.brilaro.core.mbus;

import de.brilaro.core.io.ByteArrayOutputStream;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class Content
{
   private final byte[] payload;

   private Content(byte[] data)
   {
      this.payload = data;
   }

   public static Content fromSerializable(Serializable obj) throws IOException
   {
      ByteArrayOutputStream bout = new ByteArrayOutputStream();
      ObjectOutputStream out = new ObjectOutputStream(bout);
      out.writeObject(obj);
      // Closing flushes the object stream's buffered data before the bytes are taken.
      out.close();
      return new Content(bout.toByteArray());
   }

   public Serializable getSerializable() throws IOException, ClassNotFoundException
   {
      ByteArrayInputStream bin = new ByteArrayInputStream(payload);
      ObjectInputStream in = new ObjectInputStream(bin);

      return (Serializable) in.readObject();
   }
}
