/*
 * Stand-in for the C interface of the native library "FFmpeg" (libFFmpeg.so) that JniFFmpeg loads
 * before its JNI wrapper "ffmpegjni": video decoders on Debian's libavcodec, one handle per open.
 */
#ifndef FFMPEG_STANDIN_H
#define FFMPEG_STANDIN_H

void ff_init(void);
/* Project codec id (5, 13, 20, 21) and the picture size; returns a handle > 0, or 0 on failure. */
int ff_open(int codec_id, int width, int height);
int ff_close(int handle);
/* Decodes one packet into NV21 of the opened size; returns its length, or <= 0 with no picture. */
int ff_decode_video(int handle, const unsigned char *data, int length, unsigned char *nv21, int nv21_length);

#endif
