/*
 * Wraps java.util.Base64 behind flags in the style of android.util.Base64. encodeToString picks
 * the basic or the URL alphabet, drops padding on request and then splits the text into lines.
 * decode strips whitespace and picks its decoder by URL_SAFE alone.
 */
package de.brilaro.core.codec.binary;

/**
 * Base64 with the flags of android.util.Base64: lines of 76 characters ending in a newline unless
 * NO_WRAP, no '=' padding with NO_PADDING, "-" and "_" instead of "+" and "/" with URL_SAFE.
 * Decoding skips line breaks and accepts missing padding.
 */
public final class Base64 {

   public static final int DEFAULT = 0;
   public static final int NO_PADDING = 1;
   public static final int NO_WRAP = 2;
   public static final int CRLF = 4;
   public static final int URL_SAFE = 8;
   public static final int NO_CLOSE = 16;

   private static final int LINE_LENGTH = 76;

   private Base64() {
   }

   public static String encodeToString(byte[] input, int flags) {
      java.util.Base64.Encoder encoder = (flags & URL_SAFE) != 0 ? java.util.Base64.getUrlEncoder()
               : java.util.Base64.getEncoder();
      if ((flags & NO_PADDING) != 0) {
         encoder = encoder.withoutPadding();
      }
      String s = encoder.encodeToString(input);
      // NO_WRAP returns the encoder's text as it is, with no newline at all.
      if ((flags & NO_WRAP) != 0) {
         return s;
      }
      String newline = (flags & CRLF) != 0 ? "\r\n" : "\n";
      StringBuilder sb = new StringBuilder();
      // Every line ends in the newline, the last and shorter one too: 100 characters give 76 plus
      // a newline and 24 plus a newline, and empty input gives an empty string.
      for (int i = 0; i < s.length(); i += LINE_LENGTH) {
         sb.append(s, i, Math.min(s.length(), i + LINE_LENGTH)).append(newline);
      }
      return sb.toString();
   }

   /**
    * @throws IllegalArgumentException if the text is not base64
    */
   public static byte[] decode(String str, int flags) {
      // Spaces and tabs are removed as well as CR and LF, since the JDK decoders reject them.
      String s = str.replaceAll("[\\r\\n\\t ]", "");
      java.util.Base64.Decoder decoder = (flags & URL_SAFE) != 0 ? java.util.Base64.getUrlDecoder()
               : java.util.Base64.getDecoder();
      return decoder.decode(s);
   }
}
