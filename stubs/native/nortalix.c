/*
 * Stand-in for libNortaLix<api>_v20.so, the player engine (renderer and decoder) behind BSPPBCore,
 * BSPCastPB, BSPBasePBCore.gmd and BSPThumbMaker, which can't be had here. It loads the codec
 * library the Java side names (getLibDataDir(0), see ffmpeg.c), opens the file, content descriptor or
 * http:// URL it is given and reads its header, then plays it on a clock: position, duration, pause,
 * seek and the status codes BSPPBCore reads. It calls actionCallback(0) when the source is ready,
 * (1) when it cannot be opened or decoded and (5) at the end. Metadata and thumbnail frames come from
 * what the codec reads of the file. It draws no picture and plays no sound. The codec is loaded from a
 * private copy whose name is dropped, anew when the file at its path has changed, so a codec installed
 * over that file neither breaks the loaded one nor is passed over.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <dlfcn.h>
#include <errno.h>
#include <fcntl.h>
#include <netdb.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <sys/socket.h>
#include <sys/stat.h>
#include <time.h>
#include <unistd.h>
#include "codec.h"

#define HEAD_BYTES 65536
#define MAX_FRAME (16 << 20)

/* getStatus(1) */
enum { ST_NONE = 0, ST_OPENING = 1, ST_PAUSED = 2, ST_PLAYING = 3, ST_ENDED = 4, ST_ERROR = -1 };
/* setPEOptions(1001): why opening failed */
enum { ERR_NONE = 0, ERR_OPEN = 1, ERR_SCHEME = 2, ERR_FORMAT = 3, ERR_CODEC = 4 };

static JavaVM *vm;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t wake = PTHREAD_COND_INITIALIZER;

static void *codec;
static char codec_path[4096];
static struct stat codec_st;
static codec_probe_fn probe;
static codec_frame_fn frame;
static codec_version_fn version;

static struct {
	jobject obj;                /* the BSPPBCore whose actionCallback is called */
	jmethodID callback;
	char *url;
	int fd;
	int state, error, gen, worker;
	pthread_t thread;
	struct codec_media media;
	long long base_ms;          /* position when the clock last started or stopped */
	struct timespec t0;
	int region;
} player = { .fd = -1 };

static volatile int thumb_abort;

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *jvm, void *r)
{
	vm = jvm;
	return JNI_VERSION_1_6;
}

static int same_file(const struct stat *a, const struct stat *b)
{
	return a->st_dev == b->st_dev && a->st_ino == b->st_ino && a->st_size == b->st_size
		&& a->st_mtim.tv_sec == b->st_mtim.tv_sec && a->st_mtim.tv_nsec == b->st_mtim.tv_nsec;
}

/* dlopen()s a copy of the library at p made beside it, and removes the copy's name; *st receives p's. */
static void *open_copy(const char *p, struct stat *st)
{
	char tmp[4104], buf[8192];
	ssize_t n = -1;
	void *h = 0;
	int in = open(p, O_RDONLY), out;
	if (in < 0) return 0;
	snprintf(tmp, sizeof tmp, "%s.XXXXXX", p);
	if (!fstat(in, st) && (out = mkstemp(tmp)) >= 0) {
		while ((n = read(in, buf, sizeof buf)) > 0 && write(out, buf, n) == n);
		close(out);
		if (!n) h = dlopen(tmp, RTLD_NOW | RTLD_LOCAL);
		unlink(tmp);
	}
	close(in);
	return h;
}

