package de.brilaro.core.math;

import de.brilaro.core.graphics.Rect;

/**
 * Static helpers for angles between vectors, overlap tests of four-corner shapes, and scale
 * factors for fitting one size into another.
 */
public class UtilMath {
	/**
	 * Multiply millimetres by this to get inches: 25.4 mm gives 1.0.
	 */
	public static final float MM_TO_INCH = (float) (1 / 25.4);
	/**
	 * These two sum to about 1 and split a length into roughly 38.2% and 61.8%.
	 */
	public final static float GOLDEN_RATION_LOWER = 0.38196602f;
	public final static float GOLDEN_RATION_UPPER = 0.618034f;

	/**
	 * Angle in degrees at the pivot between the rays to p1 and p2. Both rays are made relative to
	 * the pivot, then the vector overload does the work.
	 */
	public final static double getAgle(float pivotX, float pivotY, float p1x,
			float p1y, float p2x, float p2y) {
		// pivot nach p1
		float r1x = p1x - pivotX;
		float r1y = p1y - pivotY;
		// pivot nach p2
		float r2x = p2x - pivotX;
		float r2y = p2y - pivotY;
		return getAgle(r1x, r1y, r2x, r2y);
	}

	/**
	 * Each line becomes a direction vector (first point minus second), then the vector overload
	 * measures the angle between them.
	 */
	public final static double getAgle(float l1p1X, float l1p1Y, float l1p2x,
			float l1p2y, float l2p1x, float l2p1y, float l2p1, float l2p2) {
		// l1p2 nach l1p1
		float r1x = l1p1X - l1p2x;
		float r1y = l1p1Y - l1p2y;
		// l2p2 nach l2p1
		float r2x = l2p1x - l2p1;
		float r2y = l2p1y - l2p2;
		return getAgle(r1x, r1y, r2x, r2y);
	}

	public final static double getAgle(float r1x, float r1y, float r2x,
			float r2y) {
		// senkrechter auf r1:
		float orthoX = r1y;
		float orthoY = -r1x;

		// Skalarprodukt von r1 und r2
		float numerator2 = r1x * r2x + r1y * r2y;
		// Uses the absolute cosine, so acos gives 0..90; the branch below maps obtuse pairs to
		// 90..180. For example, r1=(1,0) and r2=(-1,1) give a dot product of -1 and |cos| 0.707,
		// so 45 becomes 135.
		double d = Math.abs(numerator2)
				/ (Math.sqrt(r1x * r1x + r1y * r1y) * Math.sqrt(r2x * r2x
						+ r2y * r2y));
		/*
		 * Wir müssen in extremfällen prüfen, ob es > 1 wird. (sollte
		 * theoretisch nicht passieren, aber ab und an passiert es doch. In
		 * diesem Fall muss der Winkel 0 o. 180 sein
		 */
		if (d > 1d) {
			d = 1d;
		} else if (d < -1d) {
			d = -1d;
		}
		d = Math.acos(d) * (180 / Math.PI);
		if (numerator2 < 0) {
			d = 180 - d;
		}
		// The sign of c picks the turning side, and a positive c makes the result negative.
		float c = (orthoX * r2x + orthoY * r2y);
		if (c > 0) {
			d = -d;
		}
		return d;
	}

