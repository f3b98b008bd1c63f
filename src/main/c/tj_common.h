/*
 * The TurboJPEG work behind both JPEG wrappers, LibJPEGTurbo (libjpegturbo) and LibJpeg
 * (libjpegwdy). Handles are TurboJPEG handles kept in a Java long. Their pixel formats, subsampling
 * and flag values are TurboJPEG's own (TJPF_*, TJSAMP_*, TJFLAG_*). TurboJPEG works in memory:
 * the memory limit and temporary file arguments of the Java side have nothing to steer.
 */
#ifndef TJ_COMMON_H
#define TJ_COMMON_H

#include "native_util.h"

#include <stdio.h>
#include <stdlib.h>
#include <turbojpeg.h>

#define HANDLE(h) ((tjhandle) (intptr_t) (h))

static jlong tjcHandle(JNIEnv *env, tjhandle h)
{
	if (h == NULL)
		throwNew(env, "java/lang/RuntimeException", tjGetErrorStr2(NULL));
	return (jlong) (intptr_t) h;
}

static int tjcFormat(JNIEnv *env, jint pf, jint width, jint height)
{
	if (pf < 0 || pf >= TJ_NUMPF || width <= 0 || height <= 0) {
		throwNew(env, "java/lang/IllegalArgumentException", "bad pixel format or size");
		return 0;
	}
	return 1;
}

/* Compresses width x height pixels of src (rows pitch bytes apart, 0 for packed rows) into a JPEG
 * that the caller frees with tjFree; NULL with an exception on failure. */
static unsigned char *tjcCompress(JNIEnv *env, jlong handle, jobject src, jint width, jint pitch, jint height, jint pf,
		jint subsamp, jint quality, jint flags, unsigned long *size)
{
	if (!tjcFormat(env, pf, width, height))
		return NULL;
	const jlong rowBytes = pitch > 0 ? pitch : (jlong) width * tjPixelSize[pf];
	uint8_t *s = bufferAt(env, src, rowBytes * (height - 1) + (jlong) width * tjPixelSize[pf]);
	if (s == NULL)
		return NULL;
	unsigned char *jpeg = NULL;
	*size = 0;
	if (tjCompress2(HANDLE(handle), s, width, (int) rowBytes, height, pf, &jpeg, size, subsamp, quality, flags) != 0) {
		tjFree(jpeg);
		throwNew(env, "java/lang/RuntimeException", tjGetErrorStr2(HANDLE(handle)));
		return NULL;
	}
	return jpeg;
}

/* Copies the JPEG into dest and returns its size; -1 with an exception when dest lacks room. */
static jint tjcToBuffer(JNIEnv *env, unsigned char *jpeg, unsigned long size, jobject dest)
{
	uint8_t *d = bufferAt(env, dest, (jlong) size);
	if (d != NULL)
		memcpy(d, jpeg, size);
	tjFree(jpeg);
	return d == NULL ? -1 : (jint) size;
}

static jint tjcToFile(JNIEnv *env, unsigned char *jpeg, unsigned long size, jstring fileName)
{
	const char *name = (*env)->GetStringUTFChars(env, fileName, NULL);
	FILE *f = name == NULL ? NULL : fopen(name, "wb");
	const int ok = f != NULL && fwrite(jpeg, 1, size, f) == size;
	if ((f != NULL && fclose(f) != 0) || !ok)
		throwNew(env, "java/lang/RuntimeException", "cannot write the JPEG file");
	if (name != NULL)
		(*env)->ReleaseStringUTFChars(env, fileName, name);
	tjFree(jpeg);
	return ok ? (jint) size : -1;
}

/* The JPEG data of src: from its start up to its limit. */
static uint8_t *tjcJpeg(JNIEnv *env, jobject src, unsigned long *size)
{
	uint8_t *s = bufferAt(env, src, 0);
	*size = s == NULL ? 0 : (unsigned long) bufferLimit(env, src);
	return s;
}

/* Decompresses src into dst as pf, scaled as TurboJPEG does to fit width x height (0 for the size of
 * the JPEG), rows pitch bytes apart (0 for packed rows). Throws IOException on failure. */