/* Loads the codec at the path the Java class `cls` reports (its static getLibDataDir(0)). */
static int load_codec(JNIEnv *env, jclass cls)
{
	jmethodID m = (*env)->GetStaticMethodID(env, cls, "getLibDataDir", "(I)Ljava/lang/String;");
	jstring js;
	const char *p;
	void *h;
	struct stat st;
	int rc = -1;
	if (!m) { (*env)->ExceptionClear(env); return -1; }
	js = (*env)->CallStaticObjectMethod(env, cls, m, 0);
	if ((*env)->ExceptionCheck(env)) { (*env)->ExceptionClear(env); return -1; }
	if (!js) return -1;
	p = (*env)->GetStringUTFChars(env, js, 0);
	pthread_mutex_lock(&lock);
	if (codec && !strcmp(p, codec_path) && !stat(p, &st) && same_file(&st, &codec_st)) rc = 0;
	else if ((h = open_copy(p, &st)) != 0) {
		codec_probe_fn pr = (codec_probe_fn)dlsym(h, "codec_probe");
		codec_frame_fn fr = (codec_frame_fn)dlsym(h, "codec_frame");
		codec_version_fn ve = (codec_version_fn)dlsym(h, "codec_version");
		if (pr && fr && ve) {
			codec = h; probe = pr; frame = fr; version = ve;
			snprintf(codec_path, sizeof codec_path, "%s", p);
			codec_st = st;
			rc = 0;
		} else
			dlclose(h);
	}
	pthread_mutex_unlock(&lock);
	(*env)->ReleaseStringUTFChars(env, js, p);
	return rc;
}

static jclass core_class(JNIEnv *env)
{
	return (*env)->FindClass(env, "com/nortalix/bsplayeran/BSPPBCore");
}

/* ---- reading a source ---- */

/* Connects to an http:// URL and returns the socket positioned at the body, or -1. */
static int http_open(const char *url, long long *size)
{
	char host[256], port[8] = "80", req[4608], head[8192];
	const char *h = url + 7, *path = strchr(h, '/'), *colon;
	struct addrinfo hints = { .ai_socktype = SOCK_STREAM }, *ai, *a;
	struct timeval tv = { 10, 0 };
	size_t hl = path ? (size_t)(path - h) : strlen(h), got = 0;
	int s = -1, status = 0;
	char *end, *cl;
	if (!path) path = "/";
	if (hl >= sizeof host) return -1;
	memcpy(host, h, hl);
	host[hl] = 0;
	if ((colon = strchr(host, ':')) != 0) {
		snprintf(port, sizeof port, "%s", colon + 1);
		host[colon - host] = 0;
	}
	if (getaddrinfo(host, port, &hints, &ai)) return -1;
	for (a = ai; a; a = a->ai_next) {
		s = socket(a->ai_family, a->ai_socktype, a->ai_protocol);
		if (s < 0) continue;
		setsockopt(s, SOL_SOCKET, SO_RCVTIMEO, &tv, sizeof tv);
		setsockopt(s, SOL_SOCKET, SO_SNDTIMEO, &tv, sizeof tv);
		if (!connect(s, a->ai_addr, a->ai_addrlen)) break;
		close(s);
		s = -1;
	}
	freeaddrinfo(ai);
	if (s < 0) return -1;
	snprintf(req, sizeof req, "GET %s HTTP/1.0\r\nHost: %.*s\r\nConnection: close\r\n\r\n", path, (int)hl, h);
	if (write(s, req, strlen(req)) < 0) { close(s); return -1; }
	/* read the header a byte at a time, so the body stays in the socket */
	while (got < sizeof head - 1 && read(s, head + got, 1) == 1) {
		head[++got] = 0;
		if (got >= 4 && !memcmp(head + got - 4, "\r\n\r\n", 4)) break;
	}
	head[got] = 0;
	if (sscanf(head, "HTTP/%*s %d", &status) != 1 || status < 200 || status > 299) { close(s); return -1; }
	*size = -1;
	for (cl = head; (cl = strchr(cl, '\n')) != 0; cl++)
		if (!strncasecmp(cl + 1, "Content-Length:", 15)) *size = strtoll(cl + 16, &end, 10);
	return s;
}

/* Reads up to `want` bytes from the start of the source; returns the byte count or -1, with
 * *err telling why. */