	/**
	 * Hinweis: Spezialfälle werden nicht korrekt behandelt, das stimmt zwar,
	 * wird aber der algorithmus auch gar nicht benötigen.
	 * 
	 * Prüft auf den Schnitt konvexer Vierecke nach der SAT-Methode
	 * 
	 * @param ra
	 *            das Array der Points, die A definieren (4 * 2 * Floeat)
	 */
	public final static boolean areRectsColliding(float[] ra, float[] rb) {

		// orthogonale Achsen bestimmen

		float a1x = ra[2] - ra[0]; // nehme Vektor 2-1
		float a1y = ra[3] - ra[1]; // nehme Vektor 2-1

		float a2x = ra[2] - ra[6]; // nehme Vektor 2-4
		float a2y = ra[3] - ra[7]; // nehme Vektor 2-4

		float a3x = rb[0] - rb[4]; // nehme Vektor 1-3
		float a3y = rb[1] - rb[5]; // nehme Vektor 1-3

		float a4x = rb[0] - rb[2]; // nehme Vektor 1-2
		float a4y = rb[1] - rb[3]; // nehme Vektor 1-2

		// Each array holds 8 floats, the x/y pairs of corners 1 to 4 in order, and indices up to 7
		// are read. Edges of both shapes serve as test axes, and && stops at the first axis
		// without overlap.
		return isAxisCollision(ra, rb, a1x, a1y)
				&& isAxisCollision(ra, rb, a2x, a2y)
				&& isAxisCollision(ra, rb, a3x, a3y)
				&& isAxisCollision(ra, rb, a4x, a4y);

	}

	/**
	 * Projects all four corners of each shape onto the axis and compares the resulting min/max
	 * intervals.
	 */
	private final static boolean isAxisCollision(float[] ra, float[] rb,
			float ax, float ay) {
		// für diese Achse mittels Skalarprodukt die Projektionen beider
		// Vierecke errechnen (a aus rb, b aus ra)
		int aScalarMax = GenerateScalar(rb[0], rb[1], ax, ay);
		int aScalarMin = aScalarMax;
		int tScalar = GenerateScalar(rb[2], rb[3], ax, ay);
		aScalarMin = Math.min(aScalarMin, tScalar);
		aScalarMax = Math.max(aScalarMax, tScalar);
		tScalar = GenerateScalar(rb[4], rb[5], ax, ay);
		aScalarMin = Math.min(aScalarMin, tScalar);
		aScalarMax = Math.max(aScalarMax, tScalar);
		tScalar = GenerateScalar(rb[6], rb[7], ax, ay);
		aScalarMin = Math.min(aScalarMin, tScalar);
		aScalarMax = Math.max(aScalarMax, tScalar);

		int bScalarMax = GenerateScalar(ra[0], ra[1], ax, ay);
		int bScalarMin = bScalarMax;
		tScalar = GenerateScalar(ra[2], ra[3], ax, ay);
		bScalarMin = Math.min(bScalarMin, tScalar);
		bScalarMax = Math.max(bScalarMax, tScalar);
		tScalar = GenerateScalar(ra[4], ra[5], ax, ay);
		bScalarMin = Math.min(bScalarMin, tScalar);
		bScalarMax = Math.max(bScalarMax, tScalar);
		tScalar = GenerateScalar(ra[6], ra[7], ax, ay);
		bScalarMin = Math.min(bScalarMin, tScalar);
		bScalarMax = Math.max(bScalarMax, tScalar);

		/*
		 * jetzt wird a[min] mit a[max] und danach b[min] mit b[max] verglichen:
		 * a[min]<=b[max] && a[max]>=b[max] -> k kollision b[min]<=a[max] &&
		 * b[max]>=a[max] -> kkollision
		 * 
		 * !(a[min]<=b[max] && a[max]>=b[max]) -> keine kollision
		 * !(b[min]<=a[max] && b[max]>=a[max]) -> keine kollision
		 * (!(a[min]<=b[max] && a[max]>=b[max]))&&(!(b[min]<=a[max] &&
		 * b[max]>=a[max])) -> keine kollision
		 * (!((a[min]<=b[max]) || (a[max]>=b[max])))&&(!((b[min]<=a[max]) ||
		 * (b[max]>=a[max]))) -> keine kollision
		 * ((a[min]>b[max]) || (a[max]<b[max]))&&((b[min]>a[max]) ||
		 * (b[max]<a[max])) -> keine kollision
		 */
		return !(((aScalarMin > bScalarMax) || (aScalarMax < bScalarMax)) && ((bScalarMin > aScalarMax) || (bScalarMax < aScalarMax)));
	}

