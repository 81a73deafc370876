// Stand-in for Android's platform security provider "AndroidOpenSSL", which the JVM under
// Robolectric lacks: the MobileFirst client makes its RSA key pair with it. It serves RSA
// key pairs from spongycastle's generator.
package com.ibm.mobilefirstplatform.standin;

import java.security.Provider;
import java.security.Security;

public class AndroidOpenSSLStandIn extends Provider {

    public AndroidOpenSSLStandIn() {
        super("AndroidOpenSSL", "1.0", "RSA key pairs (stand-in)");
        put("KeyPairGenerator.RSA", "org.spongycastle.jcajce.provider.asymmetric.rsa.KeyPairGeneratorSpi");
    }

    public static void install() {
        if (Security.getProvider("AndroidOpenSSL") == null) {
            Security.addProvider(new AndroidOpenSSLStandIn());
        }
    }
}