static ssize_t read_source(const char *url, int fd, unsigned char *buf, size_t want, long long *size, int *err)
{
	ssize_t n, got = 0;
	int own = 0;
	struct stat st;
	*err = ERR_OPEN;
	if (fd < 0) {
		if (!strncasecmp(url, "http://", 7)) {
			if ((fd = http_open(url, size)) < 0) return -1;
			while ((size_t)got < want && (n = read(fd, buf + got, want - got)) > 0) got += n;
			close(fd);
			return got;
		}
		if (!strncasecmp(url, "file://", 7)) url += 7;
		else if (strstr(url, "://")) { *err = ERR_SCHEME; return -1; }
		if ((fd = open(url, O_RDONLY)) < 0) return -1;
		own = 1;
	}
	*size = fstat(fd, &st) ? -1 : (long long)st.st_size;
	while ((size_t)got < want && (n = pread(fd, buf + got, want - got, got)) > 0) got += n;
	if (own) close(fd);
	return got;
}

/* Reads the source's header and has the codec describe it; for video, *pic receives the first
 * frame's picture data when asked for. Returns 0 or an ERR_ code. */
static int open_media(const char *url, int fd, struct codec_media *m, unsigned char **pic)
{
	unsigned char *buf = malloc(HEAD_BYTES);
	long long size = -1;
	int err;
	ssize_t n = buf ? read_source(url, fd, buf, HEAD_BYTES, &size, &err) : -1;
	if (n <= 0) { free(buf); return n < 0 ? err : ERR_FORMAT; }
	if (!probe || probe(buf, n, size, m)) { free(buf); return probe ? ERR_FORMAT : ERR_CODEC; }
	if (pic && m->frame_bytes > 0 && m->frame_off + m->frame_bytes <= MAX_FRAME) {
		size_t want = m->frame_off + m->frame_bytes;
		if ((size_t)n < want) {
			free(buf);
			buf = malloc(want);
			n = buf ? read_source(url, fd, buf, want, &size, &err) : -1;
		}
		if ((size_t)n >= want) {
			*pic = malloc(m->frame_bytes);
			if (*pic) memcpy(*pic, buf + m->frame_off, m->frame_bytes);
		}
	}
	free(buf);
	return 0;
}

/* ---- the player ---- */

static long long now_ms(void)
{
	struct timespec t;
	clock_gettime(CLOCK_MONOTONIC, &t);
	return t.tv_sec * 1000LL + t.tv_nsec / 1000000;
}

/* Position in ms; the lock is held. */
static long long position(void)
{
	long long p = player.base_ms;
	if (player.state == ST_PLAYING)
		p += now_ms() - (player.t0.tv_sec * 1000LL + player.t0.tv_nsec / 1000000);
	if (player.media.length_ms > 0 && p > player.media.length_ms) p = player.media.length_ms;
	return p;
}

static void set_clock(long long pos)
{
	player.base_ms = pos;
	clock_gettime(CLOCK_MONOTONIC, &player.t0);
}

static void notify(JNIEnv *env, jobject obj, jmethodID cb, int code)
{
	if (obj && cb) {
		(*env)->CallVoidMethod(env, obj, cb, code);
		if ((*env)->ExceptionCheck(env)) {
			(*env)->ExceptionDescribe(env);
			(*env)->ExceptionClear(env);
		}
	}
}

/* Opens the source, reports ready or failure, then watches the clock for the end; it stops when
 * the generation it was started for has passed. */
