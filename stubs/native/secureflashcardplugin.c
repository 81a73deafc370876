/*
 * Stand-in for the native library secureflashcardplugin that both SfcTerminal classes load: a plain
 * stand-in for the secure flash card (a microSD card holding a secure element), which is a device.
 * The stand-in card is a directory holding a file named "sfc-standin" whose bytes are the data the
 * secure element gives on REQUEST SE. Open opens that file; TransmitFC with no command requests the
 * secure element (its data + 90 00) and, called again, releases it (90 00); the secure element has
 * no applet, so TransmitSE answers SELECT with 6A 82 and any other command with 6D 00. The
 * cross-process lock of com.dravozo.sfclibrary.SfcTerminal is a real flock on the lock file.
 */
#include "standin.h"
#include <fcntl.h>
#include <unistd.h>
#include <sys/file.h>

#define TERMINAL(name) Java_com_galrovio_openmobileapi_service_terminals_pluginterminal_SfcTerminal_##name

static int card = -1;
static int requested = 0;

static jbyteArray fail(JNIEnv *env, const char *message) {
  (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/Exception"), message);
  return NULL;
}

JNIEXPORT jint JNICALL TERMINAL(Version)(JNIEnv *env, jclass c) {
  return 1;
}

JNIEXPORT jboolean JNICALL TERMINAL(Open)(JNIEnv *env, jclass c, jstring path) {
  char *dir = jutf8(env, path, NULL);
  if (!dir) return JNI_FALSE;
  char *file = strcat(strcpy(malloc(strlen(dir) + 16), dir), "/sfc-standin");
  if (card >= 0) close(card);
  card = open(file, O_RDONLY);
  requested = 0;
  free(dir);
  free(file);
  return card >= 0;
}

JNIEXPORT void JNICALL TERMINAL(Close)(JNIEnv *env, jclass c) {
  if (card < 0) {
    fail(env, "not open");
    return;
  }
  close(card);
  card = -1;
  requested = 0;
}

JNIEXPORT jbyteArray JNICALL TERMINAL(TransmitFC)(JNIEnv *env, jclass c, jbyteArray command) {
  unsigned char data[256 + 2];
  int n = 0;
  if (card < 0) return fail(env, "not open");
  if (!requested) {
    n = pread(card, data, 256, 0);
    if (n < 0) return fail(env, "card not readable");
  }
  requested = !requested;
  data[n] = 0x90;
  data[n + 1] = 0x00;
  return newjbytes(env, data, n + 2);
}

JNIEXPORT jbyteArray JNICALL TERMINAL(TransmitSE)(JNIEnv *env, jclass c, jbyteArray command) {
  int n;
  unsigned char *apdu = jbytes(env, command, &n);
  if (card < 0 || !requested) {
    free(apdu);
    return fail(env, "secure element not requested");
  }
  unsigned char sw[2] = {0x6D, 0x00};
  if (n >= 2 && apdu[1] == 0xA4) {
    sw[0] = 0x6A;
    sw[1] = 0x82;
  }
  free(apdu);
  return newjbytes(env, sw, 2);
}

JNIEXPORT void JNICALL TERMINAL(KeepAlive)(JNIEnv *env, jclass c) {
  if (card < 0) fail(env, "not open");
}

JNIEXPORT jint JNICALL Java_com_dravozo_sfclibrary_SfcTerminal_acquireLock(JNIEnv *env, jclass c, jstring path, jboolean blocking) {
  char *p = jutf8(env, path, NULL);
  int fd = p ? open(p, O_RDWR | O_CREAT, 0600) : -1;
  free(p);
  if (fd >= 0 && flock(fd, LOCK_EX | (blocking ? 0 : LOCK_NB)) != 0) {
    close(fd);
    fd = -1;
  }
  return fd;
}

JNIEXPORT jboolean JNICALL Java_com_dravozo_sfclibrary_SfcTerminal_releaseLock(JNIEnv *env, jclass c, jint fd) {
  return flock(fd, LOCK_UN) == 0 && close(fd) == 0;
}