static void tjcDecompress(JNIEnv *env, jlong handle, jobject src, jobject dst, jint width, jint pitch, jint height,
		jint pf, jint flags)
{
	unsigned long n;
	int w, h, subsamp, colorspace, count;
	uint8_t *s = tjcJpeg(env, src, &n);
	if (s == NULL || !tjcFormat(env, pf, 1, 1))
		return;
	if (tjDecompressHeader3(HANDLE(handle), s, n, &w, &h, &subsamp, &colorspace) != 0) {
		throwNew(env, "java/io/IOException", tjGetErrorStr2(HANDLE(handle)));
		return;
	}
	const tjscalingfactor *sf = tjGetScalingFactors(&count);
	int sw = w, sh = h;
	for (int i = 0; i < count; i++) {
		sw = TJSCALED(w, sf[i]);
		sh = TJSCALED(h, sf[i]);
		if (sw <= (width > 0 ? width : w) && sh <= (height > 0 ? height : h))
			break;
	}
	const jlong rowBytes = pitch > 0 ? pitch : (jlong) sw * tjPixelSize[pf];
	uint8_t *d = bufferAt(env, dst, rowBytes * (sh - 1) + (jlong) sw * tjPixelSize[pf]);
	if (d == NULL)
		return;
	if (tjDecompress2(HANDLE(handle), s, n, d, width, (int) rowBytes, height, pf, flags) != 0)
		throwNew(env, "java/io/IOException", tjGetErrorStr2(HANDLE(handle)));
}

static void tjcSet(JNIEnv *env, jintArray a, jint value)
{
	if (a != NULL && (*env)->GetArrayLength(env, a) > 0)
		(*env)->SetIntArrayRegion(env, a, 0, 1, &value);
}

/* Reads width, height, subsampling and colour space of the JPEG in src; 0, or -1 when it is none. */
static jint tjcHeader(JNIEnv *env, jlong handle, jobject src, jintArray width, jintArray height, jintArray subsamp,
		jintArray colorspace)
{
	unsigned long n;
	int w, h, ss, cs;
	uint8_t *s = tjcJpeg(env, src, &n);
	if (s == NULL || tjDecompressHeader3(HANDLE(handle), s, n, &w, &h, &ss, &cs) != 0)
		return -1;
	tjcSet(env, width, w);
	tjcSet(env, height, h);
	tjcSet(env, subsamp, ss);
	tjcSet(env, colorspace, cs);
	return 0;
}

/* A lossless transform of the JPEG in src: turned clockwise by rotation degrees (0, 90, 180, 270),
 * cut to x, y, width, height when width and height are positive (x and y on MCU edges), with
 * partial MCUs dropped when trim is set. The result is freed by the caller with tjFree. */
static unsigned char *tjcTransform(JNIEnv *env, jlong handle, jobject src, jint x, jint y, jint width, jint height,
		jboolean trim, jint flags, jint rotation, unsigned long *size)
{
	unsigned long n;
	uint8_t *s = tjcJpeg(env, src, &n);
	if (s == NULL)
		return NULL;
	tjtransform t;
	memset(&t, 0, sizeof t);
	t.op = rotation == 90 ? TJXOP_ROT90 : rotation == 180 ? TJXOP_ROT180 : rotation == 270 ? TJXOP_ROT270 : TJXOP_NONE;
	if (width > 0 && height > 0) {
		t.r.x = x;
		t.r.y = y;
		t.r.w = width;
		t.r.h = height;
		t.options |= TJXOPT_CROP;
	}
	if (trim)
		t.options |= TJXOPT_TRIM;
	unsigned char *out = NULL;
	*size = 0;
	if (tjTransform(HANDLE(handle), s, n, 1, &out, size, &t, flags) != 0) {
		tjFree(out);
		throwNew(env, "java/lang/RuntimeException", tjGetErrorStr2(HANDLE(handle)));
		return NULL;
	}
	return out;
}

/* The transformed JPEG in a new direct buffer of its size, which JNINative.free releases. */
static jobject tjcToNewBuffer(JNIEnv *env, unsigned char *jpeg, unsigned long size)
{
	jobject bb = jpeg == NULL ? NULL : allocDirect(env, (jlong) size);
	if (bb != NULL)
		memcpy((*env)->GetDirectBufferAddress(env, bb), jpeg, size);
	tjFree(jpeg);
	return bb;
}

#endif
