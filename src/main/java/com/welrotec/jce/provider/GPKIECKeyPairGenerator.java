/*
 * Generates EC key pairs inside the card-side PKI engine and exposes them as GPKIECKey objects.
 * Either initialize picks one of three NIST curves, setting the key size, the engine curve id and
 * the same curve on a platform generator; the constructor's defaults are P-256 with curve id 6.
 * generateKeyPair asks the engine to create a container, reads the public X and Y back from that
 * container with readPublicPoint, and borrows the curve parameters from a throwaway platform key
 * pair. Each public method calls GPKICryptoSession.recover() on failure before rethrowing.
 */
package com.welrotec.jce.provider;

import android.annotation.SuppressLint;

import com.welrotec.card.core.ProviderRegistry;
import com.welrotec.idgo800.internal.util.ByteUtils;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.interfaces.ECPublicKey;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;

public class GPKIECKeyPairGenerator extends KeyPairGeneratorSpi 
{
    /**
     * Platform EC generator, used only to obtain an ECParameterSpec for the chosen curve.
     */
    private KeyPairGenerator keyPairGenerator;
    private ECGenParameterSpec curveSpec;
    private int keySize;
    /**
     * Engine curve id, 6, 7 or 8 for 256, 384 or 521 bits; it also becomes the hundreds digit of
     * both key codes.
     */
    private byte curveId;
    /**
     * Container name handed to the engine; it stays null unless initialize received a
     * GPKIAlgorithmParameterSpec.
     */
    private String alias = null;
    private int privateKeyCode = 0;
    private int publicKeyCode = 0;

