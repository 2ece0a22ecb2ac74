/*
 * Stand-in for the native library "FFmpeg" (libFFmpeg.so) that JniFFmpeg loads first. It decodes
 * H.263, MPEG-4 part 2, H.263+ and Intel H.263 with Debian's libavcodec and converts each picture
 * to NV21 of the opened size with libswscale. Its JNI wrapper is ffmpegjni.c.
 */
#include <pthread.h>
#include <string.h>
#include <libavcodec/avcodec.h>
#include <libavutil/log.h>
#include <libswscale/swscale.h>
#include "ffmpeg.h"

#define MAX_DECODERS 16

struct decoder {
	AVCodecContext *ctx;
	AVPacket *pkt;
	AVFrame *frame;
	struct SwsContext *sws;
	int width;
	int height;
};

static struct decoder decoders[MAX_DECODERS];
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

/* The project's codec ids (RemoteParameter, JniFFmpeg) mapped to libavcodec's. */
static enum AVCodecID codec_of(int codec_id)
{
	switch (codec_id) {
	case 5: return AV_CODEC_ID_H263;
	case 13: return AV_CODEC_ID_MPEG4;
	case 20: return AV_CODEC_ID_H263P;
	case 21: return AV_CODEC_ID_H263I;
	}
	return AV_CODEC_ID_NONE;
}

static void release(struct decoder *d)
{
	avcodec_free_context(&d->ctx);
	av_packet_free(&d->pkt);
	av_frame_free(&d->frame);
	sws_freeContext(d->sws);
	memset(d, 0, sizeof(*d));
}

static struct decoder *decoder_of(int handle)
{
	if (handle < 1 || handle > MAX_DECODERS || decoders[handle - 1].ctx == NULL)
		return NULL;
	return &decoders[handle - 1];
}

void ff_init(void)
{
	av_log_set_level(AV_LOG_ERROR);
}

int ff_open(int codec_id, int width, int height)
{
	const AVCodec *codec = avcodec_find_decoder(codec_of(codec_id));
	int i, handle = 0;

	if (codec == NULL || width <= 0 || height <= 0)
		return 0;
	pthread_mutex_lock(&lock);
	for (i = 0; i < MAX_DECODERS && decoders[i].ctx != NULL; i++)
		;
	if (i < MAX_DECODERS) {
		struct decoder *d = &decoders[i];
		d->ctx = avcodec_alloc_context3(codec);
		if (d->ctx != NULL) {
			d->ctx->width = width;
			d->ctx->height = height;
			d->ctx->thread_count = 1;
			d->ctx->flags |= AV_CODEC_FLAG_LOW_DELAY;
			d->pkt = av_packet_alloc();
			d->frame = av_frame_alloc();
			d->width = width;
			d->height = height;
		}
		if (d->ctx != NULL && d->pkt != NULL && d->frame != NULL && avcodec_open2(d->ctx, codec, NULL) == 0)
			handle = i + 1;
		else
			release(d);
	}
	pthread_mutex_unlock(&lock);
	return handle;
}

int ff_close(int handle)
{
	struct decoder *d;
	int ret = -1;

	pthread_mutex_lock(&lock);
	d = decoder_of(handle);
	if (d != NULL) {
		release(d);
		ret = 0;
	}
	pthread_mutex_unlock(&lock);
	return ret;
}

static int to_nv21(struct decoder *d, AVFrame *f, unsigned char *nv21)
{
	uint8_t *dst[4] = { nv21, nv21 + d->width * d->height, NULL, NULL };
	int stride[4] = { d->width, d->width, 0, 0 };

	d->sws = sws_getCachedContext(d->sws, f->width, f->height, f->format,
			d->width, d->height, AV_PIX_FMT_NV21, SWS_BILINEAR, NULL, NULL, NULL);
	if (d->sws == NULL)
		return -1;
	sws_scale(d->sws, (const uint8_t * const *)f->data, f->linesize, 0, f->height, dst, stride);
	return d->width * d->height * 3 / 2;
}

int ff_decode_video(int handle, const unsigned char *data, int length, unsigned char *nv21, int nv21_length)
{
	struct decoder *d = decoder_of(handle);
	int ret, got = 0;

	if (d == NULL || length <= 0 || nv21_length < d->width * d->height * 3 / 2)
		return -1;
	if (av_new_packet(d->pkt, length) < 0)
		return -1;
	memcpy(d->pkt->data, data, length);
	ret = avcodec_send_packet(d->ctx, d->pkt);
	av_packet_unref(d->pkt);
	if (ret < 0)
		return -1;
	while (avcodec_receive_frame(d->ctx, d->frame) == 0) {
		got = to_nv21(d, d->frame, nv21);
		av_frame_unref(d->frame);
	}
	return got;
}
