/*
 * Helpers shared by the native library stand-ins (stubs/native): Java strings and byte arrays
 * to and from C buffers, Base64, hex and JSON string quoting, all on Debian's libcrypto.
 */
#ifndef STANDIN_H
#define STANDIN_H

#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <stdio.h>
#include <ctype.h>
#include <openssl/evp.h>
#include <openssl/core_names.h>
#include <openssl/param_build.h>

/* Bytes of a Java byte[] (malloc'd, *len set); NULL for a null array. */
static inline unsigned char *jbytes(JNIEnv *env, jbyteArray a, int *len) {
  if (a == NULL) { *len = 0; return NULL; }
  *len = (*env)->GetArrayLength(env, a);
  unsigned char *b = malloc(*len + 1);
  (*env)->GetByteArrayRegion(env, a, 0, *len, (jbyte *) b);
  b[*len] = 0;
  return b;
}

static inline jbyteArray newjbytes(JNIEnv *env, const unsigned char *b, int len) {
  jbyteArray a = (*env)->NewByteArray(env, len);
  (*env)->SetByteArrayRegion(env, a, 0, len, (const jbyte *) b);
  return a;
}

/* UTF-8 bytes of a Java String, through String.getBytes("UTF-8") (malloc'd, 0-terminated). */
static inline char *jutf8(JNIEnv *env, jstring s, int *len) {
  int n;
  if (s == NULL) { if (len) *len = 0; return NULL; }
  jclass c = (*env)->GetObjectClass(env, s);
  jmethodID m = (*env)->GetMethodID(env, c, "getBytes", "(Ljava/lang/String;)[B");
  jbyteArray a = (*env)->CallObjectMethod(env, s, m, (*env)->NewStringUTF(env, "UTF-8"));
  char *r = (char *) jbytes(env, a, &n);
  if (len) *len = n;
  return r;
}

/* A Java String from UTF-8 bytes, through new String(bytes, "UTF-8"). */
static inline jstring newjstr(JNIEnv *env, const char *b, int len) {
  jclass c = (*env)->FindClass(env, "java/lang/String");
  jmethodID m = (*env)->GetMethodID(env, c, "<init>", "([BLjava/lang/String;)V");
  return (*env)->NewObject(env, c, m, newjbytes(env, (const unsigned char *) b, len),
                           (*env)->NewStringUTF(env, "UTF-8"));
}

static inline char *b64enc(const unsigned char *b, int len) {
  char *r = malloc(4 * ((len + 2) / 3) + 1);
  EVP_EncodeBlock((unsigned char *) r, b, len);
  return r;
}

/* Decodes Base64, ignoring line breaks; NULL when it is not Base64. */
static inline unsigned char *b64dec(const char *s, int *len) {
  int n = 0, pad = 0;
  char *t = malloc(strlen(s) + 1);
  for (; *s; s++) if (*s != '\n' && *s != '\r' && *s != ' ') t[n++] = *s;
  t[n] = 0;
  unsigned char *r = malloc(n / 4 * 3 + 1);
  int m = (n % 4 == 0) ? EVP_DecodeBlock(r, (unsigned char *) t, n) : -1;
  if (n > 0 && t[n - 1] == '=') pad++;
  if (n > 1 && t[n - 2] == '=') pad++;
  free(t);
  if (m < 0) { free(r); return NULL; }
  *len = m - pad;
  return r;
}

static inline char *hexenc(const unsigned char *b, int len) {
  char *r = malloc(2 * len + 1);
  for (int i = 0; i < len; i++) sprintf(r + 2 * i, "%02x", b[i]);
  r[2 * len] = 0;
  return r;
}

/* Decodes hex of either case; NULL when the length is odd or a character is not hex. */
static inline unsigned char *hexdec(const char *s, int *len) {
  int n = strlen(s);
  if (n % 2) return NULL;
  unsigned char *r = malloc(n / 2 + 1);
  for (int i = 0; i < n / 2; i++) {
    unsigned int v;
    if (!isxdigit((unsigned char) s[2 * i]) || !isxdigit((unsigned char) s[2 * i + 1])
        || sscanf(s + 2 * i, "%2x", &v) != 1) { free(r); return NULL; }
    r[i] = v;
  }
  *len = n / 2;
  return r;
}

/* s as a quoted JSON string, appended to out (which must have room for 6 * strlen(s) + 3). */
static inline void jsonquote(char *out, const char *s) {
  char *o = out + strlen(out);
  *o++ = '"';
  for (; *s; s++) {
    unsigned char c = *s;
    if (c == '"' || c == '\\') { *o++ = '\\'; *o++ = c; }
    else if (c < 0x20) o += sprintf(o, "\\u%04x", c);
    else *o++ = c;
  }
  *o++ = '"';
  *o = 0;
}

/* The RSA public key (n, e), or NULL; n and e are freed. */
static inline EVP_PKEY *rsaPublic(BIGNUM *n, BIGNUM *e) {
  EVP_PKEY *pk = NULL;
  if (n && e) {
    OSSL_PARAM_BLD *bld = OSSL_PARAM_BLD_new();
    OSSL_PARAM_BLD_push_BN(bld, OSSL_PKEY_PARAM_RSA_N, n);
    OSSL_PARAM_BLD_push_BN(bld, OSSL_PKEY_PARAM_RSA_E, e);
    OSSL_PARAM *params = OSSL_PARAM_BLD_to_param(bld);
    EVP_PKEY_CTX *ctx = EVP_PKEY_CTX_new_from_name(NULL, "RSA", NULL);
    if (EVP_PKEY_fromdata_init(ctx) <= 0 || EVP_PKEY_fromdata(ctx, &pk, EVP_PKEY_PUBLIC_KEY, params) <= 0) pk = NULL;
    EVP_PKEY_CTX_free(ctx);
    OSSL_PARAM_free(params);
    OSSL_PARAM_BLD_free(bld);
  }
  BN_free(n);
  BN_free(e);
  return pk;
}

#endif
