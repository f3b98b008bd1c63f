/*
 * libGraphics: the natives of de.brilaro.android.bitmap.GraphicOperations and JNINative.
 *
 * Pixels are RGBA 8888 as Android lays them out in memory (the colorspace CS_PRE_RGBA_8888 of the
 * Java side): the bytes R, G, B, A per pixel, rows without padding. The effects change R, G and B
 * and keep A, like the pure Java ones in de.brilaro.graphics.base.Effects. src and dst may be the
 * same buffer. SkiaBitmap's natives (Android's Skia internals) are not part of this library.
 */
#include "native_util.h"

#include <errno.h>
#include <fcntl.h>
#include <math.h>
#include <stdlib.h>
#include <time.h>
#include <sys/stat.h>

#define GO(ret, name) JNIEXPORT ret JNICALL Java_de_brilaro_android_bitmap_GraphicOperations_##name
#define JN(ret, name) JNIEXPORT ret JNICALL Java_de_brilaro_android_bitmap_JNINative_##name

typedef struct
{
	uint8_t *src, *dst;
	size_t n; /* pixels */
} Pixels;

/* The pixels of w x h in src and dst; 0 with an exception when a buffer is missing or too small. */
static int pixels(JNIEnv *env, jobject src, jobject dst, jint w, jint h, Pixels *px)
{
	if (w <= 0 || h <= 0) {
		throwNew(env, "java/lang/IllegalArgumentException", "width and height must be positive");
		return 0;
	}
	px->n = (size_t) w * (size_t) h;
	px->src = bufferAt(env, src, (jlong) px->n * 4);
	px->dst = px->src == NULL || dst == NULL ? NULL : bufferAt(env, dst, (jlong) px->n * 4);
	return px->dst != NULL;
}

/* src itself, or a copy of it when it is also the destination of an effect that reads around. */
static uint8_t *apart(Pixels *px)
{
	if (px->src != px->dst)
		return px->src;
	uint8_t *copy = malloc(px->n * 4);
	if (copy != NULL)
		memcpy(copy, px->src, px->n * 4);
	return copy;
}

static void together(Pixels *px, uint8_t *s)
{
	if (s != px->src)
		free(s);
}

static inline uint8_t clamp(int v)
{
	return (uint8_t) (v < 0 ? 0 : v > 255 ? 255 : v);
}

/* dst = lut[src] on R, G and B; A is kept. */
static void applyLut(const Pixels *px, const uint8_t lut[256])
{
	for (size_t i = 0; i < px->n * 4; i += 4) {
		px->dst[i] = lut[px->src[i]];
		px->dst[i + 1] = lut[px->src[i + 1]];
		px->dst[i + 2] = lut[px->src[i + 2]];
		px->dst[i + 3] = px->src[i + 3];
	}
}

/* A 3x3 convolution like ConvolutionMatrix.computeConvolution3x3: edge pixels and alpha are copied. */
static void convolve3x3(JNIEnv *env, Pixels *px, int w, int h, const double k[9], double factor, double offset)
{
	uint8_t *s = apart(px);
	if (s == NULL) {
		throwNew(env, "java/lang/OutOfMemoryError", "convolution");
		return;
	}
	if (factor == 0)
		factor = 1;
	for (int y = 0; y < h; y++) {
		for (int x = 0; x < w; x++) {
			const size_t pi = ((size_t) y * w + x) * 4;
			const int edge = x == 0 || y == 0 || x == w - 1 || y == h - 1;
			for (int c = 0; c < 4; c++) {
				if (edge || c == 3) {
					px->dst[pi + c] = s[pi + c];
					continue;
				}
				double sum = 0;
				for (int j = 0; j < 3; j++)
					for (int i = 0; i < 3; i++)
						sum += k[j * 3 + i] * s[(((size_t) y + j - 1) * w + x + i - 1) * 4 + c];
				px->dst[pi + c] = clamp((int) (sum / factor + offset));
			}
		}
	}
	together(px, s);
}

/* The rectangle srcLeft..srcRight x srcTop..srcBottom (right and bottom exclusive) of src goes to
 * (dstXOffset, dstYOffset) of dst; whatever lies outside either bitmap is left out. */
