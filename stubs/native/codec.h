/*
 * Interface between the two native stand-ins: libNortaLix (the engine, nortalix.c) loads the codec
 * library (ffmpeg.c) from the path the Java side gives it (BSPPBCore.getLibDataDir(0), that is
 * BSPCfd.ffmpegPath) and calls these functions through dlsym.
 */
#ifndef CODEC_H
#define CODEC_H

#include <stddef.h>

struct codec_media {
	char fmt[16];
	long long size;          /* bytes of the whole source, -1 when unknown (stream) */
	int length_ms;           /* 0 when unknown */
	int width, height;       /* 0 for audio */
	float fps;
	int bit_rate, sample_rate, channels;
	int item_type;           /* 1 video, 2 audio */
	long long frame_off;     /* first video frame: offset and size of its picture data */
	int frame_bytes;
	char title[256], artist[256], album[256], genre[256];
};

/* Reads the container from the first n bytes of a source of `size` bytes (-1 unknown).
 * Returns 0 and fills m, or -1 for a format this codec does not decode. */
typedef int (*codec_probe_fn)(const unsigned char *buf, size_t n, long long size, struct codec_media *m);
/* Decodes the picture at frame (m->frame_bytes bytes) into RGB565, scaled to fit maxw x maxh,
 * rows `stride` pixels apart. Returns (width << 16) | height of what it wrote. */
typedef int (*codec_frame_fn)(const unsigned char *frame, const struct codec_media *m, int maxw, int maxh,
		unsigned short *out, int stride);
/* Version of the codec's parts: 1 util, 2 format, 3 codec (major << 16 | minor << 8 | micro). */
typedef int (*codec_version_fn)(int member);

/* The part versions the engine takes (those BSPThumbMaker checks): FFmpeg 2.8's libavutil,
 * libavformat and libavcodec. */
#define AV_VERSION_INT(a, b, c) (((a) << 16) | ((b) << 8) | (c))
#define LIBAVUTIL_VERSION_INT AV_VERSION_INT(54, 31, 100)
#define LIBAVFORMAT_VERSION_INT AV_VERSION_INT(56, 40, 101)
#define LIBAVCODEC_VERSION_INT AV_VERSION_INT(56, 60, 100)

#endif
