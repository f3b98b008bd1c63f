package de.brilaro.core.log;

public class UtilLog
{
   /** It returns the call stack of the current thread at the moment of the invocation
    *
    * @param traceName labels the trace
    * @return a call stack in the following format:
    * <pre>
    *                  actualStackTrace starts at:
    *                  android.app.Activity.performCreate(Activity.java:4465)
    *                  android.app.Instrumentation.callActivityOnCreate(Instrumentation.java:1049)
    *                  ...
    *                  android.os.Handler.dispatchMessage(Handler.java:99)
    *                  android.os.Looper.loop(Looper.java:123)
    *                  ...
    *                  dalvik.system.NativeStart.main(Native Method)
    * </pre>
    */
   public static String getCurrentCallStack(String traceName)
   {
      String NEW_LINE = System.getProperty("line.separator");
      StringBuilder result = new StringBuilder("");
      StackTraceElement[] trace = Thread.currentThread().getStackTrace();
      // The header ends with "\n" while each frame line ends with the platform line separator, so
      // the two can differ.
      result.append(traceName + " starts at:" + "\n");

      // skip the first two frames (getStackTrace and this method)
      for (int i = 0; i < trace.length; i++)
      {
         // With fewer than three frames only the header is returned.
         if (i >= 2)
         {
            StackTraceElement element = trace[i];
            result.append(element);
            result.append(NEW_LINE);
         }
      }

      return result.toString();
   }


   /** Utility to put stack trace into the debug log:
    *
    * @param aThrowable the throwable to describe
    * @return String obtained from the provided Exception Object, with its stack trace and the chain of causes,
    * or "no throwable" if it is null
    */
   public static String toString(Throwable aThrowable)
   {
      String result = "";
      String NEW_LINE = System.getProperty("line.separator");
      if (aThrowable == null)
      {
         result = "no throwable";
      }
      else
      {
         StringBuilder resultBuilder = new StringBuilder("");
         resultBuilder.append(aThrowable.toString());
         resultBuilder.append(NEW_LINE);

         //add each element of the stack trace
         for (StackTraceElement element : aThrowable.getStackTrace())
         {
            resultBuilder.append(element);
            resultBuilder.append(NEW_LINE);
         }

         Throwable cause = aThrowable;
         // The loop starts at aThrowable itself, so its frames are listed twice: once unindented
         // above, once indented under its own "Caused by:" line.
         while (cause != null)
         {
            resultBuilder.append("Caused by: ").append(cause.toString());
            resultBuilder.append(NEW_LINE);

            for (StackTraceElement element : cause.getStackTrace())
            {
               resultBuilder.append("     ").append(element);
               resultBuilder.append(NEW_LINE);
            }
            // Two blank lines separate each throwable's block from the next.
            resultBuilder.append(NEW_LINE);
            resultBuilder.append(NEW_LINE);

            // Ends when a throwable reports no cause; getCause returns null when the cause is
            // unset or is the throwable itself.
            cause = cause.getCause();
         }
         result = resultBuilder.toString();
      }
      return result;
   }
}