GO(void, blit8888)(JNIEnv *env, jclass cls, jobject src, jobject dst, jint wSrc, jint hSrc, jint wDst, jint hDst,
		jint dstXOffset, jint dstYOffset, jint srcLeft, jint srcTop, jint srcRight, jint srcBottom)
{
	uint8_t *s = bufferAt(env, src, (jlong) wSrc * hSrc * 4);
	uint8_t *d = s == NULL ? NULL : bufferAt(env, dst, (jlong) wDst * hDst * 4);
	if (d == NULL)
		return;
	int l = srcLeft, t = srcTop, r = srcRight, b = srcBottom, dx = dstXOffset, dy = dstYOffset;
	if (l < 0) { dx -= l; l = 0; }
	if (t < 0) { dy -= t; t = 0; }
	if (dx < 0) { l -= dx; dx = 0; }
	if (dy < 0) { t -= dy; dy = 0; }
	if (r > wSrc) r = wSrc;
	if (b > hSrc) b = hSrc;
	if (r - l > wDst - dx) r = l + wDst - dx;
	if (b - t > hDst - dy) b = t + hDst - dy;
	if (r <= l || b <= t)
		return;
	/* within one buffer, rows moving down are copied from the bottom up */
	const int up = s == d && dy > t;
	for (int i = 0; i < b - t; i++) {
		const int y = up ? b - t - 1 - i : i;
		memmove(d + (((size_t) dy + y) * wDst + dx) * 4, s + (((size_t) t + y) * wSrc + l) * 4, (size_t) (r - l) * 4);
	}
}

/* Bilinear scaling of src (wSrc x hSrc) onto all of dst (wDst x hDst), pixel centres aligned. */
GO(void, bilinearEnlarge8888)(JNIEnv *env, jclass cls, jobject src, jobject dst, jint wSrc, jint hSrc, jint wDst, jint hDst)
{
	Pixels px;
	if (wDst <= 0 || hDst <= 0 || !pixels(env, src, src, wSrc, hSrc, &px))
		return;
	uint8_t *d = bufferAt(env, dst, (jlong) wDst * hDst * 4);
	if (d == NULL)
		return;
	px.dst = d;
	uint8_t *s = apart(&px);
	if (s == NULL) {
		throwNew(env, "java/lang/OutOfMemoryError", "scale");
		return;
	}
	for (int y = 0; y < hDst; y++) {
		double fy = (y + 0.5) * hSrc / hDst - 0.5;
		fy = fy < 0 ? 0 : fy > hSrc - 1 ? hSrc - 1 : fy;
		const int y0 = (int) fy, y1 = y0 + 1 < hSrc ? y0 + 1 : y0;
		const double wy = fy - y0;
		for (int x = 0; x < wDst; x++) {
			double fx = (x + 0.5) * wSrc / wDst - 0.5;
			fx = fx < 0 ? 0 : fx > wSrc - 1 ? wSrc - 1 : fx;
			const int x0 = (int) fx, x1 = x0 + 1 < wSrc ? x0 + 1 : x0;
			const double wx = fx - x0;
			const uint8_t *p00 = s + ((size_t) y0 * wSrc + x0) * 4, *p01 = s + ((size_t) y0 * wSrc + x1) * 4;
			const uint8_t *p10 = s + ((size_t) y1 * wSrc + x0) * 4, *p11 = s + ((size_t) y1 * wSrc + x1) * 4;
			uint8_t *o = d + ((size_t) y * wDst + x) * 4;
			for (int c = 0; c < 4; c++) {
				const double top = p00[c] + (p01[c] - p00[c]) * wx;
				const double bottom = p10[c] + (p11[c] - p10[c]) * wx;
				o[c] = clamp((int) (top + (bottom - top) * wy + 0.5));
			}
		}
	}
	together(&px, s);
}

/* NV21 (YUV 4:2:0, two planes): w x h luma bytes, then rows of interleaved V and U for each two
 * luma rows and columns. The coefficients are those of de.brilaro.graphics.base.Convert. */
