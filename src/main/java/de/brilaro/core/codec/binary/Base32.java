/*
 * Converts bytes to and from Base32 text by streaming bits through an int buffer: encode emits one
 * character per 5 bits and decode one byte per 8 bits. Encode fills the last partial group with
 * zeros. Decode rejects lengths and leftover bits that encode could not produce.
 */
package de.brilaro.core.codec.binary;

/**
 * Base32 with the RFC 4648 alphabet (A-Z, 2-7) and without padding, so the text is safe as a file
 * name, also on file systems that ignore case (decode accepts lower case too).
 */
public final class Base32 {

   private static final char[] ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567".toCharArray();

   private Base32() {
   }

   public static String encode(byte[] data) {
      // The capacity is ceil(8n/5), the exact output length: 2 bytes give (16+4)/5 = 4 characters.
      StringBuilder sb = new StringBuilder((data.length * 8 + 4) / 5);
      int buffer = 0;
      int bits = 0;
      for (byte b : data) {
         buffer = (buffer << 8) | (b & 0xff);
         bits += 8;
         while (bits >= 5) {
            bits -= 5;
            sb.append(ALPHABET[(buffer >> bits) & 31]);
         }
      }
      if (bits > 0) {
         // The 1 to 4 leftover bits are padded with zeros on the right: one byte leaves 3 bits,
         // shifted by 2, for a second character.
         sb.append(ALPHABET[(buffer << (5 - bits)) & 31]);
      }
      return sb.toString();
   }

   /**
    * @throws IllegalArgumentException if the text holds a character outside the alphabet or has a
    *            length no encoding gives
    */
   public static byte[] decode(String s) {
      int len = s.length();
      int rest = len % 8;
      // Lengths of 1, 3 or 6 mod 8 cannot come from whole bytes: 3 characters hold 15 bits, more
      // than one byte needs and too few for two bytes, whose encoding takes 4 characters.
      if (rest == 1 || rest == 3 || rest == 6) {
         throw new IllegalArgumentException("not a base32 length: " + s);
      }
      // 5 bits per character, divided by 8 and rounded down: 4 characters give 20 bits and so 2
      // bytes.
      byte[] out = new byte[len * 5 / 8];
      int buffer = 0;
      int bits = 0;
      int pos = 0;
      for (int i = 0; i < len; i++) {
         char c = s.charAt(i);
         int v;
         if (c >= 'A' && c <= 'Z') {
            v = c - 'A';
         } else if (c >= 'a' && c <= 'z') {
            v = c - 'a';
         } else if (c >= '2' && c <= '7') {
            v = c - '2' + 26;
         } else {
            throw new IllegalArgumentException("not a base32 character '" + c + "' in " + s);
         }
         buffer = (buffer << 5) | v;
         bits += 5;
         if (bits >= 8) {
            bits -= 8;
            out[pos++] = (byte) (buffer >> bits);
         }
      }
      // The padding bits that encode adds are zero, so nonzero leftovers would let two different
      // texts decode to the same bytes.
      if ((buffer & ((1 << bits) - 1)) != 0) {
         throw new IllegalArgumentException("trailing bits in " + s);
      }
      return out;
   }
}
