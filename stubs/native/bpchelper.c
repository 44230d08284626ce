/*
 * Stand-in for libbpchelper.so, BSPYTParse's video link helper, which can't be had here: nor can the
 * video service it asks for a link's stream and title. This one asks a stand-in of that service on
 * this machine instead, whose base address (http://localhost:<port> or http://127.x.x.x:<port>) the
 * Java system property "bpchelper.service" gives; with none set, or another host, nothing resolves
 * (bpcgyuina gives 0). For a watch address such as https://<site>/watch?v=<id> it GETs the same path
 * and query from that base, on a thread of its own, with the user agent set before: the page's
 * <title> is the title (bpcgyugt) and the src of its first <video> element, or of a <source> in it,
 * the stream address (bpcgyugu; a src starting with '/' is taken on the base).
 */
#define _GNU_SOURCE
#include <jni.h>
#include <arpa/inet.h>
#include <netdb.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <sys/socket.h>
#include <sys/time.h>
#include <unistd.h>

#define MAX_PAGE (1 << 20)

struct query
{
	pthread_t thread;
	volatile int ready;
	char base[256];
	char host[128];
	int port;
	char *path;
	char *agent;
	char *url;
	char *title;
};

static pthread_mutex_t agent_lock = PTHREAD_MUTEX_INITIALIZER;
static char *agent = NULL;

JNIEXPORT void JNICALL Java_com_nortalix_bsplayeran_BSPYTParse_bpcgyusas(JNIEnv *env, jobject self, jstring ua)
{
	const char *s = (*env)->GetStringUTFChars(env, ua, NULL);
	pthread_mutex_lock(&agent_lock);
	free(agent);
	agent = strdup(s);
	pthread_mutex_unlock(&agent_lock);
	(*env)->ReleaseStringUTFChars(env, ua, s);
}

/* "http://host:port" of the service, split; 0 unless the host is this machine's loopback. */
static int parse_base(struct query *q, const char *base)
{
	struct in_addr a;
	const char *h, *colon;
	size_t n;
	if (strncmp(base, "http://", 7) != 0 || strlen(base) >= sizeof(q->base))
		return 0;
	h = base + 7;
	n = strcspn(h, ":/");
	if (n == 0 || n >= sizeof(q->host))
		return 0;
	memcpy(q->host, h, n);
	q->host[n] = 0;
	colon = h + n;
	q->port = *colon == ':' ? atoi(colon + 1) : 80;
	if (q->port <= 0 || q->port > 65535)
		return 0;
	if (strcasecmp(q->host, "localhost") == 0)
		strcpy(q->host, "127.0.0.1");
	else if (inet_pton(AF_INET, q->host, &a) != 1 || (ntohl(a.s_addr) >> 24) != 127)
		return 0;
	strcpy(q->base, base);
	n = strlen(q->base);
	if (n > 0 && q->base[n - 1] == '/')
		q->base[n - 1] = 0;
	return 1;
}

/* The text between open and close in s, or NULL. */
static char *between(const char *s, const char *open, const char *close)
{
	const char *a = strcasestr(s, open), *b;
	char *r;
	if (!a)
		return NULL;
	a += strlen(open);
	b = strstr(a, close);
	if (!b)
		return NULL;
	r = malloc(b - a + 1);
	memcpy(r, a, b - a);
	r[b - a] = 0;
	return r;
}

/* "&amp;" in an attribute value is '&'. */
static void unescape(char *s)
{
	char *p;
	while ((p = strstr(s, "&amp;")) != NULL)
		memmove(p + 1, p + 5, strlen(p + 5) + 1);
}

static char *fetch(struct query *q)
{
	struct sockaddr_in sa;
	struct timeval tv = {5, 0};
	char *req, *page;
	size_t n = 0;
	ssize_t r;
	int fd = socket(AF_INET, SOCK_STREAM, 0);
	if (fd < 0)
		return NULL;
	setsockopt(fd, SOL_SOCKET, SO_RCVTIMEO, &tv, sizeof(tv));
	memset(&sa, 0, sizeof(sa));
	sa.sin_family = AF_INET;
	sa.sin_port = htons(q->port);
	inet_pton(AF_INET, q->host, &sa.sin_addr);
	if (connect(fd, (struct sockaddr *)&sa, sizeof(sa)) != 0)
	{
		close(fd);
		return NULL;
	}
	if (asprintf(&req, "GET %s HTTP/1.0\r\nHost: %s:%d\r\nUser-Agent: %s\r\nConnection: close\r\n\r\n",
			q->path, q->host, q->port, q->agent ? q->agent : "") < 0)
	{
		close(fd);
		return NULL;
	}
	r = write(fd, req, strlen(req));
	free(req);
	page = malloc(MAX_PAGE + 1);
	while (r > 0 && n < MAX_PAGE && (r = read(fd, page + n, MAX_PAGE - n)) > 0)
		n += r;
	close(fd);
	page[n] = 0;
	if (strncmp(page, "HTTP/1.", 7) != 0 || strncmp(page + 8, " 200", 4) != 0)
	{
		free(page);
		return NULL;
	}
	return page;
}

