/*
 * libjpegwdy: the natives of de.brilaro.android.bitmap.LibJpeg, over TurboJPEG like libjpegturbo.
 * Its arguments differ from LibJPEGTurbo's: decompress takes the pixel format and stride first and
 * no size (the JPEG's own is decoded), and decompressHeader also reports the EXIF orientation.
 */
#include "tj_common.h"

#define LJ(ret, name) JNIEXPORT ret JNICALL Java_de_brilaro_android_bitmap_LibJpeg_##name

LJ(jlong, initCompress)(JNIEnv *env, jclass cls)
{
	return tjcHandle(env, tjInitCompress());
}

LJ(jlong, initDecompress)(JNIEnv *env, jclass cls)
{
	return tjcHandle(env, tjInitDecompress());
}

LJ(jlong, initTransform)(JNIEnv *env, jclass cls)
{
	return tjcHandle(env, tjInitTransform());
}

LJ(jlong, destroy)(JNIEnv *env, jclass cls, jlong cptr)
{
	return tjDestroy(HANDLE(cptr));
}

LJ(jint, compress)(JNIEnv *env, jclass cls, jlong cptr, jobject src, jint srcwidth, jint srcpitch, jint srcheight,
		jint pixelformat, jobject dest, jint subsamp, jint quality, jint flags, jint maxmempointer, jboolean trim,
		jstring tempDirPrefix)
{
	unsigned long size;
	unsigned char *jpeg = tjcCompress(env, cptr, src, srcwidth, srcpitch, srcheight, pixelformat, subsamp, quality, flags, &size);
	return jpeg == NULL ? -1 : tjcToBuffer(env, jpeg, size, dest);
}

LJ(jint, compressToFile)(JNIEnv *env, jclass cls, jlong cptr, jobject src, jint srcwidth, jint srcpitch, jint srcheight,
		jint pixelformat, jstring dst, jint subsamp, jint quality, jint flags, jint maxmempointer, jboolean trim,
		jstring tempDirPrefix)
{
	unsigned long size;
	unsigned char *jpeg = tjcCompress(env, cptr, src, srcwidth, srcpitch, srcheight, pixelformat, subsamp, quality, flags, &size);
	return jpeg == NULL ? -1 : tjcToFile(env, jpeg, size, dst);
}

/* The EXIF orientation (APP1, IFD0 tag 0x0112) in degrees clockwise as ImageOrientation gives them,
 * 270 for its -90; 0 without one. */
static int exifDegrees(const uint8_t *p, size_t n)
{
	size_t i = 2;
	while (i + 4 <= n && p[i] == 0xFF && p[i + 1] != 0xDA) {
		const size_t len = (size_t) p[i + 2] << 8 | p[i + 3];
		if (p[i + 1] == 0xE1 && len >= 16 && i + 2 + len <= n && memcmp(p + i + 4, "Exif\0\0", 6) == 0) {
			const uint8_t *t = p + i + 10;
			const size_t tn = len - 8;
			const int le = t[0] == 'I';
#define U16(o) (le ? t[o] | t[(o) + 1] << 8 : t[o] << 8 | t[(o) + 1])
			const size_t ifd = (size_t) U16(le ? 4 : 6) | (size_t) U16(le ? 6 : 4) << 16;
			for (size_t e = ifd + 2; ifd + 2 <= tn && e + 12 <= tn && e < ifd + 2 + 12 * (size_t) U16(ifd); e += 12) {
				if (U16(e) == 0x0112) {
					const int o = U16(e + 8);
					return o == 3 ? 180 : o == 5 || o == 6 ? 90 : o == 7 || o == 8 ? 270 : 0;
				}
			}
#undef U16
			return 0;
		}
		i += 2 + len;
	}
	return 0;
}

