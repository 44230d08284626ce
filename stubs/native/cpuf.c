/*
 * Stand-in for libcpuf_v20.so, the engine's CPU and installer library (BSPCfd's natives), which can't
 * be had here. It reports the family, architecture and feature bits (Android cpu-features numbering)
 * of the machine it runs on; initLibsJ installs the engine library set: the app's raw resource libarm
 * is a list of "<role> <library>" lines ending in "end", and each library, built beside this one, is
 * copied into the given folder under the name BSPCfd.setPaths builds for that role; getcfmcver
 * accepts a codec file only when it loads as a shared library with the codec interface of
 * codec.h, at the part versions the engine takes (those BSPThumbMaker checks).
 */
#define _GNU_SOURCE
#include <jni.h>
#include <dlfcn.h>
#include <fcntl.h>
#include <limits.h>
#include <stdio.h>
#include <string.h>
#include <sys/stat.h>
#include <unistd.h>
#include "codec.h"

#define ANDROID_CPU_FAMILY_ARM 1
#define ANDROID_CPU_FAMILY_X86 2
#define ANDROID_CPU_FAMILY_ARM64 4
#define ANDROID_CPU_FAMILY_X86_64 5

JNIEXPORT jint JNICALL Java_com_nortalix_bsplayeran_BSPCfd_androidgetCpuFamily(JNIEnv *env, jclass c)
{
#if defined(__x86_64__)
	return ANDROID_CPU_FAMILY_X86_64;
#elif defined(__i386__)
	return ANDROID_CPU_FAMILY_X86;
#elif defined(__aarch64__)
	return ANDROID_CPU_FAMILY_ARM64;
#elif defined(__arm__)
	return ANDROID_CPU_FAMILY_ARM;
#else
	return 0;
#endif
}

JNIEXPORT jlong JNICALL Java_com_nortalix_bsplayeran_BSPCfd_androidgetCpuArch(JNIEnv *env, jclass c)
{
#if defined(__ARM_ARCH)
	return __ARM_ARCH;
#else
	return 0;
#endif
}

/* Feature names as /proc/cpuinfo lists them ("flags" on x86, "Features" on ARM), in bit order. */
static const char *const features[] =
#if defined(__x86_64__) || defined(__i386__)
	{ "ssse3", "popcnt", "movbe", "sse4_1", "sse4_2", "aes", "avx", "rdrand", "avx2", "sha_ni", 0 };
#elif defined(__aarch64__)
	{ "fp", "asimd", "aes", "pmull", "sha1", "sha2", "crc32", 0 };
#else
	{ "", "vfpv3", "neon", "", "vfp", "vfpd32", "half", "vfpv4", "", "idiva", "idivt", "iwmmxt",
	  "aes", "pmull", "sha1", "sha2", "crc32", 0 };
#endif

JNIEXPORT jlong JNICALL Java_com_nortalix_bsplayeran_BSPCfd_androidgetCpuFeatures(JNIEnv *env, jclass c)
{
	char line[8192];
	jlong bits = 0;
	FILE *f = fopen("/proc/cpuinfo", "r");
	if (!f) return 0;
	while (fgets(line, sizeof line, f)) {
		char *v = strchr(line, ':');
		int i;
		if (!v || (strncmp(line, "flags", 5) && strncmp(line, "Features", 8))) continue;
		for (v = strtok(v + 1, " \t\n"); v; v = strtok(NULL, " \t\n"))
			for (i = 0; features[i]; i++)
				if (*features[i] && !strcmp(v, features[i])) bits |= 1LL << i;
		break;
	}
	fclose(f);
#if defined(__arm__) && __ARM_ARCH >= 7
	bits |= 1; /* ARMv7 */
#endif
	return bits;
}

JNIEXPORT jint JNICALL Java_com_nortalix_bsplayeran_BSPCfd_getcfmcver(JNIEnv *env, jclass c, jstring path)
{
	const char *p = (*env)->GetStringUTFChars(env, path, 0);
	void *h = dlopen(p, RTLD_NOW | RTLD_LOCAL);
	codec_version_fn ve;
	int ok;
	(*env)->ReleaseStringUTFChars(env, path, p);
	if (!h) return 0;
	ve = (codec_version_fn)dlsym(h, "codec_version");
	ok = dlsym(h, "codec_probe") && dlsym(h, "codec_frame") && ve && ve(1) == LIBAVUTIL_VERSION_INT && ve(2) == LIBAVFORMAT_VERSION_INT
		&& ve(3) == LIBAVCODEC_VERSION_INT;
	dlclose(h);
	return ok;
}

