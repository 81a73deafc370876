/*
 * Stand-in for the native library twcareaderjni_2015_01_12 behind com.welnotix.crypto.twcalib
 * (the vendor's library is not in the repository), on Debian's libcrypto. Arguments are taken in
 * the order TWCAMobileCardReader passes them, which differs from the Java parameter names:
 * - PKCS7SignWithP1Cert(data, PKCS#1 signature, DER certificate, hash bits, key bits): a CMS
 *   SignedData holding the data, the certificate and that signature (no signed attributes);
 *   getP7SignatureJNI gives it in Base64;
 * - PKCS1Verify(data, Base64 signature, Base64 certificate): 0 when it is the certificate's
 *   SHA-256 RSA signature of the data, 1 when not, 2 for unreadable input;
 * - GenCardCSR1(subject "CN=..,O=..,C=..", modulus N, exponent E): the PKCS#10 request body,
 *   getCardSHA its SHA-256; GenCardCSR2(signature of that hash) completes it, getCardCSR in Base64;
 * - IFXSign1(label, error, account): the XML to sign, getIFXSign1Hash the Base64 SHA-256 of it;
 *   IFXSign2(that XML, Base64 signature, issuer, hex serial, subject, Base64 certificate) adds
 *   them (the IFX layout is not known from the code: plain elements are used).
 */
#include "standin.h"
#include <openssl/x509.h>
#include <openssl/pkcs7.h>

static char *p7Signature, *cardCSR, *ifx1XML, *ifx1Hash, *ifx2XML;
static unsigned char cardSHA[32];
static X509_REQ *req;

static void set(char **field, char *value) {
  free(*field);
  *field = value;
}

static jstring get(JNIEnv *env, const char *value) {
  return value ? newjstr(env, value, strlen(value)) : NULL;
}

static const EVP_MD *hashOf(int bits) {
  switch (bits) {
    case 1: case 160: return EVP_sha1();
    case 224: return EVP_sha224();
    case 256: return EVP_sha256();
    case 384: return EVP_sha384();
    case 512: return EVP_sha512();
  }
  return NULL;
}

JNIEXPORT jint JNICALL Java_com_welnotix_crypto_twcalib_PKCS7SignWithP1Cert(JNIEnv *env, jobject self,
    jbyteArray data, jbyteArray p1Sig, jbyteArray certDer, jint shaType, jint keyBits) {
  int dl, sl, cl, ret = 2;
  unsigned char *d = jbytes(env, data, &dl), *s = jbytes(env, p1Sig, &sl), *c = jbytes(env, certDer, &cl);
  const unsigned char *p = c;
  X509 *x = c ? d2i_X509(NULL, &p, cl) : NULL;
  const EVP_MD *md = hashOf(shaType);
  set(&p7Signature, NULL);
  if (x && d && s && md) {
    PKCS7 *p7 = PKCS7_new();
    PKCS7_SIGNER_INFO *si;
    if (PKCS7_set_type(p7, NID_pkcs7_signed) && PKCS7_content_new(p7, NID_pkcs7_data)
        && ASN1_OCTET_STRING_set(p7->d.sign->contents->d.data, d, dl)
        && PKCS7_add_certificate(p7, x)
        && (si = PKCS7_add_signature(p7, x, X509_get0_pubkey(x), md))
        && ASN1_OCTET_STRING_set(si->enc_digest, s, sl)) {
      unsigned char *der = NULL;
      int n = i2d_PKCS7(p7, &der);
      if (n > 0) {
        set(&p7Signature, b64enc(der, n));
        ret = 0;
      }
      OPENSSL_free(der);
    }
    PKCS7_free(p7);
  }
  X509_free(x);
  free(d); free(s); free(c);
  return ret;
}

JNIEXPORT jstring JNICALL Java_com_welnotix_crypto_twcalib_getP7SignatureJNI(JNIEnv *env, jobject self) {
  return get(env, p7Signature);
}

