/*
 * Builds square icon bitmaps by drawing a resource or given bitmap scaled to fit and centred, with
 * an optional multiplied tint, and builds Polaroid-style placeholder bitmaps for the loading and
 * error states. The resource-based createIcon overloads decode the resource and delegate to the
 * bitmap overload, which draws on an opaque white frame around a black square. createIconSimple
 * does the same fitting with no background on a bitmap with alpha. createBitmapLoading and
 * createBitmapError draw a square that is one shadow width smaller than three quarters of the
 * larger requested side, pass it to BP_Generic.Polaroid and recycle it afterwards.
 */
package de.brilaro.android.views.filepicker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;

import de.brilaro.android.bitmap.provider.BP_Generic;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.views.R;
import de.brilaro.core.math.UtilMath;

public class IconFactory
{

  /**
   * 
   * @param context
   *          Context
   * @param size
   *          Gibt die Größe an
   * @param colorToMultiply
   *          Farbe, die mit dem PorterDuff.Mode.MULTIPLY multipliziert wird und über das Bild gelegt wird.
   * @param iconResId
   *          Resource ID des Icons
   * @param border
   *          Rand um das Bild herum
   * @return Bitmap
   */
  public static Bitmap createIcon(Context context, int size, int colorToMultiply, int iconResId, boolean border)
  {
    // The border is 2 dip when requested and 0 otherwise; the overload without the flag always
    // asks for a border.
    int sizeOfBorder = 0;
    if (border)
      sizeOfBorder = UIProperties.dipToPix(2);

    Bitmap centerIcon = BitmapFactory.decodeResource(context.getResources(), iconResId);

    return createIcon(size, sizeOfBorder, colorToMultiply, centerIcon);
  }

  /**
   * @see {@link #createIcon(Context, int, int, int, boolean)}
   */
  public static Bitmap createIcon(Context context, int size, int colorToMultiply, int iconResId)
  {
    return createIcon(context, size, colorToMultiply, iconResId, true);
  }

  /**
   * @see {@link #createIcon(Context, int, int, int, boolean)}
   */
  public static Bitmap createIcon(int size, int sizeOfBorder, int colorToMultiply, Bitmap centerIcon)
  {
    // RGB_565 has no alpha, so the result is opaque. The white fill followed by a black rectangle
    // inset by sizeOfBorder leaves a white frame of that width; with sizeOfBorder 0 the black
    // rectangle covers the whole bitmap.
    Bitmap res = Bitmap.createBitmap(size, size, Bitmap.Config.RGB_565);
    Canvas c = new Canvas(res);

    c.drawColor(Color.WHITE);

    Paint paint = new Paint();
    paint.setColor(Color.BLACK);
    paint.setFilterBitmap(true);

    c.drawRect(sizeOfBorder, sizeOfBorder, size - sizeOfBorder, size - sizeOfBorder, paint);

    // The icon is fitted into 76 percent of the side, and the factor from fitInside is used as the
    // canvas scale.
    final int maxBitmapSize = (int) (size * 0.76f);
    final float scale = UtilMath.fitInside(centerIcon.getWidth(), centerIcon.getHeight(), maxBitmapSize,
        maxBitmapSize);
    // left and top are in scaled canvas units, because the canvas is scaled before drawing.
    // Example: size 100, a 40-pixel icon and a factor of 1.5 give 100 / 1.5 / 2 = 33.3 minus 20,
    // so left is 13. After scaling that is about 20 pixels, which centres the 60-pixel icon.
    final int left = (int) (size / scale / 2 - centerIcon.getWidth() / 2);
    final int top = (int) (size / scale / 2 - centerIcon.getHeight() / 2);

    // The scale must come after the frame is drawn and before the icon, so only the icon is
    // enlarged.
    c.scale(scale, scale);

    c.drawBitmap(centerIcon, left, top, paint);

    // -1 means no tint. The multiply covers the whole bitmap, frame included.
    if (colorToMultiply != -1)
    {
      c.drawColor(colorToMultiply, PorterDuff.Mode.MULTIPLY);
    }

    return res;
  }

