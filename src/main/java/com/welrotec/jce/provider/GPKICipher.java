/*
 * Implements a JCE cipher that hands symmetric ciphers and RSA encryption to a software Cipher
 * from the provider named by ProviderRegistry, while RSA decryption runs on a card through
 * GPKICryptoSession's PKI service. The nested subclasses only choose the transformation string,
 * and the constructor derives isRSA and the card padding type from it. Each init call records
 * isDecrypt, and the pair isDecrypt and isRSA picks the path in every update, doFinal and size
 * method. On the card path, update calls only collect input in data, and doFinal sends the whole
 * buffer in one decrypt call and then empties it. Almost every method catches failures, calls
 * GPKICryptoSession.recover and rethrows, wrapping checked exceptions it cannot declare in a
 * RuntimeException.
 */
package com.welrotec.jce.provider;

import com.welrotec.card.core.ProviderRegistry;
import com.welrotec.idgo800.internal.util.ByteUtils;

import java.nio.ByteBuffer;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;

public abstract class GPKICipher extends CipherSpi
{

    /**
     * Set only by engineCipherInit on the card path; doFinal and engineGetBlockSize read it there,
     * so they need an earlier decrypt init.
     */
    protected GPKIGenericKey key = null;

    /**
     * Software delegate for every path except RSA decryption; on that path it is never
     * initialised.
     */
    protected Cipher cipher = null;

    /**
     * Input collected for card decryption by update and doFinal; starts empty and is replaced
     * rather than grown in place.
     */
    protected byte[] data = null;

    /**
     * Passed to the card as the padding argument; it changes only for RSA transformations and is
     * read only on the card path.
     */
    protected byte paddingType = 2; // 2: PKCS#1 padding, 1: no padding

    /**
     * Rewritten by every init overload before it validates anything, so even a rejected init
     * changes which path later calls take.
     */
    protected boolean isDecrypt = false;

    /**
     * Fixed once by the constructor; RSA in encrypt mode still goes through the software cipher.
     */
    protected boolean isRSA = false;

    /**
     * Called only by the nested subclasses, each passing one fixed transformation.
     */
    protected GPKICipher(String transformation) throws NoSuchAlgorithmException, NoSuchPaddingException, NoSuchProviderException
    {
        
        GPKICryptoSession.mLog.i("IDGo800_JCE_CIPHER", "Constructor: " + transformation);
        
        try
        {
        
            // A missing provider raises NoSuchProviderException, which reaches the generic catch
            // below and leaves as a RuntimeException rather than as the declared checked type.
            this.cipher = Cipher.getInstance(transformation, ProviderRegistry.getProviderName());
            
            // Starts empty so append and engineGetOutputSize can read data.length before any input
            // arrives.
            this.data = new byte[0];
            
            // A plain substring test: any transformation containing "RSA" selects the card path
            // for decryption.
            if (transformation.contains("RSA"))
            {
                
                this.isRSA = true;
                
                // For example "RSA/NONE/PKCS1Padding" gives 2, while the bare "RSA" gives 1.
                if (transformation.contains("PKCS1Padding"))
                {
                        
                    this.paddingType = 2;
                }
                else
                {
                
                    this.paddingType = 1;
                }
            }
        }
        catch (NoSuchAlgorithmException e)
        {
            // Each handler calls recover before leaving, so a failed construction still runs it;
            // declared checked types are rethrown unchanged.
            GPKICryptoSession.recover();
            
            throw e;
        }
        catch (NoSuchPaddingException e)
        {
            GPKICryptoSession.recover();
            
            throw e;
        }
        catch (RuntimeException e)
        {
            GPKICryptoSession.recover();
            
            throw e;
        }
        catch (Exception e)
        {
            GPKICryptoSession.recover();
            
            throw new RuntimeException(e);
        }
    }

    /**
     * Only forwards to Object.finalize and swallows whatever it throws; no card or cipher state is
     * released here.
     */
    @Override
    protected void finalize()
    {

        try
        {
            super.finalize();
        }
        catch (Throwable t)
        {
            // ignored
        }
    }