static void *resolve(void *arg)
{
	struct query *q = arg;
	char *page = fetch(q), *body, *video, *src;
	if (page && (body = strstr(page, "\r\n\r\n")) != NULL)
	{
		q->title = between(body, "<title>", "</title>");
		video = strcasestr(body, "<video");
		src = video ? between(video, "src=\"", "\"") : NULL;
		if (src)
		{
			unescape(src);
			if (src[0] == '/')
			{
				if (asprintf(&q->url, "%s%s", q->base, src) < 0)
					q->url = NULL;
				free(src);
			}
			else
				q->url = src;
		}
	}
	free(page);
	q->ready = 1;
	return NULL;
}

JNIEXPORT jlong JNICALL Java_com_nortalix_bsplayeran_BSPYTParse_bpcgyuina(JNIEnv *env, jobject self, jstring url)
{
	jclass sys = (*env)->FindClass(env, "java/lang/System");
	jmethodID get = (*env)->GetStaticMethodID(env, sys, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
	jstring prop = (*env)->CallStaticObjectMethod(env, sys, get, (*env)->NewStringUTF(env, "bpchelper.service"));
	struct query *q = calloc(1, sizeof(*q));
	const char *base, *u, *path;
	int ok;
	if (!prop)
	{
		free(q);
		return 0;
	}
	base = (*env)->GetStringUTFChars(env, prop, NULL);
	ok = parse_base(q, base);
	(*env)->ReleaseStringUTFChars(env, prop, base);
	u = (*env)->GetStringUTFChars(env, url, NULL);
	path = strstr(u, "://") ? strchr(strstr(u, "://") + 3, '/') : NULL;
	if (ok && path)
		q->path = strdup(path);
	(*env)->ReleaseStringUTFChars(env, url, u);
	if (!q->path)
	{
		free(q);
		return 0;
	}
	pthread_mutex_lock(&agent_lock);
	q->agent = agent ? strdup(agent) : NULL;
	pthread_mutex_unlock(&agent_lock);
	if (pthread_create(&q->thread, NULL, resolve, q) != 0)
	{
		free(q->path);
		free(q->agent);
		free(q);
		return 0;
	}
	return (jlong)(intptr_t)q;
}

JNIEXPORT jboolean JNICALL Java_com_nortalix_bsplayeran_BSPYTParse_bpcgyuisrdy(JNIEnv *env, jobject self, jlong h)
{
	return ((struct query *)(intptr_t)h)->ready ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_nortalix_bsplayeran_BSPYTParse_bpcgyuisgtur(JNIEnv *env, jobject self, jlong h)
{
	return ((struct query *)(intptr_t)h)->url ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jstring JNICALL Java_com_nortalix_bsplayeran_BSPYTParse_bpcgyugu(JNIEnv *env, jobject self, jlong h)
{
	struct query *q = (struct query *)(intptr_t)h;
	return q->url ? (*env)->NewStringUTF(env, q->url) : NULL;
}

JNIEXPORT jstring JNICALL Java_com_nortalix_bsplayeran_BSPYTParse_bpcgyugt(JNIEnv *env, jobject self, jlong h)
{
	struct query *q = (struct query *)(intptr_t)h;
	return q->title ? (*env)->NewStringUTF(env, q->title) : NULL;
}

JNIEXPORT void JNICALL Java_com_nortalix_bsplayeran_BSPYTParse_bpcgyufr(JNIEnv *env, jobject self, jlong h)
{
	struct query *q = (struct query *)(intptr_t)h;
	pthread_join(q->thread, NULL);
	free(q->path);
	free(q->agent);
	free(q->url);
	free(q->title);
	free(q);
}