static void yuvToRgba(JNIEnv *env, jobject src, jobject dst, jint w, jint h, int gray)
{
	if (w <= 0 || h <= 0) {
		throwNew(env, "java/lang/IllegalArgumentException", "width and height must be positive");
		return;
	}
	const size_t strideUV = (size_t) (w + 1) / 2 * 2, planeY = (size_t) w * h;
	uint8_t *s = bufferAt(env, src, (jlong) (planeY + (size_t) (h + 1) / 2 * strideUV));
	uint8_t *d = s == NULL ? NULL : bufferAt(env, dst, (jlong) planeY * 4);
	if (d == NULL)
		return;
	for (int line = 0; line < h; line++) {
		for (int x = 0; x < w; x++) {
			const int C = s[(size_t) line * w + x] - 16;
			const uint8_t *vu = s + planeY + (size_t) (line / 2) * strideUV + (size_t) (x / 2) * 2;
			const int D = gray ? 0 : vu[1] - 128, E = gray ? 0 : vu[0] - 128;
			uint8_t *o = d + ((size_t) line * w + x) * 4;
			o[0] = clamp((298 * C + 409 * E + 128) >> 8);
			o[1] = clamp((298 * C - 100 * D - 208 * E + 128) >> 8);
			o[2] = clamp((298 * C + 516 * D + 128) >> 8);
			o[3] = 0xFF;
		}
	}
}

GO(void, YUV420P2ToRGBA8888)(JNIEnv *env, jclass cls, jobject src, jobject dst, jint w, jint h)
{
	yuvToRgba(env, src, dst, w, h, 0);
}

GO(void, YUV420P2ToGrayscaleRGBA8888)(JNIEnv *env, jclass cls, jobject src, jobject dst, jint w, jint h)
{
	yuvToRgba(env, src, dst, w, h, 1);
}

/* The weighted sum of R, G and B into all three. */
GO(void, EffectsGrayscale)(JNIEnv *env, jclass cls, jobject src, jobject dst, jint w, jint h, jdouble red, jdouble green, jdouble blue)
{
	Pixels px;
	if (!pixels(env, src, dst, w, h, &px))
		return;
	for (size_t i = 0; i < px.n * 4; i += 4) {
		const uint8_t y = clamp((int) (px.src[i] * red + px.src[i + 1] * green + px.src[i + 2] * blue));
		px.dst[i + 3] = px.src[i + 3];
		px.dst[i] = px.dst[i + 1] = px.dst[i + 2] = y;
	}
}

/* Grey tinted brown: depth 0..256 adds 1.5, 0.6 and 0.12 times itself to R, G and B. */
GO(void, EffectsSepia)(JNIEnv *env, jclass cls, jobject src, jobject dst, jint w, jint h, jint depth)
{
	Pixels px;
	if (!pixels(env, src, dst, w, h, &px))
		return;
	for (size_t i = 0; i < px.n * 4; i += 4) {
		const int y = (int) (0.3 * px.src[i] + 0.59 * px.src[i + 1] + 0.11 * px.src[i + 2]);
		px.dst[i + 3] = px.src[i + 3];
		px.dst[i] = clamp(y + (int) (depth * 1.5));
		px.dst[i + 1] = clamp(y + (int) (depth * 0.6));
		px.dst[i + 2] = clamp(y + (int) (depth * 0.12));
	}
}

/* The panorama bent round its centre: the bottom row becomes the centre, the top row the rim.
 * scale sizes the planet (1 fills the shorter side), zoom bends the radius (1 is linear). */
GO(void, EffectsTinyPlanet)(JNIEnv *env, jclass cls, jobject src, jobject dst, jint w, jint h, jfloat zoom, jfloat scale)
{
	Pixels px;
	if (!pixels(env, src, dst, w, h, &px))
		return;
	uint8_t *s = apart(&px);
	if (s == NULL) {
		throwNew(env, "java/lang/OutOfMemoryError", "tiny planet");
		return;
	}
	const double cx = (w - 1) / 2.0, cy = (h - 1) / 2.0, rim = (w < h ? w : h) / 2.0 * (scale > 0 ? scale : 1);
	for (int y = 0; y < h; y++) {
		for (int x = 0; x < w; x++) {
			const double r = pow(hypot(x - cx, y - cy) / rim, zoom > 0 ? zoom : 1);
			const double a = atan2(y - cy, x - cx) + M_PI;
			int sx = (int) (a / (2 * M_PI) * (w - 1) + 0.5), sy = (int) ((1 - r) * (h - 1) + 0.5);
			sx = sx < 0 ? 0 : sx >= w ? w - 1 : sx;
			sy = sy < 0 ? 0 : sy >= h ? h - 1 : sy;
			memcpy(px.dst + ((size_t) y * w + x) * 4, s + ((size_t) sy * w + sx) * 4, 4);
		}
	}
	together(&px, s);
}

/* value added to R, G and B. */
GO(void, EffectsBrightness)(JNIEnv *env, jclass cls, jobject src, jobject dst, jint w, jint h, jint value)
{
	Pixels px;
	if (!pixels(env, src, dst, w, h, &px))
		return;
	uint8_t lut[256];
	for (int i = 0; i < 256; i++)
		lut[i] = clamp(i + value);
	applyLut(&px, lut);
}