    /**
     * Returns a new array holding the whole result; on the card path it reuses the five-argument
     * doFinal and trims the result to size.
     */
    @Override
    protected byte[] engineDoFinal(byte[] message, int off, int len) throws IllegalBlockSizeException, BadPaddingException
    {

        try
        {   
            if (this.isDecrypt == true && this.isRSA == true)
            {
                
                // engineGetOutputSize returns buffered plus new length, for example 0 + 256 = 256,
                // which bounds the card's output.
                int outputSize = engineGetOutputSize(len);
                
                byte[] tmp = new byte[outputSize];
                
                try
                {
                
                    // The five-argument overload appends the input, runs the card decryption and
                    // empties the buffer, so this method does not touch data itself.
                    outputSize = engineDoFinal(message, off, len, tmp, 0);
                    
                    // A padded decryption returns fewer bytes than the bound; for example 245 of
                    // 256 are copied into an exact-size array.
                    if(outputSize < tmp.length)
                    {
                        
                        byte[] tmp2 = new byte[outputSize];
                        
                        ByteUtils.copy(tmp, 0, tmp2, 0, outputSize);
                        
                        return tmp2;
                    }
                    
                    return tmp;
                }
                catch (Exception e)
                {
                    
                    // Every failure of the inner call, including IllegalBlockSizeException,
                    // BadPaddingException and card errors, leaves as a RuntimeException carrying
                    // only the message text.
                    throw new RuntimeException("Unexpected error : " + e.getMessage());
                }
            }
            
            // A null message means no new input, so the software cipher finishes with only what
            // earlier updates gave it.
            if (message != null)
            {
                
                return this.cipher.doFinal(message, off, len);
            }
            
            return this.cipher.doFinal();
            
        }
        catch (IllegalBlockSizeException e) 
        {
            GPKICryptoSession.recover();
                
            throw e;
        }
        catch (BadPaddingException e) 
        {
            GPKICryptoSession.recover();
            
            throw e;
        }
        catch (RuntimeException e) 
        {
            GPKICryptoSession.recover();
            
            throw e;
        }
        catch (Exception e)
        {
            GPKICryptoSession.recover();

            throw new RuntimeException(e);
        }
    }

