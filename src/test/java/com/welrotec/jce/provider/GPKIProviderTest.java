/*
 * Installs GPKIProvider after initialising the SDK and checks its services against keys made by
 * the providers ahead of it. The services covered are RSA PKCS#1 and PSS verification, AES key
 * generation, an EC key factory, and an X509 KeyManagerFactory over a host PKCS12 store. Signing
 * with a card-backed RSA key runs into the SDK's licence refusal, so that test expects the error
 * instead of a signature. Setup gives each test a fresh provider and a 2048-bit RSA pair; teardown
 * removes the provider by name and releases the SDK.
 */
package com.welrotec.jce.provider;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.syrorex.fboapp.WebPage;
import com.syrorex.plugin.Utils;
import com.welrotec.idgo800.IDGoMain;
import com.welrotec.idgo800.internal.util.HexCodec;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.cert.jcajce.JcaX509CertificateConverter;
import org.spongycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.Security;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.util.Date;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.net.ssl.KeyManagerFactory;

/**
 * The provider from the app's start: software verification, key generation, and card keys behind
 * the SDK licence check, which refuses this app.
 */
@RunWith(RobolectricTestRunner.class)
public class GPKIProviderTest {
    private static final byte[] DATA = "order 4711: 250.00 EUR".getBytes();

    private WebPage page;
    private GPKIProvider provider;
    private KeyPair softwareKey;

    @Before
    public void startApp() throws Exception {
        page = new WebPage();
        Utils.setPackageName(page.activity.getPackageName());
        IDGoMain.initialize(page.activity, HexCodec.toBytes(Utils.AppSignatureAsString));
        provider = new GPKIProvider();
        // addProvider appends the provider at the end of the preference list, so the plain
        // getInstance calls are served by providers ahead of it. The tests name this provider
        // wherever its own service is meant.
        Security.addProvider(provider);
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        softwareKey = generator.generateKeyPair();
    }

    @After
    public void release() {
        // Removing the provider by name lets the next test's fresh instance be installed, since
        // addProvider refuses a second provider with the same name.
        Security.removeProvider(provider.getName());
        IDGoMain.release();
    }

    @Test
    public void verifiesASignatureOfASoftwareKey() throws Exception {
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(softwareKey.getPrivate());
        signer.update(DATA);
        byte[] signature = signer.sign();

        // The altered amount must fail verification without throwing.
        assertTrue(verify("SHA256withRSA", null, DATA, signature));
        assertFalse(verify("SHA256withRSA", null, "order 4711: 950.00 EUR".getBytes(), signature));
    }

    @Test
    public void verifiesAPssSignatureWithItsParameters() throws Exception {
        byte[] other = "order 4712: 99.00 EUR".getBytes();
        PSSParameterSpec pss = new PSSParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, 32, 1);
        Signature signer = Signature.getInstance("RSASSA-PSS");
        signer.setParameter(pss);
        signer.initSign(softwareKey.getPrivate());
        signer.update(DATA);
        byte[] signature = signer.sign();
        // sign() resets the signer to its state after initSign, so otherSignature covers only the
        // second message.
        signer.update(other);
        byte[] otherSignature = signer.sign();

