package de.brilaro.android.bitmap;

/**
 * A 4x5 colour matrix (rows red, green, blue, alpha; columns r, g, b, a and offset), laid out like
 * android.graphics.ColorMatrix, for the native colour effects.
 */
public class ColorSpaceMatrix {
	// luminance weights of the grey axis the hue is rotated around
	private static final float LUM_R = 0.213f;
	private static final float LUM_G = 0.715f;
	private static final float LUM_B = 0.072f;

	private final float[] mMatrix = new float[20];

	public void identity() {
		java.util.Arrays.fill(mMatrix, 0);
		mMatrix[0] = mMatrix[6] = mMatrix[12] = mMatrix[18] = 1;
	}

	/**
	 * Sets the matrix to a rotation of the hue by the given degrees, keeping the luminance.
	 */
	public void setHue(float degrees) {
		final double rad = Math.toRadians(degrees);
		final float c = (float) Math.cos(rad);
		final float s = (float) Math.sin(rad);
		identity();
		mMatrix[0] = LUM_R + c * (1 - LUM_R) - s * LUM_R;
		mMatrix[1] = LUM_G - c * LUM_G - s * LUM_G;
		mMatrix[2] = LUM_B - c * LUM_B + s * (1 - LUM_B);
		mMatrix[5] = LUM_R - c * LUM_R + s * 0.143f;
		mMatrix[6] = LUM_G + c * (1 - LUM_G) + s * 0.140f;
		mMatrix[7] = LUM_B - c * LUM_B - s * 0.283f;
		mMatrix[10] = LUM_R - c * LUM_R - s * (1 - LUM_R);
		mMatrix[11] = LUM_G - c * LUM_G + s * LUM_G;
		mMatrix[12] = LUM_B + c * (1 - LUM_B) + s * LUM_B;
	}

	public float[] getMatrix() {
		return mMatrix;
	}
}