/* value -1..1: from grey through unchanged (0) to the strongest contrast. */
GO(void, EffectsContrast)(JNIEnv *env, jclass cls, jobject src, jobject dst, jint w, jint h, jfloat value)
{
	Pixels px;
	if (!pixels(env, src, dst, w, h, &px))
		return;
	const double c = (value > 1 ? 1 : value < -1 ? -1 : value) * 255;
	const double f = 259.0 * (c + 255) / (255.0 * (259 - c));
	uint8_t lut[256];
	for (int i = 0; i < 256; i++)
		lut[i] = clamp((int) lround(f * (i - 128) + 128));
	applyLut(&px, lut);
}

/* The darkest and the brightest values (0.5 % of them cut off each end) become 0 and 255: one
 * mapping for R, G and B, or with applyToHSV one of the value (the largest channel), which scales
 * R, G and B alike so hue and saturation stay. */
GO(void, EffectsAutoContrast)(JNIEnv *env, jclass cls, jobject src, jobject dst, jint w, jint h, jboolean applyToHSV)
{
	Pixels px;
	if (!pixels(env, src, dst, w, h, &px))
		return;
	size_t histo[256] = { 0 }, total = 0;
	for (size_t i = 0; i < px.n * 4; i += 4) {
		const uint8_t *p = px.src + i;
		if (applyToHSV) {
			histo[p[0] > p[1] ? (p[0] > p[2] ? p[0] : p[2]) : (p[1] > p[2] ? p[1] : p[2])]++;
			total++;
		} else {
			histo[p[0]]++, histo[p[1]]++, histo[p[2]]++;
			total += 3;
		}
	}
	const size_t cut = total / 200;
	int lo = 0, hi = 255;
	for (size_t sum = 0; lo < 255 && (sum += histo[lo]) <= cut; lo++)
		;
	for (size_t sum = 0; hi > 0 && (sum += histo[hi]) <= cut; hi--)
		;
	uint8_t lut[256];
	for (int i = 0; i < 256; i++)
		lut[i] = hi <= lo ? i : clamp((i - lo) * 255 / (hi - lo));
	if (!applyToHSV) {
		applyLut(&px, lut);
		return;
	}
	for (size_t i = 0; i < px.n * 4; i += 4) {
		const uint8_t *p = px.src + i;
		const int v = p[0] > p[1] ? (p[0] > p[2] ? p[0] : p[2]) : (p[1] > p[2] ? p[1] : p[2]);
		const double f = v == 0 ? 0 : (double) lut[v] / v;
		px.dst[i + 3] = p[3];
		px.dst[i] = clamp((int) (p[0] * f + 0.5));
		px.dst[i + 1] = clamp((int) (p[1] * f + 0.5));
		px.dst[i + 2] = clamp((int) (p[2] * f + 0.5));
	}
}

/* A separable Gaussian blur, radiusX and radiusY wide (sigma half the radius), on all four channels. */
static void blurPass(const uint8_t *s, uint8_t *d, int w, int h, int radius, int horizontal)
{
	if (radius <= 0) {
		memcpy(d, s, (size_t) w * h * 4);
		return;
	}
	double *k = malloc(sizeof(double) * (2 * radius + 1)), sum = 0;
	if (k == NULL)
		return;
	for (int i = -radius; i <= radius; i++)
		sum += k[i + radius] = exp(-(double) i * i / (2 * (radius / 2.0) * (radius / 2.0)));
	for (int y = 0; y < h; y++) {
		for (int x = 0; x < w; x++) {
			double acc[4] = { 0 };
			for (int i = -radius; i <= radius; i++) {
				int sx = horizontal ? x + i : x, sy = horizontal ? y : y + i;
				sx = sx < 0 ? 0 : sx >= w ? w - 1 : sx;
				sy = sy < 0 ? 0 : sy >= h ? h - 1 : sy;
				const uint8_t *p = s + ((size_t) sy * w + sx) * 4;
				for (int c = 0; c < 4; c++)
					acc[c] += k[i + radius] * p[c];
			}
			for (int c = 0; c < 4; c++)
				d[((size_t) y * w + x) * 4 + c] = clamp((int) (acc[c] / sum + 0.5));
		}
	}
	free(k);
}

