/*
 * libjpegturbo: the natives of de.brilaro.android.bitmap.LibJPEGTurbo over TurboJPEG (libturbojpeg).
 */
#include "tj_common.h"

#define LT(ret, name) JNIEXPORT ret JNICALL Java_de_brilaro_android_bitmap_LibJPEGTurbo_##name

LT(jlong, initCompress)(JNIEnv *env, jclass cls)
{
	return tjcHandle(env, tjInitCompress());
}

LT(jlong, initDecompress)(JNIEnv *env, jclass cls)
{
	return tjcHandle(env, tjInitDecompress());
}

LT(jlong, initTransform)(JNIEnv *env, jclass cls)
{
	return tjcHandle(env, tjInitTransform());
}

LT(jlong, destroy)(JNIEnv *env, jclass cls, jlong handle)
{
	return tjDestroy(HANDLE(handle));
}

/* Returns the size of the JPEG written to the start of dest. */
LT(jint, compress)(JNIEnv *env, jclass cls, jlong handle, jobject src, jint width, jint rowBytes, jint height,
		jint pixelFormat, jobject dest, jint subsamp, jint jpegQual, jint flags, jint maxmemory,
		jboolean tmpFilesEnabled, jstring tmpFilesPattern)
{
	unsigned long size;
	unsigned char *jpeg = tjcCompress(env, handle, src, width, rowBytes, height, pixelFormat, subsamp, jpegQual, flags, &size);
	return jpeg == NULL ? -1 : tjcToBuffer(env, jpeg, size, dest);
}

LT(jint, compressToFile)(JNIEnv *env, jclass cls, jlong handle, jobject src, jint width, jint rowBytes, jint height,
		jint pixelFormat, jstring fileName, jint subsamp, jint jpegQual, jint flags, jint maxmemory,
		jboolean tmpFilesEnabled, jstring tmpFilesPattern)
{
	unsigned long size;
	unsigned char *jpeg = tjcCompress(env, handle, src, width, rowBytes, height, pixelFormat, subsamp, jpegQual, flags, &size);
	return jpeg == NULL ? -1 : tjcToFile(env, jpeg, size, fileName);
}

LT(void, decompress)(JNIEnv *env, jclass cls, jlong handle, jobject src, jobject dest, jint width, jint rowBytes,
		jint height, jint pf, jint flags, jint maxmemory, jboolean fastDct, jboolean fastUpsample,
		jboolean tmpFilesEnabled, jstring tmpFilePattern)
{
	tjcDecompress(env, handle, src, dest, width, rowBytes, height, pf,
			flags | (fastDct ? TJFLAG_FASTDCT : 0) | (fastUpsample ? TJFLAG_FASTUPSAMPLE : 0));
}

/* precisions gets the sample precision, always 8 bits with TurboJPEG. */
LT(jint, decompressHeader)(JNIEnv *env, jclass cls, jlong handle, jobject src, jintArray width, jintArray height,
		jintArray subsamp, jint flags, jint maxmemory, jintArray colorspaces, jintArray precisions)
{
	const jint result = tjcHeader(env, handle, src, width, height, subsamp, colorspaces);
	if (result == 0)
		tjcSet(env, precisions, 8);
	return result;
}

LT(jobject, transformAndAllocate)(JNIEnv *env, jclass cls, jlong handle, jobject src, jint x, jint y, jint width,
		jint height, jboolean trim, jint flags, jint rotation, jint maxmemory, jboolean tmpFilesEnabled,
		jstring tmpFilesPattern)
{
	unsigned long size;
	unsigned char *jpeg = tjcTransform(env, handle, src, x, y, width, height, trim, flags, rotation, &size);
	return tjcToNewBuffer(env, jpeg, size);
}

/* Returns the size of the JPEG written to the start of dst. */
LT(jlong, transform)(JNIEnv *env, jclass cls, jlong handle, jobject src, jobject dst, jint x, jint y, jint width,
		jint height, jboolean trim, jint flags, jint rotation, jint maxmemory, jboolean tmpFilesEnabled,
		jstring tmpFilesPattern)
{
	unsigned long size;
	unsigned char *jpeg = tjcTransform(env, handle, src, x, y, width, height, trim, flags, rotation, &size);
	return jpeg == NULL ? -1 : tjcToBuffer(env, jpeg, size, dst);
}