static void *run(void *arg)
{
	JNIEnv *env;
	struct codec_media m;
	char *url;
	int fd, err, gen = (int)(long)arg, live;
	jobject obj;
	jmethodID cb;
	(*vm)->AttachCurrentThread(vm, (void **)&env, 0);
	pthread_mutex_lock(&lock);
	url = player.url ? strdup(player.url) : 0;
	fd = player.fd >= 0 ? dup(player.fd) : -1;
	pthread_mutex_unlock(&lock);
	err = url || fd >= 0 ? open_media(url ? url : "", fd, &m, 0) : ERR_OPEN;
	free(url);
	if (fd >= 0) close(fd);
	pthread_mutex_lock(&lock);
	if ((live = player.gen == gen) != 0) {
		if (err) { player.state = ST_ERROR; player.error = err; }
		else { player.media = m; player.state = ST_PAUSED; player.error = ERR_NONE; set_clock(0); }
	}
	obj = player.obj ? (*env)->NewLocalRef(env, player.obj) : 0;
	cb = player.callback;
	pthread_mutex_unlock(&lock);
	if (live) notify(env, obj, cb, err ? 1 : 0);
	pthread_mutex_lock(&lock);
	while (player.gen == gen && !err) {
		struct timespec t;
		clock_gettime(CLOCK_REALTIME, &t);
		t.tv_nsec += 20000000;
		if (t.tv_nsec >= 1000000000) { t.tv_sec++; t.tv_nsec -= 1000000000; }
		pthread_cond_timedwait(&wake, &lock, &t);
		if (player.gen == gen && player.state == ST_PLAYING && player.media.length_ms > 0 && position() >= player.media.length_ms) {
			set_clock(player.media.length_ms);
			player.state = ST_ENDED;
			pthread_mutex_unlock(&lock);
			notify(env, obj, cb, 5);
			pthread_mutex_lock(&lock);
		}
	}
	pthread_mutex_unlock(&lock);
	if (obj) (*env)->DeleteLocalRef(env, obj);
	(*vm)->DetachCurrentThread(vm);
	return 0;
}

/* Ends the running worker, if any; the lock is not held. */
static void stop_worker(void)
{
	pthread_t th;
	int running;
	pthread_mutex_lock(&lock);
	player.gen++;
	running = player.worker;
	th = player.thread;
	player.worker = 0;
	pthread_cond_broadcast(&wake);
	pthread_mutex_unlock(&lock);
	if (running) {
		if (pthread_equal(th, pthread_self())) pthread_detach(th);
		else pthread_join(th, 0);
	}
}

/* Stops the worker and forgets the source. */
static void reset(void)
{
	stop_worker();
	pthread_mutex_lock(&lock);
	if (player.fd >= 0) close(player.fd);
	player.fd = -1;
	free(player.url);
	player.url = 0;
	memset(&player.media, 0, sizeof player.media);
	player.state = ST_NONE;
	player.error = ERR_NONE;
	set_clock(0);
	pthread_mutex_unlock(&lock);
}

static int fd_of(JNIEnv *env, jobject fdo)
{
	jclass c = (*env)->GetObjectClass(env, fdo);
	jfieldID f = (*env)->GetFieldID(env, c, "descriptor", "I");
	if (!f) { (*env)->ExceptionClear(env); f = (*env)->GetFieldID(env, c, "fd", "I"); }
	if (!f) { (*env)->ExceptionClear(env); return -1; }
	return (*env)->GetIntField(env, fdo, f);
}

JNIEXPORT jint JNICALL Java_com_nortalix_bsplayeran_BSPPBCore_initEng(JNIEnv *env, jobject self, jlong h,
		jint mode, jint qf, jobject ctx)
{
	reset();
	if (load_codec(env, (*env)->GetObjectClass(env, self))) return -1;
	pthread_mutex_lock(&lock);
	if (player.obj) (*env)->DeleteGlobalRef(env, player.obj);
	player.obj = (*env)->NewGlobalRef(env, self);
	player.callback = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, self), "actionCallback", "(I)V");
	pthread_mutex_unlock(&lock);
	return 0;
}

JNIEXPORT void JNICALL Java_com_nortalix_bsplayeran_BSPPBCore_deInit(JNIEnv *env, jobject self, jlong h)
{
	reset();
	pthread_mutex_lock(&lock);
	if (player.obj) (*env)->DeleteGlobalRef(env, player.obj);
	player.obj = 0;
	player.callback = 0;
	pthread_mutex_unlock(&lock);
}

