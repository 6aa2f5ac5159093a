/* Stand-in for Android's <android/log.h>, so gobind's JNI glue builds for this machine:
 * both calls print the tag and message to stderr. */
#ifndef STUB_ANDROID_LOG_H
#define STUB_ANDROID_LOG_H
#include <stdarg.h>
#include <stdio.h>

#define ANDROID_LOG_INFO 4
#define ANDROID_LOG_FATAL 7

static inline int __android_log_write(int prio, const char *tag, const char *text) {
	return fprintf(stderr, "%s: %s\n", tag, text);
}

static inline int __android_log_print(int prio, const char *tag, const char *fmt, ...) {
	va_list ap;
	va_start(ap, fmt);
	fprintf(stderr, "%s: ", tag);
	int n = vfprintf(stderr, fmt, ap);
	fputc('\n', stderr);
	va_end(ap);
	return n;
}
#endif