/* The library file names of BSPCfd.setPaths, by CPU index and API level. */
static const char *suffix(int index)
{
	static const char *const s[] = { "5_v20.so", "6_v20.so", "6v_v20.so", "7v_v20.so", "7_v20.so",
		"8_v20.so", 0, 0, 0, 0, "x86_v20.so", "x86_64_v20.so" };
	return index >= 0 && index < 12 ? s[index] : 0;
}

static const char *mplay(int api)
{
	return api <= 7 ? "e" : api == 8 ? "f" : api <= 10 ? "g" : api >= 21 ? "l1" : api >= 19 ? "k1"
		: api >= 18 ? "j3" : api >= 17 ? "j2" : api >= 16 ? "j1" : api >= 14 ? "i" : "h";
}

static const char *nortalix(int api)
{
	return api >= 24 ? "24" : api >= 16 ? "16" : api >= 14 ? "14" : api >= 9 ? "9" : api >= 8 ? "8" : "7";
}

static int copy(const char *from, const char *to)
{
	char buf[65536];
	ssize_t n = 0;
	int in = open(from, O_RDONLY), out;
	if (in < 0) return -1;
	out = open(to, O_WRONLY | O_CREAT | O_TRUNC, 0755);
	if (out < 0) { close(in); return -1; }
	while ((n = read(in, buf, sizeof buf)) > 0)
		if (write(out, buf, n) != n) { n = -1; break; }
	close(in);
	close(out);
	return n < 0 ? -1 : 0;
}

static int fd_of(JNIEnv *env, jobject fdo)
{
	jclass c = (*env)->GetObjectClass(env, fdo);
	jfieldID f = (*env)->GetFieldID(env, c, "descriptor", "I");
	if (!f) { (*env)->ExceptionClear(env); f = (*env)->GetFieldID(env, c, "fd", "I"); }
	if (!f) { (*env)->ExceptionClear(env); return -1; }
	return (*env)->GetIntField(env, fdo, f);
}

/* libType 0 installs the app's own set; libType >= 1000 comes from an add-on package's resource. */
JNIEXPORT jint JNICALL Java_com_nortalix_bsplayeran_BSPCfd_initLibsJ(JNIEnv *env, jobject self, jint api,
		jint family, jint index, jobject fdo, jlong offset, jstring path, jint libType)
{
	char list[4096], dir[PATH_MAX], from[PATH_MAX], to[PATH_MAX], role[64], lib[256], *line, *save;
	const char *sfx = suffix(index), *dest;
	int fd = fdo ? fd_of(env, fdo) : -1, rc = 0, found = 0;
	ssize_t n;
	Dl_info info;
	if (fd < 0 || !sfx || !dladdr((void *)Java_com_nortalix_bsplayeran_BSPCfd_initLibsJ, &info)) return -1;
	n = pread(fd, list, sizeof list - 1, offset);
	if (n <= 0) return -1;
	list[n] = 0;
	strncpy(dir, info.dli_fname, sizeof dir - 1);
	dir[sizeof dir - 1] = 0;
	if (strrchr(dir, '/')) *strrchr(dir, '/') = 0; else strcpy(dir, ".");
	dest = (*env)->GetStringUTFChars(env, path, 0);
	for (line = strtok_r(list, "\n", &save); line; line = strtok_r(NULL, "\n", &save)) {
		if (*line == '#' || sscanf(line, "%63s %255s", role, lib) != 2) {
			if (!strncmp(line, "end", 3)) { found = 1; break; }
			continue;
		}
		if (!strncmp(role, "ffmpeg", 6))
			snprintf(to, sizeof to, "%slib%s%s", dest, role, sfx);
		else if (!strcmp(role, "nortalix"))
			snprintf(to, sizeof to, "%slibNortaLix%s_v20.so", dest, nortalix(api));
		else if (!strcmp(role, "mplay") && api < 24)
			snprintf(to, sizeof to, "%slibbspmplay%s_v20.so", dest, mplay(api));
		else if (!strcmp(role, "cpdmod"))
			snprintf(to, sizeof to, "%slibcpdmod2_v20.so", dest);
		else
			continue; /* from API 24 on the engine library is the mplay one too */
		snprintf(from, sizeof from, "%s/%s", dir, lib);
		if (copy(from, to)) rc = -1;
	}
	(*env)->ReleaseStringUTFChars(env, path, dest);
	(void)family;
	(void)libType;
	return found ? rc : -1;
}
