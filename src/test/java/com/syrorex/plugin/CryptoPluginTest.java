package com.syrorex.plugin;

import static org.junit.Assert.assertEquals;

import com.syrorex.fboapp.WebPage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CryptoPluginTest {

    @Test
    public void everyActionIsRefusedWhenTheCryptoLibraryDidNotLoad() throws Exception {
        WebPage page = new WebPage();
        boolean loaded = Crypto.isLibraryLoaded;
        Crypto.isLibraryLoaded = false;
        try {
            String refusal = "ERROR:9 {\"error\":-1,\"message\":\"cannot load crypto library\"}";
            assertEquals(refusal, page.exec("CryptoPlugin", "SHA256", "[\"abc\"]", 5000));
            assertEquals(refusal, page.exec("CryptoPlugin", "Encrypt", "[\"00\",\"abc\"]", 5000));
        } finally {
            Crypto.isLibraryLoaded = loaded;
        }
    }
}
