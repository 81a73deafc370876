/*
 * Stand-in for the native library HTFubonCrypto that com.syrorex.plugin.Crypto loads (the vendor's
 * library is not in the repository). The cryptography is Debian's libcrypto; the forms, not
 * known from the code, are the plainest its callers read. Every answer but Base64Encode/Decode is
 * JSON with an integer "error" (0 = OK) and the result under "data":
 * - MD5/SHA1/SHA256: lower-case hex digest of the bytes;
 * - ExchangeKey (peer key: Base64 DER SubjectPublicKeyInfo of an RSA key) and ExchangeKeyEx (hex
 *   exponent and modulus): a new random AES-256 key, "key" in hex for Encrypt/Decrypt, and "data"
 *   the same key RSA-encrypted (PKCS#1 v1.5, Base64) for the key's owner;
 * - Encrypt(key hex, bytes): Base64 of IV(12) || AES-GCM ciphertext || tag(16); Decrypt gives the
 *   text back;
 * - SetPhoneData keeps the phone data; GetCheckSum is the hex HMAC-SHA256 of the text keyed with it.
 */
#include "standin.h"
#include <openssl/rand.h>
#include <openssl/rsa.h>
#include <openssl/x509.h>
#include <openssl/hmac.h>

static char *phoneData = NULL;

static jstring reply(JNIEnv *env, int error, const char *name, const char *value) {
  char *out = malloc(64 + (value ? 6 * strlen(value) : 0));
  sprintf(out, "{\"error\":%d", error);
  if (value) {
    sprintf(out + strlen(out), ",\"%s\":", name);
    jsonquote(out, value);
  }
  strcat(out, "}");
  jstring r = newjstr(env, out, strlen(out));
  free(out);
  return r;
}

JNIEXPORT jint JNICALL Java_com_syrorex_plugin_Crypto_SetPhoneData(JNIEnv *env, jobject self, jstring data, jint len) {
  if (data == NULL) return -1;
  free(phoneData);
  phoneData = jutf8(env, data, NULL);
  return 0;
}

/* New session key, wrapped with the RSA key pk; the answer carries both. */
static jstring wrapNewKey(JNIEnv *env, EVP_PKEY *pk) {
  unsigned char key[32], wrapped[1024];
  size_t wlen = sizeof wrapped;
  EVP_PKEY_CTX *ctx = pk ? EVP_PKEY_CTX_new(pk, NULL) : NULL;
  if (!ctx || EVP_PKEY_encrypt_init(ctx) <= 0 || EVP_PKEY_CTX_set_rsa_padding(ctx, RSA_PKCS1_PADDING) <= 0
      || RAND_bytes(key, sizeof key) != 1 || EVP_PKEY_encrypt(ctx, wrapped, &wlen, key, sizeof key) <= 0) {
    EVP_PKEY_CTX_free(ctx);
    EVP_PKEY_free(pk);
    return reply(env, -2, "message", "bad public key");
  }
  EVP_PKEY_CTX_free(ctx);
  EVP_PKEY_free(pk);
  char *hex = hexenc(key, sizeof key), *b64 = b64enc(wrapped, wlen);
  char *out = malloc(strlen(hex) + strlen(b64) + 64);
  strcat(strcat(strcat(strcat(strcpy(out, "{\"error\":0,\"key\":\""), hex), "\",\"data\":\""), b64), "\"}");
  OPENSSL_cleanse(key, sizeof key);
  OPENSSL_cleanse(hex, strlen(hex));
  jstring r = newjstr(env, out, strlen(out));
  OPENSSL_cleanse(out, strlen(out));
  free(hex); free(b64); free(out);
  return r;
}

JNIEXPORT jstring JNICALL Java_com_syrorex_plugin_Crypto_ExchangeKey(JNIEnv *env, jobject self, jstring peer) {
  int n = 0;
  char *s = jutf8(env, peer, NULL);
  unsigned char *der = s ? b64dec(s, &n) : NULL;
  const unsigned char *p = der;
  EVP_PKEY *pk = der ? d2i_PUBKEY(NULL, &p, n) : NULL;
  free(s); free(der);
  return wrapNewKey(env, pk);
}

JNIEXPORT jstring JNICALL Java_com_syrorex_plugin_Crypto_ExchangeKeyEx(JNIEnv *env, jobject self, jstring exponent, jstring modulus) {
  char *e = jutf8(env, exponent, NULL), *m = jutf8(env, modulus, NULL);
  EVP_PKEY *pk = NULL;
  BIGNUM *be = NULL, *bn = NULL;
  if (e && m && BN_hex2bn(&be, e) && BN_hex2bn(&bn, m)) pk = rsaPublic(bn, be);
  else { BN_free(be); BN_free(bn); }
  free(e); free(m);
  return wrapNewKey(env, pk);
}

/* The AES key in hex (16, 24 or 32 bytes) or NULL. */
static const EVP_CIPHER *aesKey(JNIEnv *env, jstring key, unsigned char **k) {
  int n = 0;
  char *s = jutf8(env, key, NULL);
  *k = s ? hexdec(s, &n) : NULL;
  free(s);
  if (*k && n == 16) return EVP_aes_128_gcm();
  if (*k && n == 24) return EVP_aes_192_gcm();
  if (*k && n == 32) return EVP_aes_256_gcm();
  free(*k);
  return NULL;
}

