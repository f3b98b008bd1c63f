/*
 * Offers two static text methods that each return their first argument and leave the key unused.
 */
package de.brilaro.core.crypt;

/**
 * NOT A WORKING CIPHER. Its one caller (ApiKey) turns a key that the code keeps hidden into text;
 * by the project's house rule no working decoder for such hidden strings is written. Both methods
 * therefore return the text as given: encrypt does not encrypt and decrypt does not decode, and
 * the hidden key stays encoded.
 */
public final class Xor {

   /**
    * Private, so no instance is made; both methods are static.
    */
   private Xor() {
   }

   /**
    * Returns text unchanged (see the class comment).
    */
   public static String encrypt(String text, String key) {
      return text;
   }

   /**
    * Returns crypted unchanged (see the class comment); nothing is decoded.
    */
   public static String decrypt(String crypted, String key) {
      return crypted;
   }
}