/* Takes the source: a path, a file:// or http:// URL, or an open descriptor (content: URIs), which
 * is duplicated because the caller closes it. */
JNIEXPORT void JNICALL Java_com_nortalix_bsplayeran_BSPPBCore_setFileName(JNIEnv *env, jobject self, jlong h,
		jstring path, jobject fdo)
{
	const char *p = path ? (*env)->GetStringUTFChars(env, path, 0) : 0;
	int fd = fdo ? fd_of(env, fdo) : -1;
	pthread_mutex_lock(&lock);
	if (player.fd >= 0) close(player.fd);
	player.fd = fd >= 0 ? dup(fd) : -1;
	free(player.url);
	player.url = p ? strdup(p) : 0;
	pthread_mutex_unlock(&lock);
	if (p) (*env)->ReleaseStringUTFChars(env, path, p);
}

/* 5 opens the source (then callback 0 or 1), 1 starts, 3 toggles play and pause, 6 pauses, 7 stops. */
JNIEXPORT jint JNICALL Java_com_nortalix_bsplayeran_BSPPBCore_bspAction(JNIEnv *env, jobject self, jlong h, jint a)
{
	int rc = 0;
	pthread_mutex_lock(&lock);
	switch (a) {
	case 5:
		if (!player.url && player.fd < 0) { rc = -1; break; }
		pthread_mutex_unlock(&lock);
		stop_worker();
		pthread_mutex_lock(&lock);
		memset(&player.media, 0, sizeof player.media);
		set_clock(0);
		player.state = ST_OPENING;
		if (pthread_create(&player.thread, 0, run, (void *)(long)player.gen)) { player.state = ST_ERROR; rc = -1; }
		else player.worker = 1;
		break;
	case 1:
	case 3:
		if (player.state == ST_PLAYING) {
			if (a == 3) { set_clock(position()); player.state = ST_PAUSED; }
		} else if (player.state == ST_PAUSED || player.state == ST_ENDED) {
			set_clock(player.state == ST_ENDED ? 0 : player.base_ms);
			player.state = ST_PLAYING;
		} else
			rc = -1;
		break;
	case 6:
		if (player.state == ST_PLAYING) { set_clock(position()); player.state = ST_PAUSED; }
		else rc = -1;
		break;
	case 7:
		if (player.state == ST_PLAYING || player.state == ST_PAUSED) { set_clock(0); player.state = ST_ENDED; }
		else rc = -1;
		break;
	default:
		rc = -1;
	}
	pthread_cond_broadcast(&wake);
	pthread_mutex_unlock(&lock);
	return rc;
}

JNIEXPORT jint JNICALL Java_com_nortalix_bsplayeran_BSPPBCore_getPos(JNIEnv *env, jobject self)
{
	jint p;
	pthread_mutex_lock(&lock);
	p = (jint)position();
	pthread_mutex_unlock(&lock);
	return p;
}

JNIEXPORT jint JNICALL Java_com_nortalix_bsplayeran_BSPPBCore_getDuration(JNIEnv *env, jobject self, jlong h)
{
	return player.media.length_ms;
}

/* Seeks to p microseconds; only sources of known length can seek. */
JNIEXPORT jint JNICALL Java_com_nortalix_bsplayeran_BSPPBCore_setPos(JNIEnv *env, jobject self, jdouble p)
{
	int rc = -1;
	pthread_mutex_lock(&lock);
	if (player.media.length_ms > 0 && (player.state == ST_PLAYING || player.state == ST_PAUSED || player.state == ST_ENDED)) {
		long long ms = (long long)(p / 1000.0);
		if (ms < 0) ms = 0;
		if (ms > player.media.length_ms) ms = player.media.length_ms;
		set_clock(ms);
		if (player.state == ST_ENDED && ms < player.media.length_ms) player.state = ST_PAUSED;
		rc = 0;
	}
	pthread_mutex_unlock(&lock);
	return rc;
}

