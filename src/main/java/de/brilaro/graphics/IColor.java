/*
 * Declares conversions between packed ARGB integers, single color components and parsed color
 * strings.
 */
package de.brilaro.graphics;

public interface IColor
{
   int parseColor(String colorString);

   int argb(int a, int r, int g, int b);

   int rgb(int r, int g, int b);

   int red(int argb);

   int blue(int argb);

   int green(int argb);

   int alpha(int argb);
}