JNIEXPORT jstring JNICALL Java_com_syrorex_plugin_Crypto_Encrypt(JNIEnv *env, jobject self, jstring key, jbyteArray raw, jint rawLen) {
  unsigned char *k;
  int n, len;
  const EVP_CIPHER *c = aesKey(env, key, &k);
  if (!c) return reply(env, -2, "message", "bad key");
  unsigned char *in = jbytes(env, raw, &n);
  if (rawLen >= 0 && rawLen < n) n = rawLen;
  unsigned char *out = malloc(n + 28);
  EVP_CIPHER_CTX *ctx = EVP_CIPHER_CTX_new();
  RAND_bytes(out, 12);
  EVP_EncryptInit_ex(ctx, c, NULL, k, out);
  EVP_EncryptUpdate(ctx, out + 12, &len, in, n);
  EVP_EncryptFinal_ex(ctx, out + 12 + len, &len);
  EVP_CIPHER_CTX_ctrl(ctx, EVP_CTRL_GCM_GET_TAG, 16, out + 12 + n);
  EVP_CIPHER_CTX_free(ctx);
  char *b64 = b64enc(out, n + 28);
  jstring r = reply(env, 0, "data", b64);
  free(k); free(in); free(out); free(b64);
  return r;
}

JNIEXPORT jstring JNICALL Java_com_syrorex_plugin_Crypto_Decrypt(JNIEnv *env, jobject self, jstring key, jstring data, jint dataLen) {
  unsigned char *k;
  int n = 0, len, fin;
  const EVP_CIPHER *c = aesKey(env, key, &k);
  if (!c) return reply(env, -2, "message", "bad key");
  char *s = jutf8(env, data, NULL);
  unsigned char *in = s ? b64dec(s, &n) : NULL;
  free(s);
  jstring r;
  if (!in || n < 28) {
    r = reply(env, -3, "message", "bad data");
  } else {
    char *out = malloc(n);
    EVP_CIPHER_CTX *ctx = EVP_CIPHER_CTX_new();
    EVP_DecryptInit_ex(ctx, c, NULL, k, in);
    EVP_DecryptUpdate(ctx, (unsigned char *) out, &len, in + 12, n - 28);
    EVP_CIPHER_CTX_ctrl(ctx, EVP_CTRL_GCM_SET_TAG, 16, in + n - 16);
    if (EVP_DecryptFinal_ex(ctx, (unsigned char *) out + len, &fin) > 0) {
      out[n - 28] = 0;
      r = reply(env, 0, "data", out);
    } else {
      r = reply(env, -3, "message", "bad data");
    }
    OPENSSL_cleanse(out, n);
    EVP_CIPHER_CTX_free(ctx);
    free(out);
  }
  free(k); free(in);
  return r;
}

static jstring digest(JNIEnv *env, const EVP_MD *md, jbyteArray data, jint dataLen) {
  unsigned char h[EVP_MAX_MD_SIZE];
  unsigned int hl;
  int n;
  unsigned char *in = jbytes(env, data, &n);
  if (dataLen >= 0 && dataLen < n) n = dataLen;
  EVP_Digest(in, n, h, &hl, md, NULL);
  char *hex = hexenc(h, hl);
  jstring r = reply(env, 0, "data", hex);
  free(in); free(hex);
  return r;
}

JNIEXPORT jstring JNICALL Java_com_syrorex_plugin_Crypto_MD5(JNIEnv *env, jobject self, jbyteArray data, jint len) {
  return digest(env, EVP_md5(), data, len);
}

JNIEXPORT jstring JNICALL Java_com_syrorex_plugin_Crypto_SHA1(JNIEnv *env, jobject self, jbyteArray data, jint len) {
  return digest(env, EVP_sha1(), data, len);
}

JNIEXPORT jstring JNICALL Java_com_syrorex_plugin_Crypto_SHA256(JNIEnv *env, jobject self, jbyteArray data, jint len) {
  return digest(env, EVP_sha256(), data, len);
}

JNIEXPORT jstring JNICALL Java_com_syrorex_plugin_Crypto_Base64Encode(JNIEnv *env, jobject self, jbyteArray data, jint dataLen) {
  int n;
  unsigned char *in = jbytes(env, data, &n);
  if (dataLen >= 0 && dataLen < n) n = dataLen;
  char *b64 = b64enc(in, n);
  jstring r = newjstr(env, b64, strlen(b64));
  free(in); free(b64);
  return r;
}

JNIEXPORT jstring JNICALL Java_com_syrorex_plugin_Crypto_Base64Decode(JNIEnv *env, jobject self, jstring data, jint dataLen) {
  int n = 0;
  char *s = jutf8(env, data, NULL);
  unsigned char *out = s ? b64dec(s, &n) : NULL;
  jstring r = out ? newjstr(env, (char *) out, n) : NULL;
  free(s); free(out);
  return r;
}

JNIEXPORT jstring JNICALL Java_com_syrorex_plugin_Crypto_GetCheckSum(JNIEnv *env, jobject self, jstring data) {
  unsigned char h[EVP_MAX_MD_SIZE];
  unsigned int hl;
  int n;
  char *s = jutf8(env, data, &n);
  if (!s) return reply(env, -1, "message", "data is null");
  const char *k = phoneData ? phoneData : "";
  HMAC(EVP_sha256(), k, strlen(k), (unsigned char *) s, n, h, &hl);
  char *hex = hexenc(h, hl);
  jstring r = reply(env, 0, "data", hex);
  free(s); free(hex);
  return r;
}