JNIEXPORT jint JNICALL Java_com_nortalix_bsplayeran_BSPPBCore_getStatus(JNIEnv *env, jobject self, jint a)
{
	jint r = 0;
	pthread_mutex_lock(&lock);
	switch (a) {
	case 1: r = player.state; break;
	case 2: r = player.state >= ST_PAUSED; break;      /* 0 while still opening */
	case 3: r = player.media.width > 0; break;
	case 4: r = player.media.length_ms > 0; break;
	case 5: r = player.media.height; break;
	case 6: r = player.media.bit_rate; break;
	}
	pthread_mutex_unlock(&lock);
	return r;
}

/* 0x8002 takes the region mask; 1001 returns why the source could not be opened. */
JNIEXPORT jint JNICALL Java_com_nortalix_bsplayeran_BSPPBCore_setPEOptions(JNIEnv *env, jclass c, jlong h,
		jint opt, jint v)
{
	if (opt == 0x8002) { player.region = v; return 0; }
	if (opt == 1001) return player.error;
	return -1;
}

JNIEXPORT jbyteArray JNICALL Java_com_nortalix_bsplayeran_BSPPBCore_getMD(JNIEnv *env, jobject self, jstring key)
{
	const char *k = (*env)->GetStringUTFChars(env, key, 0), *v = 0;
	jbyteArray r = 0;
	pthread_mutex_lock(&lock);
	if (!strcmp(k, "title")) v = player.media.title;
	else if (!strcmp(k, "artist")) v = player.media.artist;
	else if (!strcmp(k, "album")) v = player.media.album;
	else if (!strcmp(k, "genre")) v = player.media.genre;
	else if (!strcmp(k, "format")) v = player.media.fmt;
	if (v && *v && (r = (*env)->NewByteArray(env, strlen(v))) != 0)
		(*env)->SetByteArrayRegion(env, r, 0, strlen(v), (const jbyte *)v);
	pthread_mutex_unlock(&lock);
	(*env)->ReleaseStringUTFChars(env, key, k);
	return r;
}

static jint ffver(jint member)
{
	return version ? version(member) : 0;
}

JNIEXPORT jint JNICALL Java_com_nortalix_bsplayeran_BSPPBCore_getFFVer(JNIEnv *env, jobject self, jint f)
{
	return ffver(f);
}

/* ---- cast engine: the receiver plays the media, the engine only holds the codec ---- */

JNIEXPORT jint JNICALL Java_com_nortalix_bsplayeran_BSPCastPB_initEng(JNIEnv *env, jobject self, jlong h,
		jint flags, jint qf, jobject ctx)
{
	return load_codec(env, (*env)->GetObjectClass(env, self));
}

JNIEXPORT jint JNICALL Java_com_nortalix_bsplayeran_BSPCastPB_getFFVer(JNIEnv *env, jobject self, jint f)
{
	return ffver(f);
}

JNIEXPORT void JNICALL Java_com_nortalix_bsplayeran_BSPCastPB_deInit(JNIEnv *env, jobject self, jlong h)
{
}

/* ---- metadata and thumbnails ---- */

/* Text tags may be UTF-8 or Latin-1; invalid UTF-8 bytes are taken as Latin-1. */
static jstring text(JNIEnv *env, const char *s)
{
	jchar u[256];
	int n = 0;
	const unsigned char *p = (const unsigned char *)s;
	if (!*s) return 0;
	while (*p && n < 256) {
		if (p[0] >= 0xC2 && p[0] < 0xE0 && (p[1] & 0xC0) == 0x80) { u[n++] = (p[0] & 0x1F) << 6 | (p[1] & 0x3F); p += 2; }
		else if (p[0] >= 0xE0 && p[0] < 0xF0 && (p[1] & 0xC0) == 0x80 && (p[2] & 0xC0) == 0x80) {
			u[n++] = (p[0] & 0x0F) << 12 | (p[1] & 0x3F) << 6 | (p[2] & 0x3F); p += 3;
		} else u[n++] = *p++;
	}
	return (*env)->NewString(env, u, n);
}

