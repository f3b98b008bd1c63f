/*
 * Checked exception that XMLElement throws when an attribute cannot be parsed as a number; every
 * constructor passes its message or cause to Exception.
 */
package de.brilaro.core.xml.dom;

public class FormatException extends Exception 
{

   private static final long serialVersionUID = 2458379658322097890L;

   public FormatException() 
   {
      super();
   }

   public FormatException(String detailMessage, Throwable throwable) 
   {
      super(detailMessage, throwable);
   }

   public FormatException(String detailMessage) 
   {
      super(detailMessage);
   }

   public FormatException(Throwable throwable) 
   {
      super(throwable);
   }

}