JNIEXPORT jint JNICALL Java_com_welnotix_crypto_twcalib_PKCS1Verify(JNIEnv *env, jobject self,
    jbyteArray data, jstring sigB64, jstring certB64) {
  int dl, sl = 0, cl = 0, ret = 2;
  unsigned char *d = jbytes(env, data, &dl);
  char *ss = jutf8(env, sigB64, NULL), *cs = jutf8(env, certB64, NULL);
  unsigned char *s = ss ? b64dec(ss, &sl) : NULL, *c = cs ? b64dec(cs, &cl) : NULL;
  const unsigned char *p = c;
  X509 *x = c ? d2i_X509(NULL, &p, cl) : NULL;
  if (x && d && s) {
    EVP_MD_CTX *ctx = EVP_MD_CTX_new();
    ret = EVP_DigestVerifyInit(ctx, NULL, EVP_sha256(), NULL, X509_get0_pubkey(x)) > 0
        && EVP_DigestVerify(ctx, s, sl, d, dl) == 1 ? 0 : 1;
    EVP_MD_CTX_free(ctx);
  }
  X509_free(x);
  free(d); free(ss); free(cs); free(s); free(c);
  return ret;
}

/* "CN=a,O=b,C=TW" (RFC 4514 form, last part first): the name C=TW, O=b, CN=a, country first. */
static X509_NAME *parseName(char *dn) {
  X509_NAME *name = X509_NAME_new();
  char *rest;
  for (char *part = strtok_r(dn, ",", &rest); part; part = strtok_r(NULL, ",", &rest)) {
    while (*part == ' ') part++;
    char *eq = strchr(part, '=');
    if (!eq) { X509_NAME_free(name); return NULL; }
    *eq = 0;
    if (!X509_NAME_add_entry_by_txt(name, part, MBSTRING_UTF8, (unsigned char *) eq + 1, -1, 0, 0)) {
      X509_NAME_free(name);
      return NULL;
    }
  }
  return name;
}

JNIEXPORT jint JNICALL Java_com_welnotix_crypto_twcalib_GenCardCSR1(JNIEnv *env, jobject self,
    jstring subject, jbyteArray modulus, jbyteArray exponent) {
  int nl, el, ret = 2;
  char *dn = jutf8(env, subject, NULL);
  unsigned char *n = jbytes(env, modulus, &nl), *e = jbytes(env, exponent, &el);
  X509_NAME *name = dn ? parseName(dn) : NULL;
  X509_REQ_free(req);
  req = NULL;
  set(&cardCSR, NULL);
  if (name && n && e) {
    EVP_PKEY *pk = rsaPublic(BN_bin2bn(n, nl, NULL), BN_bin2bn(e, el, NULL));
    req = X509_REQ_new();
    unsigned char *tbs = NULL;
    int tl;
    if (X509_REQ_set_version(req, 0) && X509_REQ_set_subject_name(req, name) && X509_REQ_set_pubkey(req, pk)
        && (tl = i2d_re_X509_REQ_tbs(req, &tbs)) > 0) {
      EVP_Digest(tbs, tl, cardSHA, NULL, EVP_sha256(), NULL);
      ret = 0;
    }
    OPENSSL_free(tbs);
    EVP_PKEY_free(pk);
  }
  X509_NAME_free(name);
  free(dn); free(n); free(e);
  return ret;
}

JNIEXPORT jbyteArray JNICALL Java_com_welnotix_crypto_twcalib_getCardSHA(JNIEnv *env, jobject self) {
  return req ? newjbytes(env, cardSHA, sizeof cardSHA) : NULL;
}

JNIEXPORT jint JNICALL Java_com_welnotix_crypto_twcalib_GenCardCSR2(JNIEnv *env, jobject self, jbyteArray cardSign) {
  int sl;
  unsigned char *s = jbytes(env, cardSign, &sl);
  const ASN1_BIT_STRING *sig;
  const X509_ALGOR *alg;
  int ret = 2;
  set(&cardCSR, NULL);
  if (req && s) {
    X509_REQ_get0_signature(req, &sig, &alg);
    X509_ALGOR_set0((X509_ALGOR *) alg, OBJ_nid2obj(NID_sha256WithRSAEncryption), V_ASN1_NULL, NULL);
    ASN1_BIT_STRING_set((ASN1_BIT_STRING *) sig, s, sl);
    ((ASN1_BIT_STRING *) sig)->flags &= ~0x07;
    ((ASN1_BIT_STRING *) sig)->flags |= ASN1_STRING_FLAG_BITS_LEFT;
    unsigned char *der = NULL;
    int n = i2d_X509_REQ(req, &der);
    if (n > 0) {
      set(&cardCSR, b64enc(der, n));
      ret = 0;
    }
    OPENSSL_free(der);
  }
  free(s);
  return ret;
}

