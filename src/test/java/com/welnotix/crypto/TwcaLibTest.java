/*
 * Exercises the twcalib and twcafedilib natives end to end and checks what they produce with
 * spongycastle and the JDK. load runs once per class: it loads both native libraries, then makes a
 * 2048-bit RSA key pair and a one-day self-signed certificate for it. sign makes the card-side
 * signatures with that private key, which the natives are handed as input. Each native call
 * returns a status and leaves its output for a getter, so calls and reads come in pairs on one
 * instance.
 */
package com.welnotix.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.cert.jcajce.JcaX509CertificateConverter;
import org.spongycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.spongycastle.cms.CMSSignedData;
import org.spongycastle.cms.SignerInformation;
import org.spongycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder;
import org.spongycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.spongycastle.pkcs.PKCS10CertificationRequest;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.Base64;
import java.util.Date;

/**
 * The twcalib and twcafedilib natives, as TWCAMobileCardReader calls them, read back with
 * spongycastle. Run in Robolectric's class loader, where the app loads these libraries too.
 */
@RunWith(RobolectricTestRunner.class)
public class TwcaLibTest {
    /**
     * Shared by both tests: the private half signs as the card would, and the public half is what
     * cert certifies and what the natives receive.
     */
    private static KeyPair card;
    private static X509Certificate cert;

    @BeforeClass
    public static void load() throws Exception {
        // Both libraries must load before any native method of twcalib or twcafedilib runs; a
        // missing library raises UnsatisfiedLinkError here and fails every test in the class.
        System.loadLibrary("fedijni");
        System.loadLibrary("twcareaderjni_2015_01_12");
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
        g.initialize(2048);
        card = g.generateKeyPair();
        X500Name name = new X500Name("CN=王小明,O=Bank,C=TW");
        // Issuer and subject are the same name and the certificate is signed by its own key, so it
        // verifies with its own public key; validity runs from now for 86400000 ms, one day.
        cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name, BigInteger.TEN,
                new Date(), new Date(System.currentTimeMillis() + 86400000L), name, card.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(card.getPrivate())));
    }

    /**
     * Signs with the card's private key; the algorithm name decides the hashing, so NONEwithRSA
     * signs the given bytes without hashing them first.
     */
    private static byte[] sign(String algorithm, byte[] data) throws Exception {
        Signature s = Signature.getInstance(algorithm);
        s.initSign(card.getPrivate());
        s.update(data);
        return s.sign();
    }

    @Test
    public void pkcs7SignPkcs1VerifyAndCsr() throws Exception {
        twcalib lib = new twcalib();
        byte[] data = "transfer 1000".getBytes(StandardCharsets.UTF_8);
        byte[] p1 = sign("SHA256withRSA", data);

        // The native gets the data, its signature and the DER certificate. 256 equals the byte
        // length of a signature from the 2048-bit key, and 0 means success.
        assertEquals(0, lib.PKCS7SignWithP1Cert(data, p1, cert.getEncoded(), 256, 2048));
        // The MIME decoder skips line breaks, so Base64 wrapped into lines still decodes.
        CMSSignedData cms = new CMSSignedData(Base64.getMimeDecoder().decode(lib.getP7SignatureJNI()));
        SignerInformation signer = cms.getSignerInfos().getSigners().iterator().next();
        assertTrue(signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(cert)));
        // The CMS embeds the signed content, so the original bytes can be read back from it.
        assertArrayEquals(data, (byte[]) cms.getSignedContent().getContent());

        String p1B64 = Base64.getEncoder().encodeToString(p1), certB64 = Base64.getEncoder().encodeToString(cert.getEncoded());
        assertEquals(0, lib.PKCS1Verify(data, p1B64, certB64));
        // The same signature checked against data with a different amount must give a nonzero
        // result.
        assertNotEquals(0, lib.PKCS1Verify("transfer 9000".getBytes(StandardCharsets.UTF_8), p1B64, certB64));

        RSAPublicKey pub = (RSAPublicKey) card.getPublic();
        String dn = "CN=王小明,O=Bank,C=TW";
        // toByteArray gives big-endian two's-complement bytes, so a 2048-bit modulus, whose top
        // bit is set, comes out as 257 bytes with a leading zero.
        assertEquals(0, lib.GenCardCSR1(dn, pub.getModulus().toByteArray(), pub.getPublicExponent().toByteArray()));
        // getCardSHA returns the hash that the card would sign, used below as 32 bytes.
        byte[] hash = lib.getCardSHA();
        // 51 bytes: the 19 fixed prefix bytes, then the 32-byte hash. NONEwithRSA pads and signs
        // exactly this block.
        byte[] digestInfo = new byte[19 + 32];
        System.arraycopy(new byte[] {0x30, 0x31, 0x30, 0x0d, 0x06, 0x09, 0x60, (byte) 0x86, 0x48, 0x01, 0x65, 0x03, 0x04,
                0x02, 0x01, 0x05, 0x00, 0x04, 0x20}, 0, digestInfo, 0, 19);
        System.arraycopy(hash, 0, digestInfo, 19, 32);
        // GenCardCSR2 takes the raw signature and builds the request, which getCardCSR returns as
        // Base64.
        assertEquals(0, lib.GenCardCSR2(sign("NONEwithRSA", digestInfo)));
        PKCS10CertificationRequest csr = new PKCS10CertificationRequest(Base64.getMimeDecoder().decode(lib.getCardCSR()));
        // The request's signature must verify under the public key it carries, and its subject
        // must parse to the same name that was passed in.
        assertTrue(csr.isSignatureValid(new JcaContentVerifierProviderBuilder().build(csr.getSubjectPublicKeyInfo())));
        assertEquals(new X500Name(dn), csr.getSubject());
    }

    @Test
    public void fediSignWrapsTheCardSignature() throws Exception {
        twcafedilib fedi = new twcafedilib();
        // Status 0, and getFEDIToSign then returns the seven fields joined by "|" as UTF-8, as the
        // next assertion spells out.
        assertEquals(0, fedi.fediSign1("label", "00", "12345678", "123456", "Bank", "0A", "王小明"));
        byte[] toSign = fedi.getFEDIToSign();
        assertEquals("label|00|12345678|123456|Bank|0A|王小明", new String(toSign, StandardCharsets.UTF_8));
        byte[] sig = sign("SHA256withRSA", toSign);
        assertEquals(0, fedi.fediSign2(sig));
        // The finished string is the signed text followed by "|" and the Base64 signature.
        assertEquals("label|00|12345678|123456|Bank|0A|王小明|" + Base64.getEncoder().encodeToString(sig), fedi.getFEDISignature());
    }
}
