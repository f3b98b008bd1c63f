/*
 * Helpers shared by the native libraries Graphics, jpegturbo and jpegwdy: Java exceptions, the
 * memory of direct ByteBuffers, and the allocation of natively owned buffers.
 *
 * The Java side hands native addresses around as int (JNINative.getByteBufferDataPointer,
 * getByteBuffer, mmap). On a 64-bit host that holds only when the memory lies in the low 4 GiB, so
 * natively owned buffers are mapped there: mmap with an address hint below 4 GiB, trying the next
 * hint when the kernel places the mapping elsewhere (only when no room is left there, a buffer goes
 * higher, and getByteBufferDataPointer refuses it). Buffers of every library here are mapped this
 * way, so JNINative.free (munmap of the whole pages) releases any of them.
 */
#ifndef NATIVE_UTIL_H
#define NATIVE_UTIL_H

#include <errno.h>
#include <jni.h>
#include <stdint.h>
#include <string.h>
#include <unistd.h>
#include <sys/mman.h>

#define LOW_MEM_START ((uintptr_t) 0x01000000)	/* 16 MiB, above the low guard pages */
#define LOW_MEM_END ((uint64_t) 0x100000000ULL)	/* what an unsigned 32-bit int can address */
#define LOW_MEM_STEP ((uintptr_t) 0x01000000)

static inline void throwNew(JNIEnv *env, const char *cls, const char *msg)
{
	jclass c = (*env)->FindClass(env, cls);
	if (c != NULL)
		(*env)->ThrowNew(env, c, msg);
}

static inline size_t pageRound(size_t len)
{
	const size_t page = (size_t) sysconf(_SC_PAGESIZE);
	if (len == 0)
		len = 1;
	return (len + page - 1) / page * page;
}

/* Maps len bytes below 4 GiB; on a 32-bit machine every address is. */
static inline void *mapLow(size_t len, int prot, int flags, int fd)
{
	static volatile uintptr_t next = LOW_MEM_START;
	const size_t size = pageRound(len);
	uint64_t hint = next;
	uint64_t tried = 0;
	if (sizeof(void *) == 4)
		return mmap(NULL, size, prot, flags, fd, 0);
	while (tried < LOW_MEM_END) {
		if (hint < LOW_MEM_START || hint + size > LOW_MEM_END)
			hint = LOW_MEM_START;
		void *p = mmap((void *) (uintptr_t) hint, size, prot, flags, fd, 0);
		if (p == MAP_FAILED)
			return p;
		if ((uint64_t) (uintptr_t) p + size <= LOW_MEM_END) {
			next = (uintptr_t) p + size;
			return p;
		}
		munmap(p, size);
		hint += (size + LOW_MEM_STEP - 1) / LOW_MEM_STEP * LOW_MEM_STEP;
		tried += (size + LOW_MEM_STEP - 1) / LOW_MEM_STEP * LOW_MEM_STEP;
	}
	errno = ENOMEM;
	return MAP_FAILED;
}

/* A zero filled direct ByteBuffer of size bytes, below 4 GiB while there is room, or NULL with
 * OutOfMemoryError. */
static inline jobject allocDirect(JNIEnv *env, jlong size)
{
	if (size < 0 || size > INT32_MAX) {
		throwNew(env, "java/lang/IllegalArgumentException", "buffer size out of range");
		return NULL;
	}
	const int prot = PROT_READ | PROT_WRITE, flags = MAP_PRIVATE | MAP_ANONYMOUS;
	void *p = mapLow((size_t) size, prot, flags, -1);
	if (p == MAP_FAILED)
		p = mmap(NULL, pageRound((size_t) size), prot, flags, -1, 0);
	if (p == MAP_FAILED) {
		throwNew(env, "java/lang/OutOfMemoryError", "no native memory");
		return NULL;
	}
	jobject bb = (*env)->NewDirectByteBuffer(env, p, size);
	if (bb == NULL)
		munmap(p, pageRound((size_t) size));
	return bb;
}

/* The address of a direct buffer holding at least need bytes, or NULL with an exception. */
static inline uint8_t *bufferAt(JNIEnv *env, jobject bb, jlong need)
{
	uint8_t *p = bb == NULL ? NULL : (uint8_t *) (*env)->GetDirectBufferAddress(env, bb);
	if (p == NULL) {
		throwNew(env, "java/lang/IllegalArgumentException", "a direct ByteBuffer is needed");
		return NULL;
	}
	if ((*env)->GetDirectBufferCapacity(env, bb) < need) {
		throwNew(env, "java/lang/IndexOutOfBoundsException", "the buffer is too small");
		return NULL;
	}
	return p;
}

/* The buffer's limit, the end of the data that a Java caller put into it. */
static inline jlong bufferLimit(JNIEnv *env, jobject bb)
{
	jclass c = (*env)->FindClass(env, "java/nio/Buffer");
	jmethodID m = (*env)->GetMethodID(env, c, "limit", "()I");
	return (*env)->CallIntMethod(env, bb, m);
}

#endif
