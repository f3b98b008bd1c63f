/*
 * Turns a photo into a framed, shadowed and rotated square. The centre square of the input is
 * drawn inside a white frame. A soft shadow is built on two sides from quarter-disc radial
 * gradients and strip-shaped linear gradients. That intermediate bitmap is then drawn rotated
 * around the centre of a larger result bitmap. The shadow direction decides whether the white
 * square starts at the origin with the shadow below and right, or starts at (sizeShadow,
 * sizeShadow) with the shadow above and left.
 */
package de.brilaro.android.bitmap.provider;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;

public class BP_Generic {
    /**
     * Direction for the shadow: bottom right
     */
    public final static int SHADOW_DIRECTION_BOTTOM_RIGHT = 0;

    /**
     * Direction for the shadow: top left
     */
    public final static int SHADOW_DIRECTION_TOP_LEFT = 1;

    /**
     * The intermediate is s + sizeShadow square and the result is s + additionalRotSpace square,
     * so additionalRotSpace should be at least sizeShadow or the drawing is clipped. For a
     * shadowDirection other than the two constants neither branch draws anything, and the result
     * holds only the blank rotated canvas. The input bitmap is not recycled here and stays with
     * the caller.
     */
    public static Bitmap Polaroid(Bitmap bmap, Bitmap.Config bType, int sizeBorder, int sizeShadow, float rot, int shadowDirection, int additionalRotSpace) {
        // s is the short edge, so an 800x600 input gives s = 600.
        final int s = Math.min(bmap.getWidth(), bmap.getHeight());

        Paint mPaint = new Paint();
        mPaint.setFilterBitmap(true);

        Paint m_pWhite = new Paint();
        m_pWhite.setColor(Color.WHITE);

        Paint m_pShadow = new Paint();
        m_pShadow.setDither(true);
        m_pShadow.setAntiAlias(true);

        Bitmap wBorders = Bitmap.createBitmap(s + sizeShadow, s + sizeShadow, bType);
        Canvas c = new Canvas(wBorders);

        // Draw shadow and photo.
        RectF rect = new RectF();

        if (shadowDirection == SHADOW_DIRECTION_TOP_LEFT) {
            c.drawRect(sizeShadow, sizeShadow, sizeShadow + s, sizeShadow + s, m_pWhite);
            // The crop is taken from the centre. For an 800x600 input with border 20: s = 600,
            // size = 560, l = 400 - 280 = 120 and t = 300 - 280 = 20. The source rectangle is
            // (120, 20, 680, 580), which lands 1:1 in the 560-pixel slot inside the white frame.
            int size = s - 2 * sizeBorder;
            int l = bmap.getWidth() / 2 - size / 2;
            int t = bmap.getHeight() / 2 - size / 2;
            Rect src = new Rect(l, t, l + size, t + size);
            rect.set(sizeShadow + sizeBorder, sizeShadow + sizeBorder, sizeShadow + s - sizeBorder, sizeShadow + s - sizeBorder);

            c.drawBitmap(bmap, src, rect, null);

            // The pieces meet exactly. Each strip runs from sizeShadow to s along its edge, and
            // each arc is a quarter disc of radius sizeShadow that fades from black at its centre.
            // The discs centred at (sizeShadow, s) and (s, sizeShadow) round off the free ends of
            // the strips, and the one at (sizeShadow, sizeShadow) fills the corner where the
            // strips meet.
            RadialGradient radialShader;

            // bottom left shadow
            radialShader = new RadialGradient(sizeShadow, s, sizeShadow, Color.BLACK, Color.TRANSPARENT, Shader.TileMode.CLAMP);
            m_pShadow.setShader(radialShader);
            rect.set(0, s - sizeShadow, sizeShadow * 2, s + sizeShadow);
            c.drawArc(rect, 90, 90, true, m_pShadow);

            // top left shadow
            radialShader = new RadialGradient(sizeShadow, sizeShadow, sizeShadow, Color.BLACK, Color.TRANSPARENT, Shader.TileMode.CLAMP);
            m_pShadow.setShader(radialShader);
            rect.set(0, 0, sizeShadow + sizeShadow, sizeShadow + sizeShadow);
            c.drawArc(rect, 180, 90, true, m_pShadow);

            // top right shadow
            radialShader = new RadialGradient(s, sizeShadow, sizeShadow, Color.BLACK, Color.TRANSPARENT, Shader.TileMode.CLAMP);
            m_pShadow.setShader(radialShader);
            rect.set(s - sizeShadow, 0, s + sizeShadow, sizeShadow * 2);
            c.drawArc(rect, -90, 90, true, m_pShadow);

            // top shadow
            LinearGradient linearShader;
            // The gradient goes from transparent at the outer edge to black at y = sizeShadow, so
            // the dark side touches the white square.
            linearShader = new LinearGradient(0, 0, 0, sizeShadow, Color.TRANSPARENT, Color.BLACK, Shader.TileMode.CLAMP);
            m_pShadow.setShader(linearShader);
            rect.set(sizeShadow, 0, s, sizeShadow);
            c.drawRect(rect, m_pShadow);

            // left shadow
            linearShader = new LinearGradient(0, 0, sizeShadow, 0, Color.TRANSPARENT, Color.BLACK, Shader.TileMode.CLAMP);
            m_pShadow.setShader(linearShader);
            rect.set(0, sizeShadow, sizeShadow, s);
            c.drawRect(rect, m_pShadow);
        }
        else if (shadowDirection == SHADOW_DIRECTION_BOTTOM_RIGHT) {
            c.drawRect(0, 0, s, s, m_pWhite);
            // The crop is the same as in the top-left branch, but the white square starts at the
            // origin and the shadow extends past it to s + sizeShadow.
            int size = s - 2 * sizeBorder;
            int l = bmap.getWidth() / 2 - size / 2;
            int t = bmap.getHeight() / 2 - size / 2;
            Rect src = new Rect(l, t, l + size, t + size);
            rect.set(sizeBorder, sizeBorder, s - sizeBorder, s - sizeBorder);
            c.drawBitmap(bmap, src, rect, null);

            // This mirrors the top-left case. Discs centred at (sizeShadow, s) and (s, sizeShadow)
            // taper the strip ends, and the one at (s, s) fills the outer bottom-right corner.
            RadialGradient radialShader;

            // bottom left shadow
            radialShader = new RadialGradient(sizeShadow, s, sizeShadow, Color.BLACK, Color.TRANSPARENT, Shader.TileMode.CLAMP);
            m_pShadow.setShader(radialShader);
            rect.set(0, s - sizeShadow, sizeShadow * 2, s + sizeShadow);
            c.drawArc(rect, 90, 90, true, m_pShadow);

            // bottom right shadow
            radialShader = new RadialGradient(s, s, sizeShadow, Color.BLACK, Color.TRANSPARENT, Shader.TileMode.CLAMP);
            m_pShadow.setShader(radialShader);
            rect.set(s - sizeShadow, s - sizeShadow, s + sizeShadow, s + sizeShadow);
            c.drawArc(rect, 0, 90, true, m_pShadow);

            // top right shadow
            radialShader = new RadialGradient(s, sizeShadow, sizeShadow, Color.BLACK, Color.TRANSPARENT, Shader.TileMode.CLAMP);
            m_pShadow.setShader(radialShader);
            rect.set(s - sizeShadow, 0, s + sizeShadow, sizeShadow * 2);
            c.drawArc(rect, -90, 90, true, m_pShadow);

            // bottom shadow
            LinearGradient linearShader;
            // This is black at the square's edge y = s and fully transparent at s + sizeShadow.
            linearShader = new LinearGradient(0, s, 0, s + sizeShadow, Color.BLACK, Color.TRANSPARENT, Shader.TileMode.CLAMP);
            m_pShadow.setShader(linearShader);
            rect.set(sizeShadow, s, s, s + sizeShadow);
            c.drawRect(rect, m_pShadow);

            // right shadow
            linearShader = new LinearGradient(s, 0, s + sizeShadow, 0, Color.BLACK, Color.TRANSPARENT, Shader.TileMode.CLAMP);
            m_pShadow.setShader(linearShader);
            rect.set(s, sizeShadow, s + sizeShadow, s);
            c.drawRect(rect, m_pShadow);
        }

        // rotate image
        Bitmap res = Bitmap.createBitmap(s + additionalRotSpace, s + additionalRotSpace, bType);
        Canvas c2 = new Canvas(res);
        // With s = 600, sizeShadow = 10 and additionalRotSpace = 40, the result is 640 square and
        // the centre is 320. The 610-pixel intermediate is drawn at 15, which leaves 15 pixels on
        // each side for the rotated corners.
        int center = res.getWidth() / 2;
        c2.rotate(rot, center, center);
        // mPaint has bitmap filtering on, which smooths the resampled pixels of the rotated
        // drawing.
        c2.drawBitmap(wBorders, center - wBorders.getWidth() / 2, center - wBorders.getHeight() / 2, mPaint);

        // Only the intermediate owned by this method is recycled, after it has been drawn into the
        // result.
        wBorders.recycle();
        return res;
    }
}
