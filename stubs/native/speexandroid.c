/*
 * Stand-in for the native library "SpeexAndroid" (libSpeexAndroid.so) that JniSpeex loads first:
 * narrowband (8 kHz) speex on Debian's libspeex. Each open makes its own encoder and decoder, so
 * one user's close leaves the others' state alone. Its JNI glue is speexjni.c.
 */
#include <stdlib.h>
#include <string.h>
#include <speex/speex.h>
#include "speexandroid.h"

struct spx {
	void *enc;
	void *dec;
	SpeexBits enc_bits;
	SpeexBits dec_bits;
	int frame_size;
};

int spx_frame_size(void)
{
	int frame_size = 0;

	speex_mode_query(&speex_nb_mode, SPEEX_MODE_FRAME_SIZE, &frame_size);
	return frame_size;
}

struct spx *spx_open(int quality)
{
	struct spx *s = calloc(1, sizeof(*s));
	spx_int32_t q = quality;

	if (s == NULL)
		return NULL;
	s->enc = speex_encoder_init(&speex_nb_mode);
	s->dec = speex_decoder_init(&speex_nb_mode);
	if (s->enc == NULL || s->dec == NULL) {
		if (s->enc != NULL)
			speex_encoder_destroy(s->enc);
		if (s->dec != NULL)
			speex_decoder_destroy(s->dec);
		free(s);
		return NULL;
	}
	speex_encoder_ctl(s->enc, SPEEX_SET_QUALITY, &q);
	speex_encoder_ctl(s->enc, SPEEX_GET_FRAME_SIZE, &s->frame_size);
	speex_bits_init(&s->enc_bits);
	speex_bits_init(&s->dec_bits);
	return s;
}

void spx_close(struct spx *s)
{
	if (s == NULL)
		return;
	speex_encoder_destroy(s->enc);
	speex_decoder_destroy(s->dec);
	speex_bits_destroy(&s->enc_bits);
	speex_bits_destroy(&s->dec_bits);
	free(s);
}

int spx_encode(struct spx *s, const short *pcm, int n, unsigned char *out, int max)
{
	spx_int16_t frame[s->frame_size];
	int i, count;

	speex_bits_reset(&s->enc_bits);
	for (i = 0; i < n; i += s->frame_size) {
		count = n - i < s->frame_size ? n - i : s->frame_size;
		memset(frame, 0, sizeof(frame));
		memcpy(frame, pcm + i, count * sizeof(short));
		speex_encode_int(s->enc, frame, &s->enc_bits);
	}
	speex_bits_insert_terminator(&s->enc_bits);
	if (speex_bits_nbytes(&s->enc_bits) > max)
		return -1;
	return speex_bits_write(&s->enc_bits, (char *)out, max);
}

int spx_decode(struct spx *s, const unsigned char *in, int n, short *pcm, int max)
{
	int count = 0;

	speex_bits_read_from(&s->dec_bits, (const char *)in, n);
	while (count + s->frame_size <= max && speex_decode_int(s->dec, &s->dec_bits, pcm + count) == 0)
		count += s->frame_size;
	return count;
}