static void fill_info(JNIEnv *env, jobject mi, const struct codec_media *m)
{
	jclass c = (*env)->GetObjectClass(env, mi);
#define SETI(name, v) (*env)->SetIntField(env, mi, (*env)->GetFieldID(env, c, name, "I"), v)
#define SETS(name, v) do { jstring s_ = text(env, v); if (s_) (*env)->SetObjectField(env, mi, \
		(*env)->GetFieldID(env, c, name, "Ljava/lang/String;"), s_); } while (0)
	SETS("title", m->title);
	SETS("artist", m->artist);
	SETS("album", m->album);
	SETS("genre", m->genre);
	SETS("fmt", m->fmt);
	SETI("length", m->length_ms);
	SETI("video_width", m->width);
	SETI("video_height", m->height);
	(*env)->SetFloatField(env, mi, (*env)->GetFieldID(env, c, "fps", "F"), m->fps);
	SETI("bit_rate", m->bit_rate);
	SETI("sample_rate", m->sample_rate);
	SETI("channels", m->channels);
	SETI("item_type", m->item_type);
	SETI("filled", 1);
}

JNIEXPORT jint JNICALL Java_com_nortalix_bsplayeran_BSPBasePBCore_gmd(JNIEnv *env, jclass c, jobject mi, jstring path)
{
	struct codec_media m;
	const char *p;
	int rc;
	if (load_codec(env, core_class(env))) return -1;
	p = (*env)->GetStringUTFChars(env, path, 0);
	rc = open_media(p, -1, &m, 0);
	(*env)->ReleaseStringUTFChars(env, path, p);
	if (rc) return -1;
	fill_info(env, mi, &m);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_nortalix_bsplayeran_BSPThumbMaker_initThumbGen(JNIEnv *env, jclass c, jobject ctx)
{
	thumb_abort = 0;
	return load_codec(env, core_class(env));
}

JNIEXPORT void JNICALL Java_com_nortalix_bsplayeran_BSPThumbMaker_deInitThumbGen(JNIEnv *env, jobject self)
{
	thumb_abort = 0;
}

JNIEXPORT void JNICALL Java_com_nortalix_bsplayeran_BSPThumbMaker_abtg(JNIEnv *env, jobject self)
{
	thumb_abort = 1;
}

JNIEXPORT jint JNICALL Java_com_nortalix_bsplayeran_BSPThumbMaker_getFFVer(JNIEnv *env, jobject self, jint f)
{
	return ffver(f);
}

/* Fills the info and, when a buffer is given, the first picture as RGB565 rows of `w` pixels.
 * Returns (width << 16) | height of the picture, 0 when there is none (audio), -1 on failure. */
JNIEXPORT jint JNICALL Java_com_nortalix_bsplayeran_BSPThumbMaker_genThumbnail(JNIEnv *env, jobject self,
		jstring path, jint w, jint h, jobject buffer, jobject mi)
{
	struct codec_media m;
	unsigned char *pic = 0;
	const char *p;
	int rc;
	if (thumb_abort) return -1;
	p = (*env)->GetStringUTFChars(env, path, 0);
	rc = open_media(p, -1, &m, buffer ? &pic : 0);
	(*env)->ReleaseStringUTFChars(env, path, p);
	if (rc) return -1;
	if (mi) fill_info(env, mi, &m);
	rc = 0;
	if (pic && buffer && (*env)->GetDirectBufferCapacity(env, buffer) >= (jlong)w * h * 2)
		rc = frame(pic, &m, w, h, (unsigned short *)(*env)->GetDirectBufferAddress(env, buffer), w);
	free(pic);
	return rc;
}
