/*
 * Unchecked exception whose message names the requested operation class and the class of the
 * object lacking it.
 */
package de.brilaro.vfs;

public class UnkownAbstractionException extends RuntimeException
{
   private static final long serialVersionUID = 7909899229619776531L;

   public UnkownAbstractionException(Object parent,Class<?> c)
   {
      super("Operation "+c.getName()+" is unkown to "+parent.getClass().getName());
   }
}
