/*
 * Stand-in for the C interface of the native library "SpeexAndroid" (libSpeexAndroid.so) that
 * JniSpeex loads before its JNI glue "speexjni": a narrowband speex encoder and decoder per open.
 */
#ifndef SPEEXANDROID_STANDIN_H
#define SPEEXANDROID_STANDIN_H

struct spx;

struct spx *spx_open(int quality);
void spx_close(struct spx *s);
/* Samples per narrowband frame. */
int spx_frame_size(void);
/* Encodes n samples (the last frame padded with silence); returns the byte count, or -1. */
int spx_encode(struct spx *s, const short *pcm, int n, unsigned char *out, int max);
/* Decodes every frame of the n bytes that fits in max samples; returns the sample count, or -1. */
int spx_decode(struct spx *s, const unsigned char *in, int n, short *pcm, int max);

#endif
