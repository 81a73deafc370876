/*
 * Turns EC key specs into keys tied to a card-side PKI session. Public specs are checked by the
 * platform EC key factory of the registered provider and wrapped in GPKIECKey.GpkiEcPublicKey.
 * Private specs are packed, together with the public point remembered from an earlier
 * generatePublic on the same instance, into a byte container that PKI_CreateContainer stores on
 * the engine, so an import needs generatePublic first. getKeySpec and translateKey pass straight
 * to the platform factory. The constructor and every engine method call
 * GPKICryptoSession.recover() on any failure before rethrowing, wrapping undeclared checked
 * exceptions in RuntimeException.
 */
package com.welrotec.jce.provider;

import com.welrotec.card.core.ProviderRegistry;
import com.welrotec.idgo800.internal.SystemUtils;
import com.welrotec.idgo800.internal.util.ByteUtils;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyFactorySpi;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.ECPoint;
import java.security.spec.ECPrivateKeySpec;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

public class GPKIECKeyFactory extends KeyFactorySpi
{
    /**
     * Numeric key handle given to the returned key objects; it holds whatever the most recent
     * generate call wrote, e.g. 600 for a P-256 public key or curveType*100+50+containerId for an
     * imported private key.
     */
    private int keyCode = 0;
    /**
     * Platform EC factory from the registered provider, used to validate public specs and to serve
     * getKeySpec and translateKey.
     */
    private KeyFactory keyFactory = null;
    /**
     * Set by engineGeneratePublic and read by engineGeneratePrivate for the X, Y part of the
     * imported container.
     */
    private ECPoint  publicPoint = null;

    /**
     * Only the platform factory lookup can fail here; NoSuchAlgorithmException and runtime errors
     * are rethrown unchanged, while other checked exceptions such as NoSuchProviderException are
     * wrapped in RuntimeException.
     */
    protected GPKIECKeyFactory(String algorithm) throws NoSuchAlgorithmException, NoSuchProviderException
    {
        GPKICryptoSession.mLog.i("IDGo800_JCE_ECKF", "Constructor");
        try{
            keyFactory = KeyFactory.getInstance(algorithm, ProviderRegistry.getProviderName());
        }
        catch (NoSuchAlgorithmException e){
            GPKICryptoSession.recover();
            throw e;
        }
        catch (RuntimeException e){
            GPKICryptoSession.recover();
            throw e;
        }
        catch (Exception e){
            GPKICryptoSession.recover();
            throw new RuntimeException(e);
        }
    }

    /**
     * Accepts an ECPrivateKeySpec, optionally inside a GPKIKeySpec whose alias names the new
     * engine container; any other spec, or a call made before engineGeneratePublic, raises
     * InvalidKeySpecException.
     */
    @Override
    protected PrivateKey engineGeneratePrivate(KeySpec keySpec) throws InvalidKeySpecException
    {
        byte[] engineReply = null;
        int pkiApiRet = 0;
        int keySize = 0;

        try{
            String alias = null;
            if (keySpec instanceof GPKIKeySpec){
                alias = ((GPKIKeySpec)keySpec).getAlias();
                keySpec = ((GPKIKeySpec)keySpec).getKeySpec();
            }
            if(!(keySpec instanceof ECPrivateKeySpec)) {
                throw new InvalidKeySpecException("This KeySpec is not supported");
            }
            if(publicPoint == null){
                throw new InvalidKeySpecException("public key must be generated prior private key");
            }
            BigInteger s = ((ECPrivateKeySpec)keySpec).getS();
            // With a scalar the key is written to the engine; with a null S no container is
            // created and the key gets the fixed code 650 and size 256.
            if (s != null){
                keySize = GPKIECKey.keySize(((ECPrivateKeySpec)keySpec).getParams());

                // An 8-byte header plus three coordinates; for P-256 that is 32*3+8 = 104 bytes,
                // with X at offset 8, Y at 40 and S at 72.
                engineReply = new byte[(keySize/8)*3+8];
                // The starting values are those of the 256-bit case, so a size that is neither 384
                // nor at least 521 is sent as curve type 6.
                int containerType = 0x324B4345;
                int curveType = 6;
                if (keySize == 256) {
                    curveType = 6;
                    containerType = 0x324B4345;
                }
                else if (keySize == 384) {
                    curveType = 7;
                    containerType = 0x344B4345;
                }
                else if (keySize >= 521) {
                    curveType = 8;
                    containerType = 0x364B4345;
                }

                // Layout: container type, coordinate length, then X, Y and S of keySize/8 bytes each
                ByteUtils.copy(ByteUtils.intToBytes(containerType), 0, engineReply, 0, 4);
                ByteUtils.copy(ByteUtils.intToBytes(keySize/8),     0, engineReply, 4, 4);
                int offset = 8;
                // Each value is written into exactly keySize/8 bytes at the running offset, and
                // the offset moves on only after the copy.
                SystemUtils.copyBigIntegerBytes(publicPoint.getAffineX(), engineReply, offset, keySize/8);
                offset += (keySize/8);
                SystemUtils.copyBigIntegerBytes(publicPoint.getAffineY(), engineReply, offset, keySize/8);
                offset += (keySize/8);
                SystemUtils.copyBigIntegerBytes(s, engineReply, offset, keySize/8);

                byte containerId;
                try{
                    containerId = GPKICryptoSession.getPkiService().PKI_CreateContainer(
                            GPKICryptoSession.getHandle(),
                            alias,
                            (byte)0xFF,
                            true,
                            (byte)curveType,
                            keySize,
                            engineReply);
                    // The engine's last error is read right after the call, and any nonzero code
                    // aborts before containerId is used.
                    pkiApiRet = GPKICryptoSession.getPkiService().PKI_GetLastError();
                }
                catch (Exception e){
                    throw new RuntimeException(e.toString());
                }
                if (pkiApiRet != 0){
                    throw new RuntimeException("Engine error "+Integer.toHexString(pkiApiRet));
                }
                // E.g. curve type 7 and container 3 give 7*100+50+3 = 753; the added 50 marks a
                // private key, as in GPKIECKeyPairGenerator.
                keyCode = curveType*100+50+containerId; // ContainerTypeEC*100+50
            }
            else{
                keyCode = 650;  // ContainerTypeEC*100+50
                keySize = 256;
            }
            // The returned key carries the spec's own curve parameters and the public point
            // remembered from engineGeneratePublic.
            return new GPKIECKey.GpkiEcPrivateKey(keySize,
                                                  ((ECPrivateKeySpec)keySpec).getParams(),
                                                  publicPoint,
                                                  GPKICryptoSession.getInstance(),
                                                  keyCode);
        }
        catch (InvalidKeySpecException e){
            GPKICryptoSession.recover();
            throw e;
        }
        catch (RuntimeException e){
            GPKICryptoSession.recover();
            throw e;
        }
        catch (Exception e){
            GPKICryptoSession.recover();
            throw new RuntimeException(e);
        }
    }