        // the provider's parameters name the trailer by its byte, 0xBC
        PSSParameterSpec params = new PSSParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, 32, 0xBC);
        assertTrue(verify("SHA256withRSA/PSS", params, DATA, signature));
        // or by the standard value 1; one verifier takes one message after another
        Signature verifier = Signature.getInstance("SHA256withRSA/PSS", provider);
        verifier.setParameter(pss);
        verifier.initVerify(softwareKey.getPublic());
        verifier.update(DATA);
        assertTrue(verifier.verify(signature));
        verifier.update(other);
        assertTrue(verifier.verify(otherSignature));
        // Flipping one bit of the signature makes verification return false rather than throw.
        signature[10] ^= 1;
        assertFalse(verify("SHA256withRSA/PSS", params, DATA, signature));
    }

    @Test
    public void keyGeneratorMakesAesKeys() throws Exception {
        KeyGenerator generator = KeyGenerator.getInstance("AES", provider);
        // A 256-bit request must come back as a 32-byte encoded key, and a second generateKey call
        // must give a different key.
        generator.init(256);
        SecretKey key = generator.generateKey();

        assertEquals("AES", key.getAlgorithm());
        assertEquals(32, key.getEncoded().length);
        assertFalse(key.equals(generator.generateKey()));
    }

    @Test
    public void signingWithACardKeyAnswersWithTheLicenceRefusal() throws Exception {
        // the private key of container 0 as the key store hands it out: modulus and exponent only
        RSAPublicKey publicKey = (RSAPublicKey) softwareKey.getPublic();
        // Only the modulus and public exponent are set, and the six CRT fields stay null. initSign
        // and update go through, and the refusal shows up only at sign().
        GPKIRSAKey.GpkiRsaPrivateCrtKey cardKey = new GPKIRSAKey.GpkiRsaPrivateCrtKey(2048,
                new RSAPrivateCrtKeySpec(publicKey.getModulus(), publicKey.getPublicExponent(), null, null, null, null, null, null),
                GPKICryptoSession.getInstance(), 150);
        Signature signer = Signature.getInstance("SHA256withRSA", provider);
        signer.initSign(cardKey);
        signer.update(DATA);

        RuntimeException refused = assertThrows(RuntimeException.class, signer::sign);
        // 0x12c = 300, the SDK's refusal of this app's signature
        assertTrue(refused.getMessage(), refused.getMessage().endsWith("Engine error 12c"));
    }

    @Test
    public void ecKeySizeComesFromTheCurve() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp521r1"));
        ECPublicKey key;
        // Keys are regenerated until X fits in 512 bits, roughly one try in 512 on a 521-bit
        // curve. A size taken from the coordinate would then be at most 512, so 528 can only come
        // from the curve: 521 bits round up to 66 bytes, which is 528 bits.
        do {
            key = (ECPublicKey) generator.generateKeyPair().getPublic();
        } while (key.getW().getAffineX().bitLength() > 512);

        // The provider's EC key factory turns the public spec into a GPKIECKey, whose handle and
        // size are then checked.
        GPKIECKey cardKey = (GPKIECKey) KeyFactory.getInstance("EC", provider)
                .generatePublic(new ECPublicKeySpec(key.getW(), key.getParams()));
        assertEquals(800, cardKey.getKeyHandle());
        assertEquals(528, cardKey.getKeySize());
    }

    @Test
    public void keyManagerFactoryWrapsTheHostKeyManager() throws Exception {
        X500Name name = new X500Name("CN=Client,O=Bank");
        // A self-signed certificate with the same name as issuer and subject and serial 10, valid
        // from now for 86,400,000 ms, which is one day.
        X509Certificate cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name,
                BigInteger.TEN, new Date(), new Date(System.currentTimeMillis() + 86400000L), name, softwareKey.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(softwareKey.getPrivate())));
        char[] password = "1234".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        // load(null, null) creates an empty store, and a KeyStore has to be loaded before
        // setKeyEntry can add the key.
        keyStore.load(null, null);
        keyStore.setKeyEntry("client", softwareKey.getPrivate(), password, new Certificate[] {cert});
        KeyManagerFactory factory = KeyManagerFactory.getInstance("X509", provider);
        factory.init(keyStore, password);

        assertEquals(1, factory.getKeyManagers().length);
        assertTrue(factory.getKeyManagers()[0] instanceof GPKIX509KeyManager);
        // the host key store hands the chain out as a Certificate array
        assertArrayEquals(new X509Certificate[] {cert}, ((GPKIX509KeyManager) factory.getKeyManagers()[0]).getCertificateChain("client"));
    }

    /**
     * Always takes the verifier from this provider. PSS parameters are set only when they are
     * given, and before initVerify.
     */
    private boolean verify(String algorithm, PSSParameterSpec pss, byte[] data, byte[] signature) throws Exception {
        Signature verifier = Signature.getInstance(algorithm, provider);
        if (pss != null) {
            verifier.setParameter(pss);
        }
        verifier.initVerify(softwareKey.getPublic());
        verifier.update(data);
        return verifier.verify(signature);
    }
}