    @SuppressLint("TrulyRandom")
    public GPKIECKeyPairGenerator()
    {
        GPKICryptoSession.mLog.i("IDGo800_JCE_ECKPG", "Constructor");
        try{
            keyPairGenerator = KeyPairGenerator.getInstance("EC", ProviderRegistry.getProviderName());
            curveSpec = new ECGenParameterSpec("secp256r1");
            keySize = 256;
            curveId = 6;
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
     * Reads the container back as tag, length, value records: tags 0x01 and 0x02 are skipped, 0x03
     * sets the algorithm type, 0x04 and 0x05 carry X and Y, and any other tag ends the scan;
     * returns null when the engine returns no data.
     */
    private static ECPoint readPublicPoint(byte containerId)
    {
        int offset = 0;
        int length = 0;
        byte algType = 0;
        byte[] pointX = null;
        byte[] pointY = null;
        ECPoint publicPoint = null;
        byte[] cardResponse = null;

        try{
            cardResponse = GPKICryptoSession.getPkiService().PKI_GetContainer(GPKICryptoSession.getHandle(), containerId);
        }
        catch (Exception e){
            throw new RuntimeException(e.toString());
        }
        if(cardResponse != null){
            offset = 0;
            algType = 0;
            while(offset < cardResponse.length){
                // Tag 0x03 is a fixed three-byte record of tag, length and type, so its length
                // byte is not read.
                if(cardResponse[offset] == 0x03){
                    // 0x03 Tag is ECC Algorithm type
                    algType = cardResponse[offset+2];
                    offset = offset+3;
                }
                else{
                    if(cardResponse[offset] == 0x01){
                        length = cardResponse[offset+1];
                    }
                    else if(cardResponse[offset] == 0x02){
                        length = cardResponse[offset+1];
                        // E.g. a length byte of 8 means 8<<4 = 128 bytes, and the record is
                        // skipped by 130 including its two header bytes.
                        length <<= 4;  // Length defined unit to 16byte, requester needs byte len unit.
                    }
                    else if(cardResponse[offset] == 0x04){
                        // Below type 6 the coordinate is only skipped; from type 6 on it is copied
                        // out.
                        if(algType < 6){
                            length = cardResponse[offset+1];
                        }
                        else{
                            // E.g. 04 20 followed by 32 bytes yields a 33-byte pointX and moves
                            // the offset by 34; continue bypasses the shared advance below.
                            length = cardResponse[offset+1];
                            // leading zero byte keeps the coordinate positive
                            pointX = new byte[length+1];
                            ByteUtils.copy(cardResponse, offset+2, pointX, 1, length);
                            offset = offset+length+2;
                            continue;
                        }
                    }
                    else if(cardResponse[offset] == 0x05){
                        if(algType < 6){
                            length = cardResponse[offset+1];
                        }
                        else{
                            length = cardResponse[offset+1];
                            // leading zero byte keeps the coordinate positive
                            pointY = new byte[length+1];
                            ByteUtils.copy(cardResponse, offset+2, pointY, 1, length);
                            offset = offset+length+2;
                            continue;
                        }
                    }
                    else{
                        break;
                    }
                    // Shared advance for each skipped record: two header bytes plus the value
                    // length.
                    offset = offset+length+2;
                }
            }
            publicPoint = new ECPoint(ByteUtils.toBigInteger(pointX), ByteUtils.toBigInteger(pointY));
            return publicPoint;
        }
        else{
            return null;
        }
    }

    
    /**
     * Uses the curve and alias from the last initialize call, or P-256 and no alias if initialize
     * was never called.
     */
    @Override
    public KeyPair generateKeyPair()
    {
        byte[] engineReply = null;
        int pkiApiRet = 0;
        byte containerId = 0;
        try{
            KeyPair generatedKeyPair;
            PublicKey publicKey;
            GPKICryptoSession session = GPKICryptoSession.getInstance();                    
            try{
                // Asks the engine to create a new key container on the chosen curve; the engine's
                // error code is read immediately afterwards, and a nonzero value stops before the
                // container id is used.
                containerId = GPKICryptoSession.getPkiService().PKI_CreateContainer(
                                    GPKICryptoSession.getHandle(),
                                    alias,
                                    (byte)0xFF,
                                    false,		
                                    curveId,
                                    keySize,
                                    engineReply);
                pkiApiRet = GPKICryptoSession.getPkiService().PKI_GetLastError();
            }
            catch (Exception e){
                throw new RuntimeException(e.toString());
            }
            if (pkiApiRet != 0){
                throw new RuntimeException("Engine error "+Integer.toHexString(pkiApiRet));
            }
            // E.g. curve id 6 and container 2 give public code 602 and private code 652.
            publicKeyCode = curveId*100 + containerId; // ContainerTypeEC*100
            privateKeyCode = curveId*100 + 50 + containerId;   // ContainerTypeEC*100+50

            if (pkiApiRet != 0){
                throw new RuntimeException("Engine error "+Integer.toHexString(pkiApiRet));
            }
            // The public coordinates come from the engine container, not from the platform
            // generator.
            ECPoint publicPoint = readPublicPoint(containerId);
                
            // Use host standard EC keypair generator to generate a dummy keypair to get ECParameterSpec
            generatedKeyPair = keyPairGenerator.generateKeyPair();
            publicKey = generatedKeyPair.getPublic();
            // initialize puts the platform generator on the same named curve as curveId, so these
            // parameters describe the engine key's curve.
            ECParameterSpec javaParameterSpec = ((ECPublicKey)publicKey).getParams();
            // Construct KeyPair using engine X, Y and specified ECParameterSpec
            return new KeyPair(new GPKIECKey.GpkiEcPublicKey(keySize, javaParameterSpec, publicPoint, session, publicKeyCode), // getPublic()
                               new GPKIECKey.GpkiEcPrivateKey(keySize, javaParameterSpec, publicPoint, session, privateKeyCode)); // getPrivate()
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
     * Accepts an ECGenParameterSpec, optionally inside a GPKIAlgorithmParameterSpec that also
     * supplies the alias; other spec types raise InvalidAlgorithmParameterException.
     */
    @SuppressLint("DefaultLocale") @Override
    public void initialize(AlgorithmParameterSpec params, SecureRandom random)  throws InvalidAlgorithmParameterException
	{
        try{
            if(params instanceof GPKIAlgorithmParameterSpec){
                alias = ((GPKIAlgorithmParameterSpec)params).getAlias();
                params = ((GPKIAlgorithmParameterSpec)params).getAlgorithmParameterSpec();
            }
            if(!(params instanceof ECGenParameterSpec)){
                // Only named curve parameter specifications are supported
                throw new InvalidAlgorithmParameterException("This AlgorithmParameterSpec is not supported");
            }
            ECGenParameterSpec ecGpsp = (ECGenParameterSpec)params;
            // Names are compared in lower case, so SECP256R1 and P-256 both select this branch;
            // the stored spec always uses the secp name.
            if(ecGpsp.getName().toLowerCase().equals("secp256r1") || ecGpsp.getName().toLowerCase().equals("p-256")){
                curveSpec = new ECGenParameterSpec("secp256r1");
                keySize = 256;
                curveId = 6;
            }
            else if(ecGpsp.getName().toLowerCase().equals("secp384r1") || ecGpsp.getName().toLowerCase().equals("p-384")){
                curveSpec = new ECGenParameterSpec("secp384r1");
                keySize = 384;
                curveId = 7;
            }
            else if(ecGpsp.getName().toLowerCase().equals("secp521r1") || ecGpsp.getName().toLowerCase().equals("p-521")){
                curveSpec = new ECGenParameterSpec("secp521r1");
                keySize = 521;
                curveId = 8;
            }
            else{
                throw new InvalidAlgorithmParameterException("Bad algorithm parameter: only NIST curves are supported (secp256r1, secp384r1, secp521r1, P-256, P-384, P-521)!");
            }
            // Keeps the platform generator on the same curve, so the parameters borrowed in
            // generateKeyPair match the engine key.
            keyPairGenerator.initialize(curveSpec);
        }
        catch (InvalidAlgorithmParameterException e){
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
     * Maps a bit length to a curve: 256 and 384 exactly, and anything from 521 up to secp521r1, so
     * 1024 gives keySize 521; other values such as 224 raise InvalidParameterException.
     */
    @Override
    public void initialize(int keySize, SecureRandom random)  throws InvalidParameterException
    {
        try{
            if(keySize == 256){
                curveSpec = new ECGenParameterSpec("secp256r1");
                this.keySize = 256;
                curveId = 6;
            }
            else if(keySize == 384){
                curveSpec = new ECGenParameterSpec("secp384r1");
                this.keySize = 384;
                curveId = 7;
            }
            else if(keySize >= 521){
                curveSpec = new ECGenParameterSpec("secp521r1");
                this.keySize = 521;
                curveId = 8;
            }
            else{
                throw new InvalidParameterException("Bad parameter : invalid key size!");
            }
            keyPairGenerator.initialize(curveSpec);
        }
        catch (InvalidParameterException e){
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
}