    /**
     * Accepts an ECPublicKeySpec, optionally inside a GPKIKeySpec; the wrapper's alias is not read
     * here.
     */
    @Override
    protected PublicKey engineGeneratePublic(KeySpec keySpec) throws InvalidKeySpecException
    {
        try{
            if(keySpec instanceof GPKIKeySpec){
                keySpec = ((GPKIKeySpec)keySpec).getKeySpec();
            }
            if(!(keySpec instanceof ECPublicKeySpec)){
                throw new InvalidKeySpecException("This KeySpec is not supported");
            }
            // The result is discarded; the call only lets the platform factory reject an unusable
            // spec before keyCode and publicPoint are changed.
            keyFactory.generatePublic(keySpec);  // Host standard generatePublic keySpec
            keyCode = 600;
            publicPoint = ((ECPublicKeySpec)keySpec).getW();

            GPKICryptoSession session = GPKICryptoSession.getInstance();
            int keySize = GPKIECKey.keySize(((ECPublicKeySpec)keySpec).getParams());
            // The code follows the curve size: 256 gives 600, 384 gives 700, and 521 or more gives
            // 800, while any other size keeps the 600 set above.
            if(keySize == 256){
                keyCode = 600;
            }
            else if(keySize == 384){
                keyCode = 700;
            }
            else if(keySize >= 521){
                keyCode = 800;
            }
            return new GPKIECKey.GpkiEcPublicKey(keySize, ((ECPublicKeySpec)keySpec).getParams(), publicPoint, session, keyCode);
        }
        catch (InvalidKeySpecException e){
            GPKICryptoSession.recover();
            throw e;
        }
        catch (RuntimeException e){
            GPKICryptoSession.recover();
            throw e;
        }
        catch (Exception e){
            GPKICryptoSession.recover();
            throw new RuntimeException(e);
        }
    }

    /**
     * Delegated unchanged to the platform factory; only the recover-and-rethrow handling is added.
     */
    @Override
    protected KeySpec engineGetKeySpec(Key key, @SuppressWarnings("rawtypes") Class keySpec) throws InvalidKeySpecException
    {
        try{
            return keyFactory.getKeySpec(key, keySpec); // Host standard getKeySpec
        }
        catch (InvalidKeySpecException e){
            GPKICryptoSession.recover();
            throw e;
        }
        catch (RuntimeException e){
            GPKICryptoSession.recover();
            throw e;
        }
        catch (Exception e){
            GPKICryptoSession.recover();
            throw new RuntimeException(e);
        }
    }

    @Override
    protected Key engineTranslateKey(Key key) throws InvalidKeyException
    {
        try {
            return keyFactory.translateKey(key); // Host standard translateKey
        }
        catch (InvalidKeyException e){
            GPKICryptoSession.recover();
            throw e;
        }
        catch (RuntimeException e){
            GPKICryptoSession.recover();
            throw e;
        }
        catch (Exception e){
            GPKICryptoSession.recover();
            throw new RuntimeException(e);
        }
    }
    
    /**
     * Concrete subclass with a no-argument constructor that fixes the algorithm name to EC.
     */
    public static class EC extends GPKIECKeyFactory
    {
        public EC() throws NoSuchAlgorithmException, NoSuchProviderException
        {
            super("EC");
        }
    }
}
