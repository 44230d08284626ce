/*
 * Stand-in for the engine's codec library (libffmpeg<cpu>_v20.so in nlibs, an FFmpeg 2.8 build in the
 * real product, which can't be had here). It demuxes and decodes two plain formats, recognised by
 * their content whatever the file is called: RIFF WAVE (PCM audio, with its LIST/INFO tags) and
 * YUV4MPEG2 video (4:2:0 pictures). The engine stand-in (nortalix.c) loads it through codec.h.
 */
#include <string.h>
#include <stdlib.h>
#include "codec.h"

/* The FFmpeg 2.8 part versions this codec stands in for: libavutil, libavformat, libavcodec. */
int codec_version(int member)
{
	switch (member) {
	case 1: return LIBAVUTIL_VERSION_INT;
	case 2: return LIBAVFORMAT_VERSION_INT;
	case 3: return LIBAVCODEC_VERSION_INT;
	}
	return 0;
}

static unsigned le32(const unsigned char *p) { return p[0] | p[1] << 8 | p[2] << 16 | (unsigned)p[3] << 24; }
static unsigned le16(const unsigned char *p) { return p[0] | p[1] << 8; }

static void tag(char *dst, const unsigned char *src, unsigned n)
{
	if (n > 255) n = 255;
	memcpy(dst, src, n);
	dst[n] = 0;
}

static int probe_wav(const unsigned char *b, size_t n, long long size, struct codec_media *m)
{
	size_t off = 12;
	unsigned byte_rate = 0, format = 0, bits = 0;
	long long data = -1;
	while (off + 8 <= n) {
		const unsigned char *c = b + off;
		unsigned len = le32(c + 4);
		if (!memcmp(c, "fmt ", 4) && off + 24 <= n) {
			format = le16(c + 8);
			m->channels = le16(c + 10);
			m->sample_rate = le32(c + 12);
			byte_rate = le32(c + 16);
			bits = le16(c + 22);
		} else if (!memcmp(c, "LIST", 4) && off + 12 <= n && !memcmp(c + 8, "INFO", 4)) {
			size_t p = off + 12, end = off + 8 + len;
			while (p + 8 <= end && p + 8 <= n) {
				unsigned sl = le32(b + p + 4);
				const unsigned char *s = b + p + 8;
				if (p + 8 + sl > n) break;
				if (!memcmp(b + p, "INAM", 4)) tag(m->title, s, strnlen((const char *)s, sl));
				else if (!memcmp(b + p, "IART", 4)) tag(m->artist, s, strnlen((const char *)s, sl));
				else if (!memcmp(b + p, "IPRD", 4)) tag(m->album, s, strnlen((const char *)s, sl));
				else if (!memcmp(b + p, "IGNR", 4)) tag(m->genre, s, strnlen((const char *)s, sl));
				p += 8 + sl + (sl & 1);
			}
		} else if (!memcmp(c, "data", 4)) {
			data = len;
			/* a streamed or cut file: the data runs to the end of what there is */
			if (size > 0 && (long long)(off + 8) + data > size) data = size - (long long)(off + 8);
			if (size < 0 && (len == 0 || len == 0xFFFFFFFFu)) data = 0;
			break;
		}
		off += 8 + (size_t)len + (len & 1);
	}
	if ((format != 1 && format != 3 && format != 0xFFFE) || !byte_rate || !m->channels || data < 0)
		return -1;
	strcpy(m->fmt, "wav");
	m->bit_rate = byte_rate * 8;
	m->length_ms = (int)(data * 1000 / byte_rate);
	m->item_type = 2;
	(void)bits;
	return 0;
}

static int probe_y4m(const unsigned char *b, size_t n, long long size, struct codec_media *m)
{
	const unsigned char *nl = memchr(b, '\n', n);
	int fn = 25, fd = 1;
	const char *p;
	char head[512];
	size_t hl;
	if (!nl) return -1;
	hl = nl - b;
	if (hl >= sizeof head) return -1;
	memcpy(head, b, hl);
	head[hl] = 0;
	for (p = strtok(head + 10, " "); p; p = strtok(NULL, " ")) {
		if (*p == 'W') m->width = atoi(p + 1);
		else if (*p == 'H') m->height = atoi(p + 1);
		else if (*p == 'F') { fn = atoi(p + 1); p = strchr(p, ':'); fd = p ? atoi(p + 1) : 1; if (!p) break; }
		else if (*p == 'C' && strncmp(p + 1, "420", 3)) return -1;
	}
	if (m->width <= 0 || m->height <= 0 || fn <= 0 || fd <= 0) return -1;
	m->frame_bytes = m->width * m->height + 2 * ((m->width + 1) / 2) * ((m->height + 1) / 2);
	/* the first frame header: "FRAME" with optional parameters up to its newline */
	nl = memchr(b + hl + 1, '\n', n - hl - 1);
	if (!nl || memcmp(b + hl + 1, "FRAME", 5)) return -1;
	m->frame_off = nl - b + 1;
	m->fps = (float)fn / fd;
	if (size > 0) {
		long long frames = (size - (long long)(hl + 1)) / (m->frame_off - (long long)(hl + 1) + m->frame_bytes);
		m->length_ms = (int)(frames * 1000 * fd / fn);
	}
	m->bit_rate = (int)(m->frame_bytes * 8LL * fn / fd);
	strcpy(m->fmt, "yuv4mpegpipe");
	m->item_type = 1;
	return 0;
}

int codec_probe(const unsigned char *buf, size_t n, long long size, struct codec_media *m)
{
	memset(m, 0, sizeof *m);
	m->size = size;
	if (n >= 12 && !memcmp(buf, "RIFF", 4) && !memcmp(buf + 8, "WAVE", 4))
		return probe_wav(buf, n, size, m);
	if (n >= 10 && !memcmp(buf, "YUV4MPEG2 ", 10))
		return probe_y4m(buf, n, size, m);
	return -1;
}

static int clamp(int v) { return v < 0 ? 0 : v > 255 ? 255 : v; }

int codec_frame(const unsigned char *frame, const struct codec_media *m, int maxw, int maxh,
		unsigned short *out, int stride)
{
	int w = m->width, h = m->height, x, y;
	int cw = (m->width + 1) / 2, ch = (m->height + 1) / 2;
	const unsigned char *u = frame + m->width * m->height, *v = u + cw * ch;
	if (!m->width || !m->height) return 0;
	/* fit into maxw x maxh, keeping the picture's shape */
	if (w > maxw) { h = h * maxw / w; w = maxw; }
	if (h > maxh) { w = w * maxh / h; h = maxh; }
	if (w < 1) w = 1;
	if (h < 1) h = 1;
	for (y = 0; y < h; y++) {
		int sy = y * m->height / h;
		for (x = 0; x < w; x++) {
			int sx = x * m->width / w;
			int Y = frame[sy * m->width + sx] - 16, U = u[(sy / 2) * cw + sx / 2] - 128, V = v[(sy / 2) * cw + sx / 2] - 128;
			int r = clamp((298 * Y + 409 * V + 128) >> 8);
			int g = clamp((298 * Y - 100 * U - 208 * V + 128) >> 8);
			int bl = clamp((298 * Y + 516 * U + 128) >> 8);
			out[y * stride + x] = (unsigned short)((r >> 3) << 11 | (g >> 2) << 5 | bl >> 3);
		}
	}
	return w << 16 | h;
}
