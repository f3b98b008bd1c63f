/*
 * Unchecked exception for image decoding failures; each constructor only forwards its message, its
 * cause and, in the last one, the suppression and stack-trace flags to RuntimeException.
 */
package de.brilaro.graphics;

public class ImageDecoderException extends RuntimeException

{
   public ImageDecoderException()
   {
      super();
   }

   public ImageDecoderException(String mes)
   {
      super(mes);
   }

   public ImageDecoderException(String mes, Throwable cause)
   {
      super(mes, cause);
   }

   public ImageDecoderException(Throwable cause)
   {
      super(cause);
   }

   public ImageDecoderException(String mes, Throwable cause,
            boolean enableSupression, boolean writableStackTrace)
   {
      super(mes, cause, enableSupression, writableStackTrace);
   }
}