GO(void, EffectsGaussianBlur)(JNIEnv *env, jclass cls, jobject src, jobject dst, jint w, jint h, jint radiusX, jint radiusY)
{
	Pixels px;
	if (!pixels(env, src, dst, w, h, &px))
		return;
	uint8_t *tmp = malloc(px.n * 4);
	if (tmp == NULL) {
		throwNew(env, "java/lang/OutOfMemoryError", "blur");
		return;
	}
	blurPass(px.src, tmp, w, h, radiusX, 1);
	blurPass(tmp, px.dst, w, h, radiusY, 0);
	free(tmp);
}

/* Flakes: a pixel brighter in R, G and B than a random threshold below amount becomes amount grey. */
GO(void, EffectsSnow)(JNIEnv *env, jclass cls, jobject src, jobject dst, jint w, jint h, jint amount)
{
	Pixels px;
	if (!pixels(env, src, dst, w, h, &px))
		return;
	uint32_t seed = (uint32_t) time(NULL) ^ (uint32_t) (uintptr_t) px.dst;
	for (size_t i = 0; i < px.n * 4; i += 4) {
		seed = seed * 1103515245u + 12345u;
		const int threshold = amount > 0 ? (int) ((seed >> 8) % (uint32_t) amount) : 256;
		const int flake = px.src[i] > threshold && px.src[i + 1] > threshold && px.src[i + 2] > threshold;
		px.dst[i + 3] = px.src[i + 3];
		for (int c = 0; c < 3; c++)
			px.dst[i + c] = flake ? clamp(amount) : px.src[i + c];
	}
}

/* Each channel put into a band colorDepth wide, as base.Effects.DecreaseColorDepth does. */
GO(void, EffectsDecreaseColorDepth)(JNIEnv *env, jclass cls, jobject src, jobject dst, jint w, jint h, jint colorDepth)
{
	Pixels px;
	if (!pixels(env, src, dst, w, h, &px))
		return;
	uint8_t lut[256];
	for (int i = 0; i < 256; i++)
		lut[i] = colorDepth <= 0 ? i : clamp(colorDepth / 2 + i - (colorDepth / 2 + i) % colorDepth - 1);
	applyLut(&px, lut);
}

/* value = 255 * (value / 255) ^ gamma on R, G and B: below 1 brightens, above 1 darkens. */
GO(void, EffectsGammaCorrection)(JNIEnv *env, jclass cls, jobject src, jobject dst, jint w, jint h, jfloat gamma)
{
	Pixels px;
	if (!pixels(env, src, dst, w, h, &px))
		return;
	uint8_t lut[256];
	for (int i = 0; i < 256; i++)
		lut[i] = clamp((int) (255 * pow(i / 255.0, gamma) + 0.5));
	applyLut(&px, lut);
}

/* The kernel of base.Effects.Sharpening. */
GO(void, EffectsSharpening)(JNIEnv *env, jclass cls, jobject src, jobject dst, jint w, jint h, jdouble weight)
{
	Pixels px;
	if (!pixels(env, src, dst, w, h, &px))
		return;
	const double k[9] = { 0, -2, 0, -2, weight, -2, 0, -2, 0 };
	convolve3x3(env, &px, w, h, k, weight - 8, 0);
}

/* The kernel of base.Effects.Engraving: depth divides, strength is added. */
GO(void, EffectsEngraving)(JNIEnv *env, jclass cls, jobject src, jobject dst, jint w, jint h, jint depth, jint strength)
{
	Pixels px;
	if (!pixels(env, src, dst, w, h, &px))
		return;
	const double k[9] = { -2, 0, 0, 0, 2, 0, 0, 0, 0 };
	convolve3x3(env, &px, w, h, k, depth, strength);
}

/* value 0..2: 0 grey, 1 unchanged, 2 twice as saturated. */
GO(void, EffectsSaturation)(JNIEnv *env, jclass cls, jobject src, jobject dst, jint w, jint h, jfloat value)
{
	Pixels px;
	if (!pixels(env, src, dst, w, h, &px))
		return;
	for (size_t i = 0; i < px.n * 4; i += 4) {
		const uint8_t *p = px.src + i;
		const double y = 0.299 * p[0] + 0.587 * p[1] + 0.114 * p[2];
		px.dst[i + 3] = p[3];
		for (int c = 0; c < 3; c++)
			px.dst[i + c] = clamp((int) lround(y + (p[c] - y) * value));
	}
}