    /**
     * Writes the result into output from off2 and returns the number of bytes written.
     */
    @Override
    protected int engineDoFinal(byte[] message, int off, int len, byte[] output, int off2) throws ShortBufferException,
            IllegalBlockSizeException, BadPaddingException
    {

        try
        {
            if (this.isDecrypt == true && this.isRSA == true)
            {
                
                if (message != null)
                {
                    // For RSA decryption, the input is appended to this.data as update does, and
                    // the whole buffer is sent to the card in one call.
                    append(message, off, len);
                }
                
                byte[] tmp = null;
                
                int errorCode;
                
                try
                {
                
                    // The card is given the key handle minus a base, with a key type chosen by the
                    // base.
                    int keyHandle = 150;
                    
                    byte keyType = 1;
                    
                    // For example handle 152 gives index 2 with type 1, and handle 253 gives index
                    // 3 with type 2; the difference is cast to a byte.
                    if (this.key.getKeyHandle() >= 250)
                    {
                        
                        keyHandle = 250;
                        
                        keyType = 2;
                    }
            
                    // One call decrypts all buffered bytes; the trailing zero byte is passed as
                    // given.
                    tmp = GPKICryptoSession.getPkiService().PKI_PrivateKeyDecrypt(GPKICryptoSession.getHandle(), (byte) (this.key.getKeyHandle() - keyHandle), keyType, this.paddingType, (byte) 0, this.data);

                    // The returned array is not checked here; success is judged only by the PKI
                    // service's last error code.
                    errorCode = GPKICryptoSession.getPkiService().PKI_GetLastError();
                }
                catch (Exception e)
                {
                    
                    throw new RuntimeException(e.toString());
                    
                }
                finally
                {
                    // doFinal ends the operation: the next one starts with an empty buffer.
                    this.data = new byte[0];
                }


                // A nonzero code becomes a RuntimeException with the code in hex; the buffer was
                // already emptied by the finally block.
                if (errorCode != 0)
                {

                    throw new RuntimeException("Engine error " + Integer.toHexString(errorCode));

                }
                
                // The caller must size output from off2 to hold tmp.length bytes;
                // engineGetOutputSize gives a bound that is large enough.
                ByteUtils.copy(tmp, 0, output, off2, tmp.length);

                return tmp.length;
            }
            else if (message != null)
            {
                
                // Any input is passed straight through; the software cipher keeps its own
                // buffering across update calls.
                return this.cipher.doFinal(message, off, len, output, off2);
            }
                // With no new input, the software cipher finishes with only what earlier updates
                // buffered.
                return this.cipher.doFinal(output, off2);
            
        }
        catch (ShortBufferException e) 
        {
            GPKICryptoSession.recover();

            throw e;
        }
        catch (IllegalBlockSizeException e) 
        {
            GPKICryptoSession.recover();
            
            throw e;
        }
        catch (BadPaddingException e) 
        {
            GPKICryptoSession.recover();
                
            throw e;
        }
        catch (RuntimeException e) 
        {
            GPKICryptoSession.recover();
            
            throw e;
        }
        catch (Exception e)
        {
            GPKICryptoSession.recover();
            
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns the number of bytes written to output.
     */
    @Override
    protected int engineDoFinal(ByteBuffer input, ByteBuffer output) throws ShortBufferException, IllegalBlockSizeException,
            BadPaddingException
    {

        try
        {
        
            if (this.isDecrypt == true && this.isRSA == true)
            {
                
                // Unlike engineUpdate(ByteBuffer, ByteBuffer), this path needs heap buffers,
                // because it works on the backing arrays directly.
                byte[] inputArray = input.array();
                
                byte[] outputArray = output.array();
                
                // The remaining bytes of input go to the card and the result is written at the
                // output's position; both positions move past what was used. Both buffers must be
                // array-backed, or array() throws.
                int inputOffset = input.arrayOffset() + input.position();
                
                int outputOffset = output.arrayOffset() + output.position();
                
                try
                {
                
                    // The remaining input is appended to any earlier buffered bytes before the
                    // card call.
                    int written = engineDoFinal(inputArray, inputOffset, input.remaining(), outputArray, outputOffset);
                    // Moved only after a successful call, so a failure leaves both buffer
                    // positions where they were.
                    input.position(input.limit());
                    // For example position 10 and 245 written moves output to 255.
                    output.position(output.position() + written);
                    return written;
                }
                catch (Exception e)
                {
                    
                    throw new RuntimeException("Unexpected error : " + e.getMessage());
                }
                
            }
            // Otherwise the software cipher's ByteBuffer doFinal moves both positions itself.
            if (input != null)
            {
                
                return this.cipher.doFinal(input, output);
            }
            
            return this.cipher.doFinal(output.array(), 0);
            
        }
        catch (ShortBufferException e) 
        {
            GPKICryptoSession.recover();
            
            throw e;
        }
        catch (IllegalBlockSizeException e) 
        {
            GPKICryptoSession.recover();
            
            throw e;
        }
        catch (BadPaddingException e) 
        {
            GPKICryptoSession.recover();
            
            throw e;
        }
        catch (RuntimeException e) 
        {
            GPKICryptoSession.recover();
            
            throw e;
        }
        catch (Exception e)
        {
            GPKICryptoSession.recover();
            
            throw new RuntimeException(e);
        }
    }

    /**
     * Gives the RSA modulus size in bytes on the card path and the software cipher's block size
     * otherwise.
     */
    @Override
    protected int engineGetBlockSize()
    {

        try
        {
            
            if (this.isDecrypt == true && this.isRSA == true)
            {
                
                // For example a keySize of 2048 bits gives 256; integer division drops any bits
                // beyond a whole byte.
                return this.key.keySize / 8;
            }
            
            return this.cipher.getBlockSize();
            
        }
        catch (RuntimeException e) 
        {
            GPKICryptoSession.recover();
            
            throw e;
        }
        catch (Exception e)
        {
            GPKICryptoSession.recover();
            
            throw new RuntimeException(e);
        }
    }

    /**
     * Always read from the software cipher, including on the card path.
     */
    @Override
    protected byte[] engineGetIV()
    {

        try
        {
            return this.cipher.getIV();
            
        }
        catch (RuntimeException e) 
        {
            GPKICryptoSession.recover();
            
            throw e;
        }
        catch (Exception e)
        {
            GPKICryptoSession.recover();
            
            throw new RuntimeException(e);
        }
    }

    /**
     * Works only for GPKIGenericKey; any other key fails the cast and leaves as a
     * RuntimeException, not as InvalidKeyException.
     */
    @Override
    protected int engineGetKeySize(Key key) throws InvalidKeyException
    {

        try
        {
            return ((GPKIGenericKey) key).getKeySize();
            
        }
        catch (RuntimeException e) 
        {
            GPKICryptoSession.recover();
            
            throw e;
        }
        catch (Exception e)
        {
            GPKICryptoSession.recover();
            
            throw new RuntimeException(e);
        }
    }

    @Override
    protected int engineGetOutputSize(int inputLen)
    {

        try
        {
            // For RSA decryption, the output never exceeds the buffered plus new input length, so
            // that length is returned as the bound.
            if (this.isDecrypt == true && this.isRSA == true)
                return this.data.length + inputLen;
            // The software cipher answers from its own state, which includes input buffered by
            // earlier updates.
            return this.cipher.getOutputSize(inputLen);
            
        }
        catch (RuntimeException e) 
        {
            GPKICryptoSession.recover();
            
            throw e;
        }
        catch (Exception e)
        {
            GPKICryptoSession.recover();
            
            throw new RuntimeException(e);
        }
    }

    /**
     * Accepts only an IvParameterSpec, even for ECB and RSA transformations that use no IV.
     */
    @Override
    protected void engineInit(int mode, Key key, AlgorithmParameterSpec params, SecureRandom random)
            throws InvalidKeyException, InvalidAlgorithmParameterException
    {

        // Computed before the try so the mode is known even if a later step fails.
        boolean isDecrypt = (mode == Cipher.DECRYPT_MODE);
        
        try
        {

            this.isDecrypt = isDecrypt;
            
            // A null params also fails this test and is rejected.
            if (!(params instanceof IvParameterSpec))
            {
                
                throw new InvalidAlgorithmParameterException("Algorithm parameters must be IvParameterSpec");
            }
            
            // The card path ignores params and random; only the mode and key matter there.
            if (this.isDecrypt == true && this.isRSA == true)
            {
                engineCipherInit(mode, key);
            }
            else
            {
                // The software cipher checks that key, IV and mode suit the transformation.
                this.cipher.init(mode, key, params, random);
            }
            
        }
        catch (InvalidKeyException e) 
        {
            GPKICryptoSession.recover();
            
            throw e;
        }
        catch (InvalidAlgorithmParameterException e) 
        {
            GPKICryptoSession.recover();
            
            throw e;
        }
        catch (RuntimeException e) 
        {
            GPKICryptoSession.recover();
            
            throw e;
        }
        catch (Exception e)
        {
            GPKICryptoSession.recover();
            
            throw new RuntimeException(e);
        }
    }

    /**
     * Rejects every call, since only IvParameterSpec is accepted.
     */
    @Override
    protected void engineInit(int mode, Key key, AlgorithmParameters params, SecureRandom random)
            throws InvalidKeyException, InvalidAlgorithmParameterException
    {

        boolean isDecrypt = (mode == Cipher.DECRYPT_MODE);
        
        try
        {
            
            // Stored before the throw, so a later update or doFinal follows the requested mode
            // even though init failed.
            this.isDecrypt = isDecrypt;
            
            // The throw is caught just below, so recover runs before the exception reaches the
            // caller.
            throw new InvalidAlgorithmParameterException("Algorithm parameters must be IvParameterSpec");
                
        }
        catch (InvalidAlgorithmParameterException e) 
        {
            GPKICryptoSession.recover();
            
            throw e;
        }
        catch (RuntimeException e) 
        {
            GPKICryptoSession.recover();
            
            throw e;
        }
        catch (Exception e)
        {
            GPKICryptoSession.recover();
            
            throw new RuntimeException(e);
        }
    }

    /**
     * The random source is ignored; both paths go through engineCipherInit.
     */
    @Override
    protected void engineInit(int mode, Key key, SecureRandom random) throws InvalidKeyException
    {

        boolean isDecrypt = (mode == Cipher.DECRYPT_MODE);
        
        try
        {
        
            this.isDecrypt = isDecrypt;
            // engineCipherInit declares InvalidAlgorithmParameterException, which this signature
            // cannot throw.
            try
            {
    
                engineCipherInit(mode, key);
                
            } 
            catch (InvalidAlgorithmParameterException e)
            {
                
                // It is turned into an unchecked exception, and the RuntimeException handler below
                // then calls recover.
                throw new RuntimeException("Unexpected error : " + e.getMessage());
            }
        }
        catch (InvalidKeyException e) 
        {
            GPKICryptoSession.recover();
                
            throw e;
        }
        catch (RuntimeException e) 
        {
            GPKICryptoSession.recover();
            
            throw e;
        }
        catch (Exception e)
        {
            GPKICryptoSession.recover();
            
            throw new RuntimeException(e);
        }
    }

    /**
     * Shared by the init overloads that take no parameter spec, and by the spec overload for RSA
     * decryption.
     */
    protected void engineCipherInit(int mode, Key key) throws InvalidKeyException, InvalidAlgorithmParameterException
    {
        
        boolean isDecrypt = (mode == Cipher.DECRYPT_MODE);
        
        try
        {

            this.isDecrypt = isDecrypt;
            
            // Checked before the mode split, so a null key is always rejected with
            // InvalidKeyException.
            if (key == null)
            {
                
                throw new InvalidKeyException("Invalid key");
            }
            
            this.isDecrypt = (mode == Cipher.DECRYPT_MODE);
            
            // For RSA decryption, the key is only stored, the buffered input is dropped and the
            // software cipher stays uninitialised. A key that is not a GPKIGenericKey fails the
            // cast with ClassCastException, which is handled as a RuntimeException.
            if (this.isDecrypt == true && this.isRSA == true)
            {
                
                // The card path reads only getKeyHandle and keySize from the stored key.
                this.key = (GPKIGenericKey) key;
                // Any input left over from an unfinished decryption is dropped on re-init.
                this.data = new byte[0];
            }
            else
            {                
                // Every mode other than DECRYPT_MODE lands here, including RSA encryption and wrap
                // or unwrap modes.
                this.cipher.init(mode, key);
            }
        }
        catch (InvalidKeyException e) 
        {
            GPKICryptoSession.recover();
            
            throw e;
        }
        catch (RuntimeException e) 
        {
            GPKICryptoSession.recover();
            
            throw e;
        }
        catch (Exception e)
        {
            GPKICryptoSession.recover();
            
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns the software cipher's output, or null on the card path.
     */
    @Override
    protected byte[] engineUpdate(byte[] message, int off, int len)
    {

        try
        {
            // During RSA decryption, update produces no output. Bytes passed here are appended to
            // this.data and reach the card together with any input given to engineDoFinal.
            if (this.isDecrypt == true && this.isRSA == true)
            {
                append(message, off, len);
                return null;
            }
            // May return null when the software cipher has buffered the input without producing
            // output.
            return this.cipher.update(message, off, len);
            
        }
        catch (RuntimeException e) 
        {
            GPKICryptoSession.recover();
            
            throw e;
        }
        catch (Exception e)
        {
            GPKICryptoSession.recover();
            
            throw new RuntimeException(e);
        }
    }

    // Appends len bytes of message from off to the input buffered for an RSA decryption.
    private void append(byte[] message, int off, int len)
    {
        // Each call copies the whole buffer; for example 3 buffered bytes plus 2 new ones give a
        // 5-byte array.
        byte[] tmp = new byte[this.data.length + len];
        ByteUtils.copy(this.data, 0, tmp, 0, this.data.length);
        ByteUtils.copy(message, off, tmp, this.data.length, len);
        this.data = tmp;
    }

    /**
     * Returns the number of bytes written to output from off2.
     */
    @Override
    protected int engineUpdate(byte[] message, int off, int len, byte[] output, int off2) throws ShortBufferException
    {

        try
        {
            // During RSA decryption, the input is buffered as above and 0 bytes are written to output.
            if (this.isDecrypt == true && this.isRSA == true)
            {
                engineUpdate(message, off, len);
                return 0;
            }
            // A null output returns only the count of bytes produced, and the bytes themselves are
            // discarded.
            if (output != null)
            {
                return this.cipher.update(message, off, len, output, off2);
            }
            return this.cipher.update(message, off, len).length;
                
        }
        catch (ShortBufferException e) 
        {
            GPKICryptoSession.recover();
            
            throw e;
        }
        catch (RuntimeException e) 
        {
            GPKICryptoSession.recover();
            
            throw e;
        }
        catch (Exception e)
        {
            GPKICryptoSession.recover();
            
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns the number of bytes written to output.
     */
    @Override
    protected int engineUpdate(ByteBuffer input, ByteBuffer output) throws ShortBufferException
    {

        try
        {
            if (this.isDecrypt == true && this.isRSA == true)
            {
                // Copying the remaining bytes works for direct buffers as well and moves input's
                // position to its limit.
                byte[] rest = new byte[input.remaining()];
                input.get(rest);
                engineUpdate(rest, 0, rest.length);
                // Output is left untouched, since the card produces nothing until doFinal.
                return 0;
            }
            // Otherwise the software cipher moves both buffer positions itself.
            if (output != null)
            {
                
                return this.cipher.update(input, output);
            }
            
            return this.cipher.update(input.array()).length;
            
        }
        catch (ShortBufferException e) 
        {
            GPKICryptoSession.recover();
            
            throw e;
        }
        catch (RuntimeException e) 
        {
            GPKICryptoSession.recover();
            
            throw e;
        }
        catch (Exception e)
        {
            GPKICryptoSession.recover();
            
            throw new RuntimeException(e);
        }
    }

    /**
     * Always fails; the mode comes only from the transformation passed to the constructor.
     */
    @Override
    protected void engineSetMode(String mode) throws NoSuchAlgorithmException
    {

        GPKICryptoSession.recover();

        throw new NoSuchAlgorithmException("engineSetMode should not be called");
    }

    /**
     * Always fails; the padding comes only from the transformation passed to the constructor.
     */
    @Override
    protected void engineSetPadding(String padding) throws NoSuchPaddingException
    {

        GPKICryptoSession.recover();
        
        throw new NoSuchPaddingException("engineSetPadding should not be called");
    }

    /**
     * Always returns null, for every transformation; nothing is read from the software cipher.
     */
    @Override
    protected AlgorithmParameters engineGetParameters()
    {
        
        return null;
    }

    /**
     * Unwrapping is not supported; recover runs before the exception is thrown.
     */
    @Override
    protected Key engineUnwrap(byte[] wrappedKey, String wrappedKeyAlgorithm, int wrappedKeyType) throws InvalidKeyException, NoSuchAlgorithmException
    {

        GPKICryptoSession.recover();
        
        throw new NoSuchAlgorithmException("engineUnwrap not supported");
    }

    /**
     * Wrapping is not supported; recover runs before InvalidKeyException is thrown.
     */
    @Override
    protected byte[] engineWrap(Key key) throws IllegalBlockSizeException, InvalidKeyException
    {
        
        GPKICryptoSession.recover();
        
        throw new InvalidKeyException("engineWrap not supported");
    }

    //
    // AES_CBC_PKCS5
    //
    public static class AES_CBC_P5 extends GPKICipher
    {

        public AES_CBC_P5() throws NoSuchAlgorithmException, NoSuchPaddingException, NoSuchProviderException
        {

            super("AES/CBC/PKCS5Padding");

        }

    }

    //
    // AES_ECB
    //
    public static class AES_ECB extends GPKICipher
    {

        public AES_ECB() throws NoSuchAlgorithmException, NoSuchPaddingException, NoSuchProviderException
        {

            super("AES/ECB/NoPadding");

        }

    }

    //
    // AES_CBC
    //
    public static class AES_CBC extends GPKICipher
    {

        public AES_CBC() throws NoSuchAlgorithmException, NoSuchPaddingException, NoSuchProviderException
        {

            super("AES/CBC/NoPadding");

        }

    }

    //
    // AES_ECB_PKCS5
    //
    public static class AES_ECB_P5 extends GPKICipher
    {

        public AES_ECB_P5() throws NoSuchAlgorithmException, NoSuchPaddingException, NoSuchProviderException
        {

            super("AES/ECB/PKCS5Padding");

        }

    }

    //
    // AES_CTR
    //
    public static class AES_CTR extends GPKICipher
    {

        public AES_CTR() throws NoSuchAlgorithmException, NoSuchPaddingException, NoSuchProviderException
        {

            super("AES/CTR/NoPadding");

        }

    }

    //
    // AES_CTR_PKCS5
    //
    public static class AES_CTR_P5 extends GPKICipher
    {

        public AES_CTR_P5() throws NoSuchAlgorithmException, NoSuchPaddingException, NoSuchProviderException
        {

            super("AES/CTR/PKCS5Padding");

        }

    }

    //
    // DES_ECB
    //
    public static class DES_ECB extends GPKICipher
    {

        public DES_ECB() throws NoSuchAlgorithmException, NoSuchPaddingException, NoSuchProviderException
        {

            super("DES/ECB/NoPadding");

        }

    }

    //
    // DES_CBC
    //
    public static class DES_CBC extends GPKICipher
    {

        public DES_CBC() throws NoSuchAlgorithmException, NoSuchPaddingException, NoSuchProviderException
        {

            super("DES/CBC/NoPadding");

        }

    }

    //
    // DES_ECB_PKCS5
    //
    public static class DES_ECB_P5 extends GPKICipher
    {

        public DES_ECB_P5() throws NoSuchAlgorithmException, NoSuchPaddingException, NoSuchProviderException
        {

            super("DES/ECB/PKCS5Padding");

        }

    }

    //
    // DES_CBC_PKCS5
    //
    public static class DES_CBC_P5 extends GPKICipher
    {

        public DES_CBC_P5() throws NoSuchAlgorithmException, NoSuchPaddingException, NoSuchProviderException
        {

            super("DES/CBC/PKCS5Padding");

        }

    }

    //
    // DESede_ECB
    //
    public static class DESede_ECB extends GPKICipher
    {

        public DESede_ECB() throws NoSuchAlgorithmException, NoSuchPaddingException, NoSuchProviderException
        {

            super("DESede/ECB/NoPadding");

        }

    }

    //
    // DESede_CBC
    //
    public static class DESede_CBC extends GPKICipher
    {

        public DESede_CBC() throws NoSuchAlgorithmException, NoSuchPaddingException, NoSuchProviderException
        {

            super("DESede/CBC/NoPadding");

        }

    }

    //
    // DESede_ECB_PKCS5
    //
    public static class DESede_ECB_P5 extends GPKICipher
    {

        public DESede_ECB_P5() throws NoSuchAlgorithmException, NoSuchPaddingException, NoSuchProviderException
        {

            super("DESede/ECB/PKCS5Padding");

        }

    }

    //
    // DESede_CBC_PKCS5
    //
    public static class DESede_CBC_P5 extends GPKICipher
    {

        public DESede_CBC_P5() throws NoSuchAlgorithmException, NoSuchPaddingException, NoSuchProviderException
        {

            super("DESede/CBC/PKCS5Padding");

        }

    }

    //
    // RSA without padding
    //
    public static class RSA_NoPadding extends GPKICipher
    {

        public RSA_NoPadding() throws NoSuchAlgorithmException, NoSuchPaddingException, NoSuchProviderException
        {

            // The bare name contains "RSA" but not "PKCS1Padding", so card decryption uses padding
            // type 1, while encryption uses the provider's "RSA" transformation.
            super("RSA");

        }

    }

    //
    // RSA with pkcs1 padding
    //
    public static class RSA_PKCS1Padding extends GPKICipher
    {

        public RSA_PKCS1Padding() throws NoSuchAlgorithmException, NoSuchPaddingException, NoSuchProviderException
        {

            // Contains both "RSA" and "PKCS1Padding", so decryption goes to the card with padding
            // type 2.
            super("RSA/NONE/PKCS1Padding");

        }
    }
}
