/*
 * Holds either an Android string resource id or a literal char sequence and turns it into a String
 * only when getText is given a Context.
 */
package de.brilaro.android.core.ui;

import android.content.Context;

/**
 * A helper class to create readonly a String compatible object from an android internal string resource or
 * just from a string
 *
 */
public class TextRes
{
   private final CharSequence text;
   private final Integer resourceId;

   private TextRes(Integer res)
   {
      this.resourceId = res;
      this.text = null;
   }

   private TextRes(CharSequence text)
   {
      this.resourceId = null;
      this.text = text;
   }

   /**
    * Chooses the kind by runtime type: an Integer is a resource id, a CharSequence is text, and
    * anything else is rejected; null matches neither type and fails on getClass.
    */
   private TextRes(Object obj)
   {
      if (obj instanceof Integer)
      {
         this.resourceId = (Integer) obj;
         this.text = null;
      }
      else if (obj instanceof CharSequence)
      {
         this.text = (CharSequence) obj;
         this.resourceId = null;
      }
      else
      {
         throw new UnsupportedOperationException("Unsupported class " + obj.getClass());
      }
   }

   public static TextRes from(int res)
   {
      return new TextRes(res);
   }

   public static TextRes from(CharSequence text)
   {
      return new TextRes(text);
   }

   /**
    * An Integer passed here resolves exactly like from(int).
    */
   public static TextRes from(Object objOrRes)
   {
      return new TextRes(objOrRes);
   }

   /**
    * A resource id takes precedence and is the only case that needs ctx; with neither value set
    * the result is null.
    */
   public String getText(Context ctx)
   {
      return this.resourceId == null ? text == null ? null : text.toString() : ctx.getString(resourceId);

   }
}