/* A colour matrix as ColorSpaceMatrix (and android.graphics.ColorMatrix) lays it out: rows R, G, B,
 * A of five entries (r, g, b, a, offset in 0..255), 20 values, or 25 with a fifth row, unused. */
GO(void, EffectsHUE)(JNIEnv *env, jclass cls, jobject src, jobject dst, jint w, jint h, jfloatArray matrix)
{
	Pixels px;
	if (!pixels(env, src, dst, w, h, &px))
		return;
	if (matrix == NULL || (*env)->GetArrayLength(env, matrix) < 20) {
		throwNew(env, "java/lang/IllegalArgumentException", "a 4x5 or 5x5 colour matrix is needed");
		return;
	}
	float m[20];
	(*env)->GetFloatArrayRegion(env, matrix, 0, 20, m);
	for (size_t i = 0; i < px.n * 4; i += 4) {
		const float r = px.src[i], g = px.src[i + 1], b = px.src[i + 2], a = px.src[i + 3];
		for (int row = 0; row < 4; row++) {
			const float *k = m + row * 5;
			px.dst[i + row] = clamp((int) lroundf(k[0] * r + k[1] * g + k[2] * b + k[3] * a + k[4]));
		}
	}
}

/* Each channel times its colour / 255, as base.Effects.BoostUp: 255 keeps a channel unchanged. */
GO(void, EffectsBoostUp)(JNIEnv *env, jclass cls, jobject src, jobject dst, jint w, jint h, jint rColor, jint gColor, jint bColor)
{
	Pixels px;
	if (!pixels(env, src, dst, w, h, &px))
		return;
	const float scale[3] = { rColor / 255.0f, gColor / 255.0f, bColor / 255.0f };
	for (size_t i = 0; i < px.n * 4; i += 4) {
		px.dst[i + 3] = px.src[i + 3];
		for (int c = 0; c < 3; c++)
			px.dst[i + c] = clamp((int) (px.src[i + c] * scale[c]));
	}
}

/* Darkens towards the corners by strength (-1..1) times the squared distance from the centre, the
 * corners at distance 1; a negative strength lightens them. */
GO(void, EffectsVignette)(JNIEnv *env, jclass cls, jobject src, jobject dst, jint w, jint h, jfloat fStrength)
{
	Pixels px;
	if (!pixels(env, src, dst, w, h, &px))
		return;
	const double cx = (w - 1) / 2.0, cy = (h - 1) / 2.0, corner = cx * cx + cy * cy;
	for (int y = 0; y < h; y++) {
		for (int x = 0; x < w; x++) {
			const size_t i = ((size_t) y * w + x) * 4;
			const double d = corner == 0 ? 0 : ((x - cx) * (x - cx) + (y - cy) * (y - cy)) / corner;
			const double f = 1 - fStrength * d;
			px.dst[i + 3] = px.src[i + 3];
			for (int c = 0; c < 3; c++)
				px.dst[i + c] = clamp((int) (px.src[i + c] * f + 0.5));
		}
	}
}

/* colorR, colorG, colorB: the colour that white has in the image (as MeasureWhiteBalance gives it);
 * each channel is scaled by 255 / its colour, so that colour becomes white. A colour of 0 or less
 * leaves its channel unchanged. */
GO(void, EffectsWhiteBalance)(JNIEnv *env, jclass cls, jobject src, jobject dst, jint w, jint h, jint colorR, jint colorG, jint colorB)
{
	Pixels px;
	if (!pixels(env, src, dst, w, h, &px))
		return;
	const int color[3] = { colorR, colorG, colorB };
	uint8_t lut[3][256];
	for (int c = 0; c < 3; c++)
		for (int i = 0; i < 256; i++)
			lut[c][i] = color[c] <= 0 ? i : clamp((i * 255 + color[c] / 2) / color[c]);
	for (size_t i = 0; i < px.n * 4; i += 4) {
		px.dst[i + 3] = px.src[i + 3];
		for (int c = 0; c < 3; c++)
			px.dst[i + c] = lut[c][px.src[i + c]];
	}
}

/* The colour of white by the grey world rule: the channel means, scaled so that their mean is 255.
 * A black image gives white. Returns a de.brilaro.android.bitmap.RGB. */
