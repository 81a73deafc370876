/*
 * Stand-in for the native library fedijni behind com.welnotix.crypto.twcafedilib (the vendor's
 * library is not in the repository). The FEDI text is not known from the code; the plainest form
 * is used. Arguments are taken in the order TWCAMobileCardReader.FEDISign passes them:
 * fediSign1(label, error, current account, new account, bank code, user id, user name) makes the
 * text to sign, the fields joined by '|' (getFEDIToSign, UTF-8); fediSign2(card signature) makes
 * getFEDISignature: that text, '|', and the Base64 signature.
 */
#include "standin.h"

static char *toSign, *signature;

JNIEXPORT jint JNICALL Java_com_welnotix_crypto_twcafedilib_fediSign1(JNIEnv *env, jobject self,
    jstring label, jstring error, jstring currentAccount, jstring newAccount, jstring bankCode,
    jstring userId, jstring userName) {
  jstring in[] = {label, error, currentAccount, newAccount, bankCode, userId, userName};
  char *v[7];
  size_t total = 8;
  int ret = 0;
  for (int i = 0; i < 7; i++) {
    v[i] = jutf8(env, in[i], NULL);
    if (!v[i]) ret = 2;
    else total += strlen(v[i]) + 1;
  }
  free(toSign);
  toSign = NULL;
  free(signature);
  signature = NULL;
  if (ret == 0) {
    toSign = malloc(total);
    strcpy(toSign, v[0]);
    for (int i = 1; i < 7; i++) strcat(strcat(toSign, "|"), v[i]);
  }
  for (int i = 0; i < 7; i++) free(v[i]);
  return ret;
}

JNIEXPORT jbyteArray JNICALL Java_com_welnotix_crypto_twcafedilib_getFEDIToSign(JNIEnv *env, jobject self) {
  return toSign ? newjbytes(env, (unsigned char *) toSign, strlen(toSign)) : NULL;
}

JNIEXPORT jint JNICALL Java_com_welnotix_crypto_twcafedilib_fediSign2(JNIEnv *env, jobject self, jbyteArray cardSign) {
  int n;
  unsigned char *s = jbytes(env, cardSign, &n);
  free(signature);
  signature = NULL;
  if (!toSign || !s || n == 0) {
    free(s);
    return 2;
  }
  char *b64 = b64enc(s, n);
  signature = malloc(strlen(toSign) + strlen(b64) + 2);
  strcat(strcat(strcpy(signature, toSign), "|"), b64);
  free(s); free(b64);
  return 0;
}

JNIEXPORT jstring JNICALL Java_com_welnotix_crypto_twcafedilib_getFEDISignature(JNIEnv *env, jobject self) {
  return signature ? newjstr(env, signature, strlen(signature)) : NULL;
}