/* hasHeader gets the width. */
LJ(jint, decompressHeader)(JNIEnv *env, jclass cls, jlong cptr, jobject src, jintArray hasHeader, jintArray height,
		jintArray sampling, jint flags, jint maxmempointer, jintArray colorspace, jintArray exifOrientation)
{
	const jint result = tjcHeader(env, cptr, src, hasHeader, height, sampling, colorspace);
	if (result == 0) {
		unsigned long n;
		const uint8_t *s = tjcJpeg(env, src, &n);
		tjcSet(env, exifOrientation, exifDegrees(s, n));
	}
	return result;
}

/* Decodes the JPEG at its own size as pixelformat, rows stride bytes apart (0 for packed rows). The
 * pixels come as stored: colorsspace and exifOrientation describe the JPEG for the caller, who
 * turns the image (decodeSize) if it wants. With grayscale only the luminance is decoded, in R, G
 * and B alike. */
LJ(void, decompress)(JNIEnv *env, jclass cls, jlong cptr, jobject src, jobject dst, jint pixelformat, jint stride,
		jint flags, jint colorsspace, jint exifOrientation, jint maxmempointer, jboolean grayscale, jboolean full,
		jboolean trim, jstring tempDirPrefix)
{
	if (!grayscale || pixelformat == TJPF_GRAY) {
		tjcDecompress(env, cptr, src, dst, 0, stride, 0, grayscale ? TJPF_GRAY : pixelformat, flags);
		return;
	}
	unsigned long n;
	int w, h, ss, cs;
	const uint8_t *s = tjcJpeg(env, src, &n);
	if (s == NULL || !tjcFormat(env, pixelformat, 1, 1))
		return;
	if (tjDecompressHeader3(HANDLE(cptr), s, n, &w, &h, &ss, &cs) != 0) {
		throwNew(env, "java/io/IOException", tjGetErrorStr2(HANDLE(cptr)));
		return;
	}
	const int ps = tjPixelSize[pixelformat];
	const jlong rowBytes = stride > 0 ? stride : (jlong) w * ps;
	uint8_t *d = bufferAt(env, dst, rowBytes * (h - 1) + (jlong) w * ps);
	uint8_t *gray = d == NULL ? NULL : malloc((size_t) w * h);
	if (gray == NULL)
		return;
	if (tjDecompress2(HANDLE(cptr), s, n, gray, w, w, h, TJPF_GRAY, flags) != 0) {
		throwNew(env, "java/io/IOException", tjGetErrorStr2(HANDLE(cptr)));
	} else {
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				uint8_t *o = d + y * rowBytes + (jlong) x * ps;
				memset(o, 0xFF, ps);
				o[tjRedOffset[pixelformat]] = o[tjGreenOffset[pixelformat]] = o[tjBlueOffset[pixelformat]] = gray[(size_t) y * w + x];
			}
		}
	}
	free(gray);
}

/* A lossless transform has no pixel format: pixelfpormat goes unused. trimToFullSize trims partial
 * MCUs like trim. */
LJ(jobject, transformAndAllocate)(JNIEnv *env, jclass cls, jlong cptr, jobject src, jint x, jint y, jint width,
		jint height, jboolean trim, jint pixelfpormat, jint orientation, jint maxmempointer, jboolean trimToFullSize,
		jstring tempDirPrefix)
{
	unsigned long size;
	unsigned char *jpeg = tjcTransform(env, cptr, src, x, y, width, height, trim || trimToFullSize, 0, orientation, &size);
	return tjcToNewBuffer(env, jpeg, size);
}

LJ(jlong, transform)(JNIEnv *env, jclass cls, jlong cptr, jobject src, jobject dest, jint x, jint y, jint width,
		jint height, jboolean trim, jint pixelfpormat, jint orientation, jint maxmempointer, jboolean trimToFullSize,
		jstring tempDirPrefix)
{
	unsigned long size;
	unsigned char *jpeg = tjcTransform(env, cptr, src, x, y, width, height, trim || trimToFullSize, 0, orientation, &size);
	return jpeg == NULL ? -1 : tjcToBuffer(env, jpeg, size, dest);
}
