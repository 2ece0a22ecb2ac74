/*
 * Stand-in for the native library "speexjni" (libspeexjni.so), the JNI glue of
 * com.jalnovio.t100.jni.JniSpeex. It keeps one speex state (speexandroid.c) per JniSpeex object,
 * so the app's decoder and the robot stand-in's encoder work in one process at once.
 */
#include <pthread.h>
#include <stddef.h>
#include <jni.h>
#include "speexandroid.h"

#define MAX_OWNERS 32

static struct {
	jweak owner;
	struct spx *state;
} owners[MAX_OWNERS];
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

/* Index of thiz in owners, or -1; called with lock held. */
static int index_of(JNIEnv *env, jobject thiz)
{
	int i;

	for (i = 0; i < MAX_OWNERS; i++)
		if (owners[i].owner != NULL && (*env)->IsSameObject(env, owners[i].owner, thiz))
			return i;
	return -1;
}

static struct spx *state_of(JNIEnv *env, jobject thiz)
{
	struct spx *s = NULL;
	int i;

	pthread_mutex_lock(&lock);
	i = index_of(env, thiz);
	if (i >= 0)
		s = owners[i].state;
	pthread_mutex_unlock(&lock);
	return s;
}

static void close_owner(JNIEnv *env, int i)
{
	spx_close(owners[i].state);
	(*env)->DeleteWeakGlobalRef(env, owners[i].owner);
	owners[i].owner = NULL;
	owners[i].state = NULL;
}

JNIEXPORT jint JNICALL Java_com_jalnovio_t100_jni_JniSpeex_native_1open(JNIEnv *env, jobject thiz, jint compression)
{
	struct spx *s = spx_open(compression);
	int i, ret = -1;

	if (s == NULL)
		return -1;
	pthread_mutex_lock(&lock);
	i = index_of(env, thiz);
	if (i >= 0)
		close_owner(env, i);
	for (i = 0; i < MAX_OWNERS && owners[i].owner != NULL; i++)
		;
	if (i < MAX_OWNERS) {
		owners[i].owner = (*env)->NewWeakGlobalRef(env, thiz);
		owners[i].state = s;
		ret = 0;
	}
	pthread_mutex_unlock(&lock);
	if (ret != 0)
		spx_close(s);
	return ret;
}

JNIEXPORT void JNICALL Java_com_jalnovio_t100_jni_JniSpeex_native_1close(JNIEnv *env, jobject thiz)
{
	int i;

	pthread_mutex_lock(&lock);
	i = index_of(env, thiz);
	if (i >= 0)
		close_owner(env, i);
	pthread_mutex_unlock(&lock);
}

JNIEXPORT jint JNICALL Java_com_jalnovio_t100_jni_JniSpeex_native_1getEncodeFrameSize(JNIEnv *env, jobject thiz)
{
	return spx_frame_size();
}

JNIEXPORT jint JNICALL Java_com_jalnovio_t100_jni_JniSpeex_native_1getDecodeFrameSize(JNIEnv *env, jobject thiz)
{
	return spx_frame_size();
}

JNIEXPORT jint JNICALL Java_com_jalnovio_t100_jni_JniSpeex_native_1decodeEx(JNIEnv *env, jobject thiz,
		jbyteArray encoded, jshortArray lin, jint offset)
{
	struct spx *s = state_of(env, thiz);
	jbyte *in;
	jshort *out;
	jint ret;

	if (s == NULL || encoded == NULL || lin == NULL || offset < 0 || offset > (*env)->GetArrayLength(env, lin))
		return -1;
	in = (*env)->GetByteArrayElements(env, encoded, NULL);
	out = (*env)->GetShortArrayElements(env, lin, NULL);
	if (in == NULL || out == NULL) {
		if (in != NULL)
			(*env)->ReleaseByteArrayElements(env, encoded, in, JNI_ABORT);
		if (out != NULL)
			(*env)->ReleaseShortArrayElements(env, lin, out, JNI_ABORT);
		return -1;
	}
	ret = spx_decode(s, (unsigned char *)in, (*env)->GetArrayLength(env, encoded), out + offset,
			(*env)->GetArrayLength(env, lin) - offset);
	(*env)->ReleaseByteArrayElements(env, encoded, in, JNI_ABORT);
	(*env)->ReleaseShortArrayElements(env, lin, out, 0);
	return ret;
}

JNIEXPORT jint JNICALL Java_com_jalnovio_t100_jni_JniSpeex_native_1encodeEx(JNIEnv *env, jobject thiz,
		jshortArray lin, jint offset, jbyteArray encoded, jint size)
{
	struct spx *s = state_of(env, thiz);
	jshort *in;
	jbyte *out;
	jint ret;

	if (s == NULL || lin == NULL || encoded == NULL || offset < 0 || size <= 0
			|| offset + size > (*env)->GetArrayLength(env, lin))
		return -1;
	in = (*env)->GetShortArrayElements(env, lin, NULL);
	out = (*env)->GetByteArrayElements(env, encoded, NULL);
	if (in == NULL || out == NULL) {
		if (in != NULL)
			(*env)->ReleaseShortArrayElements(env, lin, in, JNI_ABORT);
		if (out != NULL)
			(*env)->ReleaseByteArrayElements(env, encoded, out, JNI_ABORT);
		return -1;
	}
	ret = spx_encode(s, in + offset, size, (unsigned char *)out, (*env)->GetArrayLength(env, encoded));
	(*env)->ReleaseShortArrayElements(env, lin, in, JNI_ABORT);
	(*env)->ReleaseByteArrayElements(env, encoded, out, ret > 0 ? 0 : JNI_ABORT);
	return ret;
}