JNIEXPORT jstring JNICALL Java_com_welnotix_crypto_twcalib_getCardCSR(JNIEnv *env, jobject self) {
  return get(env, cardCSR);
}

/* Appends <tag>value</tag>, the value escaped for XML. */
static void element(char *out, const char *tag, const char *value) {
  char *o = out + strlen(out);
  o += sprintf(o, "<%s>", tag);
  for (; *value; value++) {
    switch (*value) {
      case '<': o += sprintf(o, "&lt;"); break;
      case '>': o += sprintf(o, "&gt;"); break;
      case '&': o += sprintf(o, "&amp;"); break;
      case '"': o += sprintf(o, "&quot;"); break;
      default: *o++ = *value;
    }
  }
  sprintf(o, "</%s>", tag);
}

JNIEXPORT jint JNICALL Java_com_welnotix_crypto_twcalib_IFXSign1(JNIEnv *env, jobject self,
    jstring label, jstring error, jstring account) {
  char *l = jutf8(env, label, NULL), *e = jutf8(env, error, NULL), *a = jutf8(env, account, NULL);
  int ret = 2;
  set(&ifx1XML, NULL);
  set(&ifx1Hash, NULL);
  if (l && e && a) {
    char *xml = malloc(6 * (strlen(l) + strlen(e) + strlen(a)) + 128);
    unsigned char h[32];
    strcpy(xml, "<SignData>");
    element(xml, "Label", l);
    element(xml, "Error", e);
    element(xml, "Account", a);
    strcat(xml, "</SignData>");
    EVP_Digest(xml, strlen(xml), h, NULL, EVP_sha256(), NULL);
    set(&ifx1XML, xml);
    set(&ifx1Hash, b64enc(h, sizeof h));
    ret = 0;
  }
  free(l); free(e); free(a);
  return ret;
}

JNIEXPORT jint JNICALL Java_com_welnotix_crypto_twcalib_IFXSign2(JNIEnv *env, jobject self, jstring xml1,
    jstring sigB64, jstring issuer, jstring serialHex, jstring subject, jstring certB64) {
  jstring in[] = {xml1, sigB64, issuer, serialHex, subject, certB64};
  char *v[6];
  size_t total = 256;
  int ret = 0;
  for (int i = 0; i < 6; i++) {
    v[i] = jutf8(env, in[i], NULL);
    if (!v[i]) ret = 2;
    else total += 6 * strlen(v[i]);
  }
  set(&ifx2XML, NULL);
  if (ret == 0) {
    char *xml = malloc(total);
    sprintf(xml, "<IFX>%s<Signature>", v[0]);
    element(xml, "SignatureValue", v[1]);
    element(xml, "Issuer", v[2]);
    element(xml, "SerialNumber", v[3]);
    element(xml, "Subject", v[4]);
    element(xml, "Certificate", v[5]);
    strcat(xml, "</Signature></IFX>");
    set(&ifx2XML, xml);
  }
  for (int i = 0; i < 6; i++) free(v[i]);
  return ret;
}

JNIEXPORT jstring JNICALL Java_com_welnotix_crypto_twcalib_getIFXSign1XML(JNIEnv *env, jobject self) {
  return get(env, ifx1XML);
}

JNIEXPORT jstring JNICALL Java_com_welnotix_crypto_twcalib_getIFXSign1Hash(JNIEnv *env, jobject self) {
  return get(env, ifx1Hash);
}

JNIEXPORT jstring JNICALL Java_com_welnotix_crypto_twcalib_getIFXSign2XML(JNIEnv *env, jobject self) {
  return get(env, ifx2XML);
}