  /**
   * Icon ohne Rand und Hintergrund, mit ARGB_8888
   */
  public static Bitmap createIconSimple(Context context, int size, int colorToMultiply, int iconResId)
  {
    Bitmap centerIcon = BitmapFactory.decodeResource(context.getResources(), iconResId);

    // ARGB_8888 is used and no background is painted, so everything outside the icon stays
    // transparent; the icon is fitted into the full side.
    Bitmap res = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
    Canvas c = new Canvas(res);

    Paint paint = new Paint();
    paint.setFilterBitmap(true);

    final int maxBitmapSize = (int) (size * 1f);
    final float scale = UtilMath.fitInside(centerIcon.getWidth(), centerIcon.getHeight(), maxBitmapSize,
        maxBitmapSize);

    final int left = (int) (size / scale / 2 - centerIcon.getWidth() / 2);
    final int top = (int) (size / scale / 2 - centerIcon.getHeight() / 2);

    c.scale(scale, scale);

    c.drawBitmap(centerIcon, left, top, paint);

    if (colorToMultiply != -1)
    {
      c.drawColor(colorToMultiply, PorterDuff.Mode.MULTIPLY);
    }

    return res;
  }

  public static Bitmap createBitmapLoading(Context context, int w, int h)
  {
    // Example: w 200 and h 100 give size 150; at a density where 5 dip is 5 pixels, the content
    // square is 145 pixels. The subtracted shadow width is also passed to Polaroid as extra
    // rotation space.
    int sizeShadow = UIProperties.dipToPix(5);
    int sizeBorder = UIProperties.dipToPix(2);
    int size = (int) (Math.max(w, h) * 0.75f);
    int additionalRotSpace = sizeShadow * 1;
    int maxQuadraticSize = size - additionalRotSpace;

    Bitmap content = Bitmap.createBitmap(maxQuadraticSize, maxQuadraticSize, Bitmap.Config.ARGB_8888);

    final int textSize = UIProperties.dipToPix(12);
    final String text = context.getString(R.string.filepicker_loading);

    Paint pText = new Paint();
    pText.setAntiAlias(true);
    pText.setDither(true);
    pText.setTextSize(textSize);
    pText.setColor(Color.WHITE);
    float textWidth = pText.measureText(text);


    Canvas c = new Canvas(content);
    c.drawColor(0xff222222);

    // The text is centred horizontally using its measured width, and its baseline sits half a text
    // size below the middle so it appears roughly centred vertically.
    c.drawText(text, content.getWidth() / 2 - textWidth / 2, content.getHeight() / 2 + textSize / 2, pText);

    Bitmap res = BP_Generic
        .Polaroid(content, Bitmap.Config.ARGB_8888, sizeBorder, sizeShadow, 0, 0, additionalRotSpace);
    // Only the Polaroid result is returned; the intermediate square is recycled.
    content.recycle();

    return res;
  }

  public static Bitmap createBitmapError(Context context, int w, int h)
  {
    int sizeShadow = UIProperties.dipToPix(5);
    int sizeBorder = UIProperties.dipToPix(2);
    int size = (int) (Math.max(w, h) * 0.75f);
    int additionalRotSpace = sizeShadow * 1;
    int maxQuadraticSize = size - additionalRotSpace;

    Bitmap content = Bitmap.createBitmap(maxQuadraticSize, maxQuadraticSize, Bitmap.Config.ARGB_8888);

    Canvas c = new Canvas(content);
    Paint paint = new Paint();
    paint.setColor(0xff222222);
    paint.setFilterBitmap(true);

    // The content bitmap is not filled first, so a transparent strip of border width stays along
    // its top and left. The rectangle's far corner uses size, which is larger than the content
    // side, so its right and bottom edges are clipped.
    c.drawRect(sizeBorder, sizeBorder, size - sizeBorder, size - sizeBorder, paint);

    // As in createIcon, the warning icon is fitted into 76 percent of size and centred in scaled
    // canvas units.
    final int maxBitmapSize = (int) (size * 0.76f);

    Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_action_warning_light);
    final float scale = UtilMath.fitInside(bitmap.getWidth(), bitmap.getHeight(), maxBitmapSize, maxBitmapSize);
    final int left = (int) (size / scale / 2 - bitmap.getWidth() / 2);
    final int top = (int) (size / scale / 2 - bitmap.getHeight() / 2);

    c.scale(scale, scale);

    c.drawBitmap(bitmap, left, top, paint);

    Bitmap res = BP_Generic
        .Polaroid(content, Bitmap.Config.ARGB_8888, sizeBorder, sizeShadow, 0, 0, additionalRotSpace);
    content.recycle();

    return res;
  }
}