GO(jobject, MeasureWhiteBalance)(JNIEnv *env, jclass cls, jobject src, jint w, jint h)
{
	Pixels px;
	if (!pixels(env, src, src, w, h, &px))
		return NULL;
	double sum[3] = { 0 };
	for (size_t i = 0; i < px.n * 4; i += 4)
		for (int c = 0; c < 3; c++)
			sum[c] += px.src[i + c];
	const double mean = (sum[0] + sum[1] + sum[2]) / 3;
	int rgb[3];
	for (int c = 0; c < 3; c++) {
		rgb[c] = mean == 0 ? 255 : (int) lround(255 * sum[c] / mean);
		if (rgb[c] < 1)
			rgb[c] = 1;
	}
	jclass rgbClass = (*env)->FindClass(env, "de/brilaro/android/bitmap/RGB");
	if (rgbClass == NULL)
		return NULL;
	jobject result = (*env)->NewObject(env, rgbClass, (*env)->GetMethodID(env, rgbClass, "<init>", "()V"));
	if (result == NULL)
		return NULL;
	(*env)->SetIntField(env, result, (*env)->GetFieldID(env, rgbClass, "r", "I"), rgb[0]);
	(*env)->SetIntField(env, result, (*env)->GetFieldID(env, rgbClass, "g", "I"), rgb[1]);
	(*env)->SetIntField(env, result, (*env)->GetFieldID(env, rgbClass, "b", "I"), rgb[2]);
	return result;
}

/* ---------------------------------------------------------------- JNINative */

JN(jobject, mallocBB)(JNIEnv *env, jclass cls, jlong size)
{
	return allocDirect(env, size);
}

/* Only for buffers of mallocBB (or of the jpeg libraries' transformAndAllocate). */
JN(void, freeBB)(JNIEnv *env, jclass cls, jobject buffer)
{
	void *p = bufferAt(env, buffer, 0);
	if (p != NULL)
		munmap(p, pageRound((size_t) (*env)->GetDirectBufferCapacity(env, buffer)));
}

/* The whole of src to the start of dst. */
JN(void, copyDirectByteBuffer)(JNIEnv *env, jclass cls, jobject src, jobject dst)
{
	uint8_t *s = bufferAt(env, src, 0);
	if (s == NULL)
		return;
	const jlong n = (*env)->GetDirectBufferCapacity(env, src);
	uint8_t *d = bufferAt(env, dst, n);
	if (d != NULL)
		memmove(d, s, (size_t) n);
}

static int inRange(JNIEnv *env, jint pos, jint n, jlong capacity)
{
	if (pos < 0 || n < 0 || (jlong) pos + n > capacity) {
		throwNew(env, "java/lang/IndexOutOfBoundsException", "range outside the buffer");
		return 0;
	}
	return 1;
}

JN(void, copyDirectByteBuffer2)(JNIEnv *env, jclass cls, jobject src, jint srcPosition, jobject dst, jint dstPos, jint nbr)
{
	uint8_t *s = bufferAt(env, src, 0), *d = s == NULL ? NULL : bufferAt(env, dst, 0);
	if (d != NULL && inRange(env, srcPosition, nbr, (*env)->GetDirectBufferCapacity(env, src))
			&& inRange(env, dstPos, nbr, (*env)->GetDirectBufferCapacity(env, dst)))
		memmove(d + dstPos, s + srcPosition, (size_t) nbr);
}

JN(void, copyDirectByteBuffer3)(JNIEnv *env, jclass cls, jobject src, jint srcPosition, jbyteArray dst, jint dstPos, jint nbr)
{
	uint8_t *s = bufferAt(env, src, 0);
	if (s != NULL && inRange(env, srcPosition, nbr, (*env)->GetDirectBufferCapacity(env, src)))
		(*env)->SetByteArrayRegion(env, dst, dstPos, nbr, (const jbyte *) (s + srcPosition));
}

JN(void, copyArrayToByteBuffer)(JNIEnv *env, jclass cls, jbyteArray src, jint srcPosition, jobject dst, jint dstPos, jint nbr)
{
	uint8_t *d = bufferAt(env, dst, 0);
	if (d != NULL && inRange(env, dstPos, nbr, (*env)->GetDirectBufferCapacity(env, dst)))
		(*env)->GetByteArrayRegion(env, src, srcPosition, nbr, (jbyte *) (d + dstPos));
}

/* Reads size bytes of the buffer, a test that its memory is there. */
JN(void, readTestBB)(JNIEnv *env, jclass cls, jobject buffer, jlong size)
{
	volatile uint8_t sink = 0;
	const uint8_t *p = bufferAt(env, buffer, size);
	for (jlong i = 0; p != NULL && i < size; i++)
		sink ^= p[i];
	(void) sink;
}

