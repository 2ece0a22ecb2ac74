/*
 * Stand-in for the native library "ffmpegjni" (libffmpegjni.so), the JNI wrapper of
 * com.jalnovio.t100.jni.JniFFmpeg. It carries only the natives the project calls (Init, Open,
 * Close, DecodeVideo) and forwards them to the "FFmpeg" stand-in (ffmpeg.c).
 */
#include <jni.h>
#include "ffmpeg.h"

JNIEXPORT jint JNICALL Java_com_jalnovio_t100_jni_JniFFmpeg_native_1avcodecInit(JNIEnv *env, jobject thiz)
{
	ff_init();
	return 0;
}

JNIEXPORT jint JNICALL Java_com_jalnovio_t100_jni_JniFFmpeg_native_1avcodecOpen(JNIEnv *env, jobject thiz,
		jint codec_id, jint width, jint height)
{
	return ff_open(codec_id, width, height);
}

JNIEXPORT jint JNICALL Java_com_jalnovio_t100_jni_JniFFmpeg_native_1avcodecClose(JNIEnv *env, jobject thiz,
		jint handle)
{
	return ff_close(handle);
}

JNIEXPORT jint JNICALL Java_com_jalnovio_t100_jni_JniFFmpeg_native_1avcodecDecodeVideo(JNIEnv *env, jobject thiz,
		jint handle, jbyteArray encoded, jint encoded_length, jbyteArray decoded)
{
	jbyte *in, *out;
	jint ret;

	if (encoded == NULL || decoded == NULL || encoded_length <= 0
			|| encoded_length > (*env)->GetArrayLength(env, encoded))
		return -1;
	in = (*env)->GetByteArrayElements(env, encoded, NULL);
	out = (*env)->GetByteArrayElements(env, decoded, NULL);
	if (in == NULL || out == NULL) {
		if (in != NULL)
			(*env)->ReleaseByteArrayElements(env, encoded, in, JNI_ABORT);
		if (out != NULL)
			(*env)->ReleaseByteArrayElements(env, decoded, out, JNI_ABORT);
		return -1;
	}
	ret = ff_decode_video(handle, (unsigned char *)in, encoded_length, (unsigned char *)out,
			(*env)->GetArrayLength(env, decoded));
	(*env)->ReleaseByteArrayElements(env, encoded, in, JNI_ABORT);
	(*env)->ReleaseByteArrayElements(env, decoded, out, ret > 0 ? 0 : JNI_ABORT);
	return ret;
}
