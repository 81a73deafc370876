package com.syrorex.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.syrorex.fboapp.WebPage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.util.Base64;

/** CryptoPlugin's actions through the host, on the native library Crypto loads (target/native). */
@RunWith(RobolectricTestRunner.class)
public class CryptoPluginNativeTest {
    private static final String TEXT = "轉帳 100 NTD";

    private static JSONObject ok(String reply) throws Exception {
        assertTrue(reply, reply != null && reply.startsWith("OK "));
        JSONObject json = new JSONObject(reply.substring(3));
        assertEquals(0, json.getInt("error"));
        return json;
    }

    private static String args(Object... values) {
        return new JSONArray(java.util.Arrays.asList(values)).toString();
    }

    @Test
    public void hashActionsGiveTheDigestsOfTheText() throws Exception {
        WebPage page = new WebPage();
        for (String[] alg : new String[][] {{"MD5", "MD5"}, {"SHA1", "SHA-1"}, {"SHA256", "SHA-256"}}) {
            byte[] digest = MessageDigest.getInstance(alg[1]).digest(TEXT.getBytes(StandardCharsets.UTF_8));
            assertEquals(alg[0], CryptoPlugin.BytesToHexString(digest),
                    ok(page.exec("CryptoPlugin", alg[0], args(TEXT), 5000)).getString("data").toLowerCase());
        }
    }

    @Test
    public void encryptThenDecryptGivesTheTextBack() throws Exception {
        WebPage page = new WebPage();
        String key = ok(page.exec("CryptoPlugin", "ExchangeKeyEx", "[]", 5000)).getString("key");
        String sealed = ok(page.exec("CryptoPlugin", "Encrypt", args(key, TEXT), 5000)).getString("data");
        assertEquals(TEXT, ok(page.exec("CryptoPlugin", "Decrypt", args(key, sealed), 5000)).getString("data"));
    }

    @Test
    public void keyExchangePhoneDataAndCheckSumAnswer() throws Exception {
        WebPage page = new WebPage();
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(2048);
        String peer = Base64.getEncoder().encodeToString(gen.generateKeyPair().getPublic().getEncoded());
        ok(page.exec("CryptoPlugin", "ExchangeKey", args(peer), 5000)).getString("key");
        ok(page.exec("CryptoPlugin", "InitPhoneData", "[{\"imei\":\"000000000000000\"}]", 5000));
        ok(page.exec("CryptoPlugin", "GetCheckSum", args(TEXT), 5000)).getString("data");
    }
}
