/*
 * Stand-in for the native library HTBleTokenJNI that com.syrorex.plugin.BluetoothToken loads (the
 * vendor's library is not in the repository), on Debian's libcrypto. KeysAndCertsParserEx reads
 * the block MdAPI.MD_GetKeysAndCertificatesEx writes (00 01, key count, then per key: 01 + 2-byte
 * length + DER certificate, 02 01 key id, 03 01 key type, 04 02 key bits, optional 05 + length +
 * name) and returns the JSON BluetoothToken.getCertificates reads:
 * {"containers":[{"container_index", "cert_value_length", "cert_value_formatted":{"serial_number"
 * (upper-case hex), "issuer", "subject" (RFC 2253), "valid_begin", "valid_end" (UTC,
 * yyyy/MM/dd HH:mm:ss), "expired"}}]}. KeysAndCertsParser reads the same block without names.
 */
#include "standin.h"
#include <time.h>
#include <openssl/x509.h>
#include <openssl/bio.h>
#include <openssl/bn.h>

/* Appends name to out as RFC 2253 text, UTF-8 kept. */
static void printName(char *out, const X509_NAME *name) {
  BIO *bio = BIO_new(BIO_s_mem());
  char *text, *s;
  X509_NAME_print_ex(bio, name, 0, XN_FLAG_RFC2253 & ~ASN1_STRFLGS_ESC_MSB);
  long n = BIO_get_mem_data(bio, &text);
  s = strndup(text, n);
  jsonquote(out, s);
  free(s);
  BIO_free(bio);
}

static void printTime(char *out, const ASN1_TIME *t) {
  struct tm tm = {0};
  ASN1_TIME_to_tm(t, &tm);
  strftime(out + strlen(out), 32, "\"%Y/%m/%d %H:%M:%S\"", &tm);
}

static void printCert(char *out, const unsigned char *der, int len) {
  const unsigned char *p = der;
  X509 *x = d2i_X509(NULL, &p, len);
  if (!x) return;
  BIGNUM *bn = ASN1_INTEGER_to_BN(X509_get0_serialNumber(x), NULL);
  char *serial = BN_bn2hex(bn);
  sprintf(out + strlen(out), ",\"cert_value_formatted\":{\"serial_number\":\"%s\",\"issuer\":", serial);
  printName(out, X509_get_issuer_name(x));
  strcat(out, ",\"subject\":");
  printName(out, X509_get_subject_name(x));
  strcat(out, ",\"valid_begin\":");
  printTime(out, X509_get0_notBefore(x));
  strcat(out, ",\"valid_end\":");
  printTime(out, X509_get0_notAfter(x));
  strcat(out, X509_cmp_current_time(X509_get0_notAfter(x)) < 0 ? ",\"expired\":true}" : ",\"expired\":false}");
  OPENSSL_free(serial);
  BN_free(bn);
  X509_free(x);
}

static jstring parse(JNIEnv *env, jbyteArray block) {
  int n;
  unsigned char *b = jbytes(env, block, &n);
  if (!b || n < 3) {
    free(b);
    return NULL;
  }
  char *out = malloc(256 + 16 * n);
  strcpy(out, "{\"containers\":[");
  int pos = 3;
  for (int k = 0; k < b[2] && pos + 3 <= n && b[pos] == 1; k++) {
    int certLen = b[pos + 1] << 8 | b[pos + 2], cert = pos + 3;
    pos = cert + certLen;
    if (pos + 3 > n || b[pos] != 2) break;
    sprintf(out + strlen(out), "%s{\"container_index\":%d,\"cert_value_length\":%d", k ? "," : "", b[pos + 2], certLen);
    if (certLen > 0) printCert(out, b + cert, certLen);
    strcat(out, "}");
    pos += 3 + 3 + 4;
    if (pos + 2 <= n && b[pos] == 5) pos += 2 + b[pos + 1];
  }
  strcat(out, "]}");
  jstring r = newjstr(env, out, strlen(out));
  free(out);
  free(b);
  return r;
}

JNIEXPORT jstring JNICALL Java_com_syrorex_plugin_BluetoothToken_KeysAndCertsParserEx(JNIEnv *env, jobject self, jbyteArray block) {
  return parse(env, block);
}

JNIEXPORT jstring JNICALL Java_com_syrorex_plugin_BluetoothToken_KeysAndCertsParser(JNIEnv *env, jobject self, jbyteArray block) {
  return parse(env, block);
}