	/**
	 * Algebraically equals c·a, and the int cast truncates toward zero. For example, c=(3,4) and
	 * a=(1,0) give 3. A zero-length axis yields NaN, which the cast turns into 0.
	 */
	private final static int GenerateScalar(float cx, float cy, float ax,
			float ay) {
		/*
		 * Man spiegele c auf a. Das Skalarprodukt liefert also die Länge
		 * cp=ap*scalar; (ap=p*a) cp*a=scalar a (denominator)
		 */
		float aNumerator = cx * ax + cy * ay;
		float aDenominator = ax * ax + ay * ay;
		float aDivisionResult = aNumerator / aDenominator;
		float cpx = aDivisionResult * ax;
		float cpy = aDivisionResult * ay;

		return (int) (ax * cpx + ay * cpy);
	}

	/**
	 * Returns the smaller ratio, so the source fits fully inside. For example, 200x100 into
	 * 100x100 gives 0.5. A zero source side gives Infinity.
	 */
	public final static float fitInside(int srcWidth, int srcHeight,
			int targetWidth, int targetHeight) {
		return Math.min(targetWidth / (float) srcWidth, targetHeight
				/ (float) srcHeight);
	}

	/**
	 * Returns the larger ratio, so the source covers the target. For example, 200x100 into 100x100
	 * gives 1.0.
	 */
	public final static float fitOutside(int srcWidth, int srcHeight,
			int targetWidth, int targetHeight) {
		return Math.max(targetWidth / (float) srcWidth, targetHeight
				/ (float) srcHeight);
	}

	/**
	 * Special function because it has to work for floats
	 */
	public final static float fitInside(float srcWidth, float srcHeight,
			float targetWidth, float targetHeight) {
		return Math.min(targetWidth / srcWidth, targetHeight / srcHeight);
	}

	/**
	 * Stores in res an absolute Rect (center and aspect ratio maintained) which
	 * represents the visible rectangle without stretching. This means, that
	 * both cropping and centering of the original is applied.
	 */
	public static void fitOutsideCenter(int srcWidth, int srcHeight,
			float dstWidth, float dstHeight, Rect res) {
		// Float destination sizes are truncated toward zero before delegating.
		fitOutsideCenter(srcWidth, srcHeight, (int) dstWidth, (int) dstHeight,
				res);
	}

	/**
	 * Stores in res an absolute Rect (center and aspect ratio maintained) which
	 * represents the visible rectangle without stretching. This means, that
	 * both cropping and centering of the original is applied.
	 */
	public static void fitOutsideCenter(int srcWidth, int srcHeight,
			int dstWidth, int dstHeight, Rect res) {
		// The result is in source pixel coordinates. For example, src 400x200 and dst 100x100 give
		// w=200 and h=200, placed at (100,0,300,200).
		float aspectRatioSrc = srcWidth / (float) srcHeight; // source image ar
		float aspectRatioDst = dstWidth / (float) dstHeight; // destination ar

		int w;
		int h;

		if (aspectRatioDst < aspectRatioSrc) { // narrower than source?
			// construct a rect with the destination aspectratio, cropped in width
			w = (int) (srcWidth * (aspectRatioDst / aspectRatioSrc));
			h = srcHeight;
		} else {// wider than source
			// construct a rect with the destination aspectratio, cropped in height
			w = srcWidth;
			// This equals srcWidth*dstHeight/dstWidth. For example, src 100x200 and dst 200x100
			// give h=50.
			h = (int) (srcHeight * (dstHeight / (float) dstWidth) * aspectRatioSrc);
		}

		res.set(0, 0, w, h);
		int l = srcWidth / 2 - w / 2;
		int t = srcHeight / 2 - h / 2;
		res.set(l, t, l + w, t + h);

	}
}