/* The buffer's bytes as ints in the machine's byte order, as many as both hold. */
JN(void, copyToInt)(JNIEnv *env, jclass cls, jobject buffer, jintArray dst)
{
	uint8_t *p = bufferAt(env, buffer, 0);
	if (p == NULL || dst == NULL)
		return;
	jlong n = (*env)->GetDirectBufferCapacity(env, buffer) / 4;
	if (n > (*env)->GetArrayLength(env, dst))
		n = (*env)->GetArrayLength(env, dst);
	(*env)->SetIntArrayRegion(env, dst, 0, (jsize) n, (const jint *) p);
}

JN(void, copyToByteBuffer)(JNIEnv *env, jclass cls, jintArray src, jobject buffer)
{
	uint8_t *p = bufferAt(env, buffer, 0);
	if (p == NULL || src == NULL)
		return;
	jlong n = (*env)->GetDirectBufferCapacity(env, buffer) / 4;
	if (n > (*env)->GetArrayLength(env, src))
		n = (*env)->GetArrayLength(env, src);
	(*env)->GetIntArrayRegion(env, src, 0, (jsize) n, (jint *) p);
}

/* The address as the Java side keeps it, an int: memory of mallocBB, getByteBuffer and mmap lies
 * below 4 GiB; a buffer above (as ByteBuffer.allocateDirect may give) has no such address. */
JN(jint, getByteBufferDataPointer)(JNIEnv *env, jclass cls, jobject bb)
{
	uint8_t *p = bufferAt(env, bb, 0);
	if (p != NULL && (uint64_t) (uintptr_t) p >= LOW_MEM_END) {
		throwNew(env, "java/lang/IllegalArgumentException", "the buffer lies above 4 GiB, its address does not fit an int");
		return 0;
	}
	return (jint) (uint32_t) (uintptr_t) p;
}

JN(jobject, getByteBuffer)(JNIEnv *env, jclass cls, jint address, jint len)
{
	return (*env)->NewDirectByteBuffer(env, (void *) (uintptr_t) (uint32_t) address, len);
}

static jint checkIO(JNIEnv *env, jint result)
{
	if (result == -1)
		throwNew(env, "java/io/IOException", strerror(errno));
	return result;
}

JN(jint, close)(JNIEnv *env, jclass cls, jint fd)
{
	return checkIO(env, close(fd));
}

/* Opens (and creates) the file for reading and writing, or for reading only where it may not be
 * written. */
JN(jint, open)(JNIEnv *env, jclass cls, jstring path)
{
	const char *p = (*env)->GetStringUTFChars(env, path, NULL);
	if (p == NULL)
		return -1;
	int fd = open(p, O_RDWR | O_CREAT, 0644);
	if (fd == -1 && (errno == EACCES || errno == EROFS))
		fd = open(p, O_RDONLY);
	const int err = errno;
	(*env)->ReleaseStringUTFChars(env, path, p);
	errno = err;
	return checkIO(env, fd);
}

/* Maps the first len bytes of the file, shared, below 4 GiB; a writable file shorter than len is
 * extended to it. */
JN(jint, mmap)(JNIEnv *env, jclass cls, jint fd, jint len)
{
	struct stat st;
	const int writable = (fcntl(fd, F_GETFL) & O_ACCMODE) == O_RDWR;
	if (checkIO(env, fstat(fd, &st)) == -1)
		return 0;
	if (writable && st.st_size < len && checkIO(env, ftruncate(fd, len)) == -1)
		return 0;
	void *p = mapLow((size_t) len, PROT_READ | (writable ? PROT_WRITE : 0), MAP_SHARED, fd);
	if (p == MAP_FAILED) {
		checkIO(env, -1);
		return 0;
	}
	return (jint) (uint32_t) (uintptr_t) p;
}

JN(jint, munmap)(JNIEnv *env, jclass cls, jint addr, jint len)
{
	return checkIO(env, munmap((void *) (uintptr_t) (uint32_t) addr, pageRound((size_t) len)));
}

/* advice: JNINative's MADV_ values, which are Linux's. */
JN(jint, madvise)(JNIEnv *env, jclass cls, jint addr, jint len, jint advice)
{
	return checkIO(env, madvise((void *) (uintptr_t) (uint32_t) addr, (size_t) len, advice));
}
