/*
 * Drives CryptoPlugin through WebPage.exec, passing the arguments as a JSON array string with a
 * 5000 timeout, and checks each reply against the JDK's own crypto. ok strips the "OK " prefix
 * from a reply, parses the rest as JSON and requires error 0. The first test covers digests, a key
 * exchange under a supplied RSA public key, an Encrypt/Decrypt round trip and a checksum. The
 * second test forces Crypto.isLibraryLoaded to false and expects one fixed refusal.
 */
package com.syrorex.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.syrorex.fboapp.WebPage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.util.Base64;

import javax.crypto.Cipher;

@RunWith(RobolectricTestRunner.class)
public class CryptoPluginTest {

    /**
     * Fails with the whole reply as its message unless the reply begins with "OK "; substring(3)
     * skips exactly those three characters, so "OK {"error":0,...}" parses to the JSON object.
     */
    private static JSONObject ok(String reply) throws Exception {
        assertTrue(reply, reply.startsWith("OK "));
        JSONObject json = new JSONObject(reply.substring(3));
        assertEquals(0, json.getInt("error"));
        return json;
    }

    @Test
    public void actionsReachTheCryptoLibrary() throws Exception {
        WebPage page = new WebPage();
        // Mixes non-ASCII and ASCII characters, so the digests only match if the plugin hashes the
        // same UTF-8 bytes that getBytes(UTF_8) gives below.
        String text = "帳號 0123";
        // Each pair maps a plugin action name to the JDK MessageDigest name. The expected bytes go
        // through BytesToHexString, so the two sides share one hex format and only the digest
        // bytes can differ.
        for (String[] d : new String[][] {{"MD5", "MD5"}, {"SHA1", "SHA-1"}, {"SHA256", "SHA-256"}}) {
            byte[] h = MessageDigest.getInstance(d[1]).digest(text.getBytes(StandardCharsets.UTF_8));
            String reply = page.exec("CryptoPlugin", d[0], new JSONArray().put(text).toString(), 5000);
            assertEquals(CryptoPlugin.BytesToHexString(h), ok(reply).getString("data"));
        }

        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
        g.initialize(2048);
        KeyPair server = g.generateKeyPair();
        String serverKey = Base64.getEncoder().encodeToString(server.getPublic().getEncoded());
        // ExchangeKey is given the Base64 X.509 public key. Its reply holds the new key as hex in
        // "key" and, in "data", that key RSA-encrypted and Base64-encoded, which the private half
        // decrypts below.
        JSONObject exchanged = ok(page.exec("CryptoPlugin", "ExchangeKey", new JSONArray().put(serverKey).toString(), 5000));
        String key = exchanged.getString("key");
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.DECRYPT_MODE, server.getPrivate());
        assertEquals(key, CryptoPlugin.BytesToHexString(rsa.doFinal(Base64.getDecoder().decode(exchanged.getString("data")))));
        JSONObject enc = ok(page.exec("CryptoPlugin", "Encrypt", new JSONArray().put(key).put(text).toString(), 5000));
        assertNotEquals(text, enc.getString("data"));
        JSONObject dec = ok(page.exec("CryptoPlugin", "Decrypt", new JSONArray().put(key).put(enc.getString("data")).toString(), 5000));
        assertEquals(text, dec.getString("data"));
        // Decrypting with a key from ExchangeKeyEx instead of the key that encrypted must give an
        // ERROR reply.
        String otherKey = ok(page.exec("CryptoPlugin", "ExchangeKeyEx", "[]", 5000)).getString("key");
        assertTrue(page.exec("CryptoPlugin", "Decrypt", new JSONArray().put(otherKey).put(enc.getString("data")).toString(), 5000).startsWith("ERROR"));

        // Only the length is checked: 64 characters, which is what 32 bytes in hex would give.
        assertEquals(64, ok(page.exec("CryptoPlugin", "GetCheckSum", "[\"abc\"]", 5000)).getString("data").length());
    }

    @Test
    public void everyActionIsRefusedWhenTheCryptoLibraryDidNotLoad() throws Exception {
        WebPage page = new WebPage();
        // The flag is static, so its value is saved here and restored in finally; without that,
        // later tests in the same JVM would see it false.
        boolean loaded = Crypto.isLibraryLoaded;
        Crypto.isLibraryLoaded = false;
        try {
            // The same exact refusal comes back for a digest action and for Encrypt, even though
            // Encrypt's arguments are otherwise well formed.
            String refusal = "ERROR:9 {\"error\":-1,\"message\":\"cannot load crypto library\"}";
            assertEquals(refusal, page.exec("CryptoPlugin", "SHA256", "[\"abc\"]", 5000));
            assertEquals(refusal, page.exec("CryptoPlugin", "Encrypt", "[\"00\",\"abc\"]", 5000));
        } finally {
            Crypto.isLibraryLoaded = loaded;
        }
    }
}
