package de.brilaro.core.log;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Represents the logging mechanism.
 *  Right know uses slf4j (Simple Logging Facade for Java) as implementation
 */
public class Log
{
   private final Logger mLogger;

   /**
    * Private: instances come only from getLogger.
    */
   private Log(Class<?> clazz)
   {
      mLogger = LoggerFactory.getLogger(clazz);
   }


   /** @see org.slf4j.Logger#debug */
   public void d(String msg)
   {
      mLogger.debug(msg);
   }

   /** @see org.slf4j.Logger#warn */
   public void w(String msg)
   {
      mLogger.warn(msg);
   }

   /** @see org.slf4j.Logger#error */
   public void e(String msg)
   {
      mLogger.error(msg);
   }

   /** Writes this tracing msg
    */
   public void t(String msg)
   {
      mLogger.trace(msg);
   }

   /** Writes this tracing msg
    *
    * @param t Throwable object such as Exception, RuntimeException that has caused this trace
    */
   public void t(String msg, Throwable t)
   {
      mLogger.trace(msg, t);
   }


   /** Creates a logger to log the facet for source of the given clazz (class).
    *
    * @param clazz class that wants to use the logger
    * @return a Log facet to wrap the details of the logging mechanism to use
    */
   public static Log getLogger(Class<?> clazz)
   {
      Log logger = new Log(clazz);
      return logger;
   }


   /** Writes this debug msg for source of the given class.
    */
   public static void d(Class<?> c, String msg)
   {
      // Looks up the slf4j logger on every call; getLogger keeps one instance for repeated use.
      LoggerFactory.getLogger(c).debug(msg);
   }

   /** Writes this warning msg for source of the given class. It is to indicate / label those that potentially can
    *  cause an error
    */
   public static void w(Class<?> c, String msg)
   {
      LoggerFactory.getLogger(c).warn(msg);
   }

   /** Writes this warning msg for source of the given class. It is to indicate / label those that potentially can
    *  cause an error
    *
    * @param t Throwable object such as Exception, RuntimeException that has caused this warning
    */
   public static void w(Class<?> c, String msg, Throwable t)
   {
      LoggerFactory.getLogger(c).warn(msg, t);
   }

   /** Writes this warning msg for source of the given class. It is to indicate / label those that potentially can
    *  cause an error
    *
    * @param objects Array of Objects that payload of the warning
    */
   public static void w(Class<?> c, Object... objects)
   {

      // For a String followed by a Throwable, overload resolution picks w(Class, String,
      // Throwable) instead, so the stack trace is logged; this varargs form takes the other
      // argument lists.
      LoggerFactory.getLogger(c).warn(Log.toString(objects));
   }

   /** Writes this error msg for source of the given class.
    */
   public static void e(Class<?> c, String msg)
   {
      LoggerFactory.getLogger(c).error(msg);
   }

   /** Writes this error msg for source of the given class.
    *
    * @param t Throwable object such as Exception, RuntimeException that has caused this warning
    */
   public static void e(Class<?> c, String msg, Throwable t)
   {
      LoggerFactory.getLogger(c).error(msg, t);
   }

   /** Writes this error msg for source of the given class.
    *
    * @param t Throwable object such as Exception, RuntimeException that has caused this trace
    */
   public static void e(Class<?> c, Throwable t, String msg)
   {
      // Same as e(Class, String, Throwable) with the arguments in the other order.
      LoggerFactory.getLogger(c).error(msg, t);
   }


   /** Writes this error exception for source of the given class.
    *
    * @param t Throwable object such as Exception, RuntimeException that has caused this trace
    */
   public static void e(Class<?> c, Throwable t)
   {
      // Logs an empty message, so only the throwable and its stack trace carry information.
      LoggerFactory.getLogger(c).error("", t);
   }


   /** Writes this tracing msg for source of the given class
    */
   public static void t(Class<?> c, String msg)
   {
      LoggerFactory.getLogger(c).trace(msg);
   }


   /**
    * Joins the toString results with no separator and skips null elements, e.g. {"a", null, 1}
    * gives "a1". A null or empty array, or a single null element, gives an empty string.
    */
   private static String toString(Object[] obj)
   {
      String result = "";

      if (obj == null)
      {
         result = "";
      }
      else
      {
         int l = obj.length;
         if (l == 0)
         {
            result = "";
         }
         else if (l == 1)
         {
            if (obj[0] == null)
            {
               result = "";
            }
            else
            {
               result = obj[0].toString();
            }

         }
         else
         {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < l; i++)
            {
               Object o = obj[i];
               if (o != null)
               {
                  sb.append(o.toString());
               }
            }

            result = sb.toString();
         }

      }
      return result;
   }
}
