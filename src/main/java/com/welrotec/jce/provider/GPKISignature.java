/*
 * Implements JCA signature engines whose RSA and ECDSA signing goes to an on-card private key
 * through GPKICryptoSession's PKI service, while verification runs in software. Update calls
 * append input to the _data buffer; engineSign hashes or unwraps that buffer, maps the key handle
 * to a key type and index, and DER-encodes EC results. When a raw no-padding Cipher was obtained
 * in the constructor, engineInitVerify sets it up with the public key, and engineVerify checks the
 * recovered PKCS#1 or PSS block by hand. Otherwise verification goes through the wrapped Signature
 * _sign. Every engine method calls GPKICryptoSession.recover() before it rethrows a failure.
 */
package com.welrotec.jce.provider;

import android.annotation.SuppressLint;

import com.welrotec.card.core.ProviderRegistry;
import com.welrotec.idgo800.internal.util.ByteUtils;
import com.welrotec.idgo800.internal.util.Digest;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.PSSParameterSpec;

import javax.crypto.Cipher;

public class GPKISignature extends SignatureSpi {
    /**
     * DigestInfo headers that digestInfoPrefix selects by hash length. engineSign strips one from
     * the front of unhashed input, and isPkcs1SignatureBlock allows one just before the data in a
     * recovered block.
     */
    private static final byte[] md5DigestInfoPrefix = {0x30,0x20,0x30,0x0C,0x06,0x08,0x2A,(byte)0x86,0x48,(byte)0x86,(byte)0xF7,0x0D,0x02,0x05,0x05,0x00,0x04,0x10};
    private static final byte[] sha1DigestInfoPrefix = {0x30,0x21,0x30,0x09,0x06,0x05,0x2B,0x0e,0x03,0x02,0x1A,0x05,0x00,0x04,0x14};
    private static final byte[] sha256DigestInfoPrefix = {0x30,0x31,0x30,0x0d,0x06,0x09,0x60,(byte)0x86,0x48,0x01,0x65,0x03,0x04,0x02,0x01,0x05,0x00,0x04,0x20};
    private static final byte[] sha384DigestInfoPrefix = {0x30,0x41,0x30,0x0d,0x06,0x09,0x60,(byte)0x86,0x48,0x01,0x65,0x03,0x04,0x02,0x02,0x05,0x00,0x04,0x30};
    private static final byte[] sha512DigestInfoPrefix = {0x30,0x51,0x30,0x0d,0x06,0x09,0x60,(byte)0x86,0x48,0x01,0x65,0x03,0x04,0x02,0x03,0x05,0x00,0x04,0x40};
    
    /**
     * Only one of _rsaKey and _ecKey is set by engineInitSign, chosen by _isEcc, and engineSign
     * reads its key handle.
     */
    protected GPKIRSAKey _rsaKey = null;
    protected GPKIECKey _ecKey = null;
    /**
     * Kept so that engineVerify can read the modulus size for the PSS check.
     */
    protected PublicKey _pubKey = null;
    protected Signature _sign = null;
    /**
     * Stays null unless the constructor obtained a raw RSA cipher. A non-null value moves
     * verification from _sign to the hand-written block checks.
     */
    protected Cipher _cipher = null;
    /**
     * Holds all input since the last init, sign or verify, and each of these resets it to empty.
     */
    protected byte[] _data = null;
    /**
     * Hash code sent to the card: 3 MD5, 4 SHA-1, 5 SHA-256, 6 SHA-384, 7 SHA-512, and 0 when the
     * input is used as given.
     */
    protected byte _hashAlgo = 0x00;
    /**
     * Padding code sent to the card: 2 for the PKCS#1 mechanisms and 4 for the PSS and MGF1 ones.
     */
    protected byte _paddingType = 0x02;
    protected boolean _isEcc = false;
    protected boolean _isVerify = false;

   private GPKISignature() {
      GPKICryptoSession.mLog.i("IDGo800_JCE_SIGNATURE", "Constructor");
   }

   /**
    * Builds _sign from a stripped name, but the hash, padding and EC flags come from the full
    * algorithm string. For example, "RSA" becomes a SHA1withRSA _sign with a raw cipher, yet
    * _hashAlgo stays 0 because "RSA" contains none of the hash names. A NoSuchProviderException
    * reaches the final catch and leaves as a RuntimeException.
    */
   protected GPKISignature(String algorithm) throws NoSuchAlgorithmException, NoSuchProviderException {
      this();

      try {
    	  _isEcc = false;
          _isVerify = false;

    	  String algo = algorithm;

    	  // In "SC" mode "/PSS" is removed, so "SHA256withRSA/PSS" asks the provider for
    	  // "SHA256withRSA". The PSS checking is then done by isPssSignatureBlock through the raw
    	  // cipher.
    	  if (algorithm.endsWith("/PSS") && isSmartCardMode()) {
    		  algo = algo.replace("/PSS", "");

    		  try {
    			  _cipher = Cipher.getInstance("RSA/NONE/NoPadding", ProviderRegistry.getProviderName());
    		  }
    		  catch (Exception ex) {
    			  // A failed lookup is only logged. _cipher then stays null and verification falls
    			  // back to _sign.
    			  GPKICryptoSession.mLog.d("IDGo800_JCE_SIGNATURE", "unhandled exception: "+ex.getMessage());
    		  }
    	  }

    	  if (algo.endsWith("andMGF1") && isSmartCardMode()) {
    		  algo = algo.replace("andMGF1", "");

    		  try {
    			  _cipher = Cipher.getInstance("RSA/NONE/NoPadding", ProviderRegistry.getProviderName());
    		  }
    		  catch (Exception ex) {
    			  GPKICryptoSession.mLog.d("IDGo800_JCE_SIGNATURE", "unhandled exception: "+ex.getMessage());
    		  }
    	  }

    	  // Raw RSA names get a SHA1withRSA _sign here, so getInstance below has a name the
    	  // provider knows. In any mode, verification uses the raw cipher when one is obtained.
    	  if (algo.equals("RSA") || algo.equals("NONEwithRSA")) {
    		  algo = "SHA1withRSA";

    		  try {
    			  _cipher = Cipher.getInstance("RSA/NONE/NoPadding", ProviderRegistry.getProviderName());
    		  }
    		  catch (Exception ex) {
    		  }
    	  }

    	  _sign = Signature.getInstance(algo, ProviderRegistry.getProviderName());
         _data = new byte[0];

         // The tests run in this order on the full string, so "NONEwithRSA/PSS" gets 0 and a plain
         // "RSA" or "RSA/PSS" keeps the default 0.
         if (algorithm.contains("MD5"))
             _hashAlgo = 3;
         else if (algorithm.contains("SHA1"))
             _hashAlgo = 4;
         else if (algorithm.contains("SHA256"))
             _hashAlgo = 5;
         else if (algorithm.contains("SHA384"))
             _hashAlgo = 6;
         else if (algorithm.contains("SHA512"))
             _hashAlgo = 7;
         else if (algorithm.contains("NONE"))
             _hashAlgo = 0;

         if (algorithm.contains("PSS"))
        	 _paddingType = (byte)0x04;
         else if (algorithm.contains("MGF1"))
        	 _paddingType = (byte)0x04;
         else
        	 _paddingType = (byte)0x02;

         if (algorithm.contains("ECDSA"))
             _isEcc = true;
      }
      catch (NoSuchAlgorithmException ex) {
          GPKICryptoSession.recover();
          throw ex;
      }
      catch (RuntimeException ex) {
          GPKICryptoSession.recover();
          throw ex;
      }
      catch (Exception ex) {
          GPKICryptoSession.recover();
          throw new RuntimeException(ex);
      }
   }

   /**
    * True when the registry's provider name is exactly "SC". Only then are the "/PSS" and
    * "andMGF1" suffixes stripped and a raw cipher set up for them.
    */
   private static boolean isSmartCardMode() {
	   return ProviderRegistry.getProviderName().equals("SC");
   }

   /**
    * Picks the header by hash byte length: 16, 20, 32, 48 or 64. Any other length gives null.
    */
   private static byte[] digestInfoPrefix(int hashLength) {
	   switch (hashLength) {
		   case 0x10: return md5DigestInfoPrefix;
		   case 0x14: return sha1DigestInfoPrefix;
		   case 0x20: return sha256DigestInfoPrefix;
		   case 0x30: return sha384DigestInfoPrefix;
		   case 0x40: return sha512DigestInfoPrefix;
		   default: return null;
	   }
   }

   // Checks the block is 00 01 FF..FF 00 [DigestInfo prefix] data, with at least 8 padding bytes
   private static boolean isPkcs1SignatureBlock(byte[] block, byte[] data) {
	   // For 32-byte data in a 256-byte block, end is 224. If the 19-byte SHA-256 header matches,
	   // end drops to 205. block[204] must then be 00, FF bytes run down from 203, and a 01 must
	   // come next.
	   int end = block.length - data.length;
	   if (end < 0 || !ByteUtils.equalRange(data, 0, block, end, data.length))
		   return false;

	   // For data that already carries a DigestInfo, such as 51 bytes under NONEwithRSA, there is
	   // no header for that length. The whole data is then matched at the end of the block.
	   byte[] prefix = digestInfoPrefix(data.length);
	   if (prefix != null && end >= prefix.length && ByteUtils.equalRange(block, end - prefix.length, prefix, 0, prefix.length))
		   end -= prefix.length;

	   int i = end - 1;
	   if (i < 0 || block[i] != 0x00)
		   return false;

	   int pad = 0;
	   while (--i >= 0 && block[i] == (byte)0xFF)
		   pad++;

	   if (i < 0 || block[i] != 0x01 || pad < 8)
		   return false;

	   // The 01 must be the first byte, or the second byte after a leading 00. A leading 00 may
	   // have been dropped by the raw cipher output.
	   return i == 0 || (i == 1 && block[0] == 0x00);
   }

   // EMSA-PSS check of the block: the hash is that of the mechanism over data (or data itself
   // without one), and MGF1 uses the same hash; the salt length is read from the block
   private static boolean isPssSignatureBlock(byte[] block, byte[] data, byte hashAlgo, int modBits) {
	   String[] names = {"MD5", "SHA-1", "SHA-256", "SHA-384", "SHA-512"};
	   // Codes 3 to 7 index the names array. With code 0 the data is taken as the hash, and its
	   // length picks the name; any unmatched length falls to SHA-512.
	   String name = hashAlgo >= 3 ? names[hashAlgo - 3] : data.length == 0x10 ? "MD5" : data.length == 0x14 ? "SHA-1"
			   : data.length == 0x20 ? "SHA-256" : data.length == 0x30 ? "SHA-384" : "SHA-512";
	   byte[] mHash = hashAlgo >= 3 ? Digest.digest(name, data) : data;
	   // For a 2048-bit modulus and SHA-256, emLen = (2047+7)/8 = 256, hLen = 32 and dbLen = 223.
	   // The last byte must be 0xBC.
	   int emLen = (modBits - 1 + 7) / 8, hLen = mHash.length, dbLen = emLen - hLen - 1;
	   if (block.length < emLen || dbLen < 1 || block[block.length - 1] != (byte)0xBC)
		   return false;

	   byte[] em = new byte[emLen];
	   // The encoded message is taken from the right end of the block, so extra leading bytes from
	   // the cipher are ignored.
	   ByteUtils.copy(block, block.length - emLen, em, 0, emLen);
	   byte[] h = new byte[hLen];
	   ByteUtils.copy(em, dbLen, h, 0, hLen);
	   byte[] db = new byte[dbLen];
	   byte[] counter = new byte[4];
	   // MGF1: each round hashes h with a 4-byte counter and XORs the result into db. Only the low
	   // counter byte is stepped, and 223 bytes with a 32-byte hash need 7 rounds.
	   for (int pos = 0; pos < dbLen; counter[3]++) {
		   byte[] mask = Digest.digest(name, concat(h, counter));
		   for (int i = 0; i < mask.length && pos < dbLen; i++, pos++)
			   db[pos] = (byte)(em[pos] ^ mask[i]);
	   }
	   // Clears the top 8*emLen-(modBits-1) bits. For 2048 bits that is 1 bit, giving the mask
	   // 0x7F.
	   db[0] &= (byte)(0xFF >>> (8 * emLen - (modBits - 1)));

	   // The salt length is read from the block: zeros, then a 01, and everything after the 01 is
	   // salt.
	   int i = 0;
	   while (i < dbLen && db[i] == 0x00)
		   i++;
	   if (i == dbLen || db[i] != 0x01)
		   return false;

	   byte[] salt = new byte[dbLen - i - 1];
	   ByteUtils.copy(db, i + 1, salt, 0, salt.length);
	   // Accepts when h equals the hash of eight zero bytes, mHash and the salt.
	   return ByteUtils.equalRange(h, 0, Digest.digest(name, concat(concat(new byte[8], mHash), salt)), 0, hLen);
   }

   private static byte[] concat(byte[] a, byte[] b) {
	   byte[] c = new byte[a.length + b.length];
	   ByteUtils.copy(a, 0, c, 0, a.length);
	   ByteUtils.copy(b, 0, c, a.length, b.length);
	   return c;
   }

   protected void finalize() {
      try {
         super.finalize();
      } catch (Throwable e) {
      }
   }
   
   @Override
   protected void engineSetParameter(AlgorithmParameterSpec params) throws InvalidAlgorithmParameterException {
       try {
    	   // _sign runs without "/PSS" or "andMGF1"; the PSS mechanisms are the ones with padding 4
    	   if (_paddingType != (byte)0x04)
    		   throw new InvalidAlgorithmParameterException("Current mechanism has no algorithm parameters.");

           if (!(params instanceof PSSParameterSpec))
               throw new InvalidAlgorithmParameterException("Parameters must be a PSSParameterSpec.");

           PSSParameterSpec pssSpec = (PSSParameterSpec) params;

           // Any nonzero salt length passes, and the trailer may be 1 or 0xBC.
           if (pssSpec.getSaltLength() == 0)
               throw new InvalidAlgorithmParameterException("Unsupported salt lentgh (Value must be different than 0).");

           if (pssSpec.getTrailerField() != 1 && pssSpec.getTrailerField() != 0xbc)
               throw new InvalidAlgorithmParameterException("Unsupported trailer value.");
       }
       catch (InvalidAlgorithmParameterException ex) {
           GPKICryptoSession.recover();
           throw ex;
       }
       catch (RuntimeException ex) {
           GPKICryptoSession.recover();
           throw ex;
       }
       catch (Exception ex) {
           GPKICryptoSession.recover();
           throw new RuntimeException(ex);
       }
   }

   @Override
   protected void engineSetParameter(String param, Object value) throws InvalidParameterException {
       GPKICryptoSession.recover();
       throw new InvalidParameterException("Not implemented. Replaced by engineSetParameter(AlgorithmParameterSpec)");
   }
   
   protected AlgorithmParameters engineGetParameter() {
	   try {
	       // Compares the name that _sign was built with, which in "SC" mode already lacks
	       // "andMGF1". Every other mechanism returns null.
	       if (_sign.getAlgorithm().equals("SHA1withRSAandMGF1") ||
	    	   _sign.getAlgorithm().equals("SHA256withRSAandMGF1"))
	           throw new UnsupportedOperationException("Operation not supported with the current mechanism.");

	       return null;
	   }
       catch (UnsupportedOperationException ex) {
           GPKICryptoSession.recover();
           throw ex;
       }
       catch (RuntimeException ex) {
           GPKICryptoSession.recover();
           throw ex;
       }
       catch (Exception ex) {
           GPKICryptoSession.recover();
           throw new RuntimeException(ex);
       }
   }

   @Override
   protected Object engineGetParameter(String param) throws InvalidParameterException {
       GPKICryptoSession.recover();
       throw new InvalidParameterException("Not implemented. Replaced by AlgorithmParameters engineGetParameter()");
   }

   @Override
   protected void engineInitSign(PrivateKey key) throws InvalidKeyException {
      try {
    	 _data = new byte[0];
         _isVerify = false;

    	 if (_isEcc)
             _ecKey = (GPKIECKey)key;
         else {
             _rsaKey = (GPKIRSAKey)key;
             _sign.initSign(key);
         }
      } catch (InvalidKeyException ex) {
          GPKICryptoSession.recover();
          throw ex;
      }
      catch (RuntimeException ex) {
          GPKICryptoSession.recover();
          throw ex;
      }
      catch (Exception ex) {
          GPKICryptoSession.recover();
          throw new RuntimeException(ex);
      }
   }

   @Override
   @SuppressLint("TrulyRandom")
   protected void engineInitVerify(PublicKey key) throws InvalidKeyException {
       try {
    	   _data = new byte[0];
           _isVerify = true;
           _pubKey = key;

           if (_cipher != null) 
        	   _cipher.init(Cipher.ENCRYPT_MODE, key);
           else
        	   _sign.initVerify(key);
       }
       catch (InvalidKeyException ex) {
           GPKICryptoSession.recover();
           throw ex;
       }
       catch (RuntimeException ex) {
           GPKICryptoSession.recover();
           throw ex;
       }
       catch (Exception ex) {
           GPKICryptoSession.recover();
           throw new RuntimeException(ex);
       }
   }

   @Override
   protected byte[] engineSign() throws SignatureException {
	   try {
           // The 1024-byte buffer bounds the card result. The copy trims it to the length that
           // engineSign reports.
           byte[] sign = new byte[1024];
           int length = engineSign(sign, 0, 1024);
           byte[] signature = new byte[length];

           ByteUtils.copy(sign, 0, signature, 0, length);

           return signature;
	   }
       catch (SignatureException ex) {
           GPKICryptoSession.recover();
           throw ex;
       }
       catch (RuntimeException ex) {
           GPKICryptoSession.recover();
           throw ex;
       }
       catch (Exception ex) {
           GPKICryptoSession.recover();
           throw new RuntimeException(ex);
       }
   }

   @Override
   protected int engineSign(byte[] sign, int offset, int length) throws SignatureException {
	   try {
		   // Without a hash code, 16 to 64 bytes of input are taken as a bare hash. Longer input
		   // that starts with a matching DigestInfo header has the header stripped: 35 bytes
		   // starting with the SHA-1 header give a 20-byte hash and code 4. Any other input is
		   // sent unchanged with code 0.
		   byte[] hash = _data;
		   byte hashAlgo = _hashAlgo;

		   // Without a hash algorithm, guess it from the raw hash length or a DigestInfo prefix
		   if (hashAlgo == 0x00) {
			   if (_data.length == 0x10)
				   hashAlgo = 0x03;
			   else if (_data.length == 0x14)
				   hashAlgo = 0x04;
			   else if (_data.length == 0x020)
				   hashAlgo = 0x05;
			   else if (_data.length == 0x30)
				   hashAlgo = 0x06;
			   else if (_data.length == 0x40)
				   hashAlgo = 0x07;
			   else if (_data.length == 0x10 + md5DigestInfoPrefix.length && ByteUtils.equalRange(_data, 0, md5DigestInfoPrefix, 0, md5DigestInfoPrefix.length)) {
				   hash = new byte[0x10];
				   hashAlgo = 0x03;
				   ByteUtils.copy(_data, md5DigestInfoPrefix.length, hash, 0, 0x10);
			   }
			   else if (_data.length == 0x14 + sha1DigestInfoPrefix.length && ByteUtils.equalRange(_data, 0, sha1DigestInfoPrefix, 0, sha1DigestInfoPrefix.length)) {
				   hash = new byte[0x14];
				   hashAlgo = 0x04;
				   ByteUtils.copy(_data, sha1DigestInfoPrefix.length, hash, 0, 0x14);
			   }
			   else if (_data.length == 0x20 + sha256DigestInfoPrefix.length && ByteUtils.equalRange(_data, 0, sha256DigestInfoPrefix, 0, sha256DigestInfoPrefix.length)) {
				   hash = new byte[0x20];
				   hashAlgo = 0x05;
				   ByteUtils.copy(_data, sha256DigestInfoPrefix.length, hash, 0, 0x20);
			   }
			   else if (_data.length == 0x30 + sha384DigestInfoPrefix.length && ByteUtils.equalRange(_data, 0, sha384DigestInfoPrefix, 0, sha384DigestInfoPrefix.length)) {
				   hash = new byte[0x30];
				   hashAlgo = 0x06;
				   ByteUtils.copy(_data, sha384DigestInfoPrefix.length, hash, 0, 0x30);
			   }
			   else if (_data.length == 0x40 + sha512DigestInfoPrefix.length && ByteUtils.equalRange(_data, 0, sha512DigestInfoPrefix, 0, sha512DigestInfoPrefix.length)) {
				   hash = new byte[0x40];
				   hashAlgo = 0x07;
				   ByteUtils.copy(_data, sha512DigestInfoPrefix.length, hash, 0, 0x40);
			   }
		   }
		   else if (hashAlgo == 0x03)
			   hash = Digest.digest("MD5", _data);
		   else if (hashAlgo == 0x04)
			   hash = Digest.digest("SHA-1", _data);
		   else if (hashAlgo == 0x05)
			   hash = Digest.digest("SHA-256", _data);
		   else if (hashAlgo == 0x06)
			   hash = Digest.digest("SHA-384", _data);
		   else if (hashAlgo == 0x07)
			   hash = Digest.digest("SHA-512", _data);
		   // The buffer is cleared before the card call, so the next signature starts empty even
		   // if this one fails.
		   _data = new byte[0];
		   
    	   int retvalue;
           int last_error;
           byte[] signature;
           
           try {
              byte keyIndex = 0;
              byte keyType = 0;
              
              // The key handle range selects the key type, the offset within it the key index
              if (!_isEcc) {
                  if (_rsaKey.getKeyHandle() >= 250) {
                      keyIndex = (byte)(_rsaKey.getKeyHandle() - 250);
                      keyType = 0x02;
                  }
                  else if (_rsaKey.getKeyHandle() >= 150) {
                      keyIndex = (byte)(_rsaKey.getKeyHandle() - 150);
                      keyType = 0x01;
                  }
                  else 
                      keyType = 0x01;
              }
              else if (_ecKey.getKeyHandle() >= 850) {
                  keyIndex = (byte)(_ecKey.getKeyHandle() - 850);
                  keyType = 0x08;
              }
              else if (_ecKey.getKeyHandle() >= 750) {
                  keyIndex = (byte)(_ecKey.getKeyHandle() - 750);
                  keyType = 0x07;
              }
              else if (_ecKey.getKeyHandle() >= 650) {
                  keyIndex = (byte)(_ecKey.getKeyHandle() - 650);
                  keyType = 0x06;
              }
              else if (_ecKey.getKeyHandle() >= 550) {
                  keyIndex = (byte)(_ecKey.getKeyHandle() - 550);
                  keyType = 0x05;
              }
              else if (_ecKey.getKeyHandle() >= 450) {
                  keyIndex = (byte)(_ecKey.getKeyHandle() - 450);
                  keyType = 0x04;
              }
              else if (_ecKey.getKeyHandle() >= 350) {
                  keyIndex = (byte)(_ecKey.getKeyHandle() - 350);
                  keyType = 0x03;
              }
              else 
                  keyType = 0x01;

	   		  signature = GPKICryptoSession.getPkiService().PKI_PrivateKeySign(GPKICryptoSession.getHandle(), keyIndex, keyType, _paddingType, hashAlgo, hash);

	   		  last_error = GPKICryptoSession.getPkiService().PKI_GetLastError();
           } catch (Exception ex) {
              // Any exception from the card service is rethrown as a RuntimeException that keeps
              // only its text.
              throw new RuntimeException(ex.toString());
           }

	   		  // Error 0x000A becomes a SignatureException. Any other nonzero code becomes a
	   		  // RuntimeException that carries the code in hex.
	   		  if (last_error == 0x000A)
	   			  throw new SignatureException("Algorithm is not supported.");

	   		  if (last_error != 0x0000)
	   			  throw new RuntimeException("Engine error "+Integer.toHexString(last_error));
	   		  
			  retvalue = signature.length;

	   		  if (!_isEcc)
	   			  ByteUtils.copy(signature, 0, sign, offset, retvalue);
	   		  else {
	   			  // Encode the raw r || s value as a DER SEQUENCE of two INTEGERs
	   			  int keySize = _ecKey.keySize;
	   			  // The card returns r followed by s, each halflen bytes: 32 by default, 48 for
	   			  // 384-bit keys and 66 from 521 bits up.
	   			  int halflen = 32;
	   			  if (keySize == 384)
	   				  halflen = 48;
	   			  else if (keySize >= 521)
	   				  halflen = 66;

	   			  int seqLenPos;
	   			  sign[offset] = 0x30;
	   			  // For P-521 the sequence length is at least (66+2)*2 = 136, which is over 127.
	   			  // It therefore needs the long form 0x81 before the length byte.
	   			  if (keySize >= 521) {
	   				  sign[offset+1] = (byte)0x81;
	   				  seqLenPos = 2;
	   			  }
	   			  else
	   				  seqLenPos = 1;

	   			  // For P-256 this starts at (32+2)*2 = 68 and holds 70 bytes in all. Each padded
	   			  // integer adds one byte here and in its own length.
	   			  sign[offset+seqLenPos] = (byte)(((halflen + 2) * 2));
	   			  retvalue = seqLenPos + 1;

	   			  sign[offset+retvalue] = (byte)0x02;
	   			  int rLenPos = offset+retvalue+1;
	   			  sign[rLenPos] = (byte)halflen;
	   			  retvalue += 2;

	   			  // A top byte of 0x80 or more would read as negative in DER, so a 00 byte is put
	   			  // in front of the integer.
	   			  if (ByteUtils.toUnsigned(signature[0]) >= 0x80) {
	   				  sign[offset+retvalue] = 0;
	   				  ++retvalue;
	   				  ++sign[rLenPos];
	   				  ++sign[offset+seqLenPos];
	   			  }

	   			  ByteUtils.copy(signature, 0, sign, offset+retvalue, halflen);
	   			  retvalue += halflen;

	   			  sign[offset+retvalue] = (byte)0x02;
	   			  int sLenPos = offset+retvalue+1;
	   			  sign[sLenPos] = (byte)halflen;
	   			  retvalue += 2;

	   			  if (ByteUtils.toUnsigned(signature[halflen]) >= 0x80) {
	   				  sign[offset+retvalue] = 0;
	   				  ++retvalue;
	   				  ++sign[sLenPos];
	   				  ++sign[offset+seqLenPos];
	   			  }

	   			  ByteUtils.copy(signature, halflen, sign, offset+retvalue, halflen);
	   			  retvalue += halflen;
	   		  }

           return retvalue;
	   }
       catch (SignatureException ex) {
           GPKICryptoSession.recover();
           throw ex;
       }
       catch (RuntimeException ex) {
           GPKICryptoSession.recover();
           throw ex;
       }
       catch (Exception ex) {
           GPKICryptoSession.recover();
           throw new RuntimeException(ex);
       }
   }

   @Override
   protected boolean engineVerify(byte[] sigBytes) throws SignatureException {
	   try {
	       return engineVerify(sigBytes, 0, sigBytes.length);
	   }
       catch (SignatureException ex) {
           GPKICryptoSession.recover();
           throw ex;
       }
       catch (RuntimeException ex) {
           GPKICryptoSession.recover();
           throw ex;
       }
       catch (Exception ex) {
           GPKICryptoSession.recover();
           throw new RuntimeException(ex);
       }
   }

   @Override
   protected boolean engineVerify(byte[] sigBytes, int offset, int length) throws SignatureException {
	   try {
		   // The buffer is read and then cleared first, so each verify consumes exactly the input
		   // given since the last call.
		   byte[] data = _data;
		   _data = new byte[0];
		   if (_cipher == null)
			   return _sign.verify(sigBytes, offset, length);

		   try {
			   byte[] decryptedSignature = _cipher.doFinal(sigBytes, offset, length);

			   // The RSAKey cast assumes a public RSA key whenever _cipher is set.
			   if (_paddingType == (byte)0x04)
				   return isPssSignatureBlock(decryptedSignature, data, _hashAlgo, ((java.security.interfaces.RSAKey)_pubKey).getModulus().bitLength());

			   return isPkcs1SignatureBlock(decryptedSignature, data);
		   }
		   catch (Exception ex) {}

		   return false;

	   }
       catch (SignatureException ex) {
           GPKICryptoSession.recover();
           throw ex;
       }
       catch (RuntimeException ex) {
           GPKICryptoSession.recover();
           throw ex;
       }
       catch (Exception ex) {
           GPKICryptoSession.recover();
           throw new RuntimeException(ex);
       }
   }

   @Override
   protected void engineUpdate(byte b) throws SignatureException {
		try {
			// Each call copies the whole buffer into a new array one byte longer.
			byte[] tmpdata = new byte[_data.length];
			ByteUtils.copy(_data, 0, tmpdata, 0, tmpdata.length);
			
			_data = new byte[tmpdata.length + 1];

			ByteUtils.copy(tmpdata, 0, _data, 0, tmpdata.length);
			_data[_data.length-1] = b;
			
	    	// Only verification through _sign needs the streamed input. Signing and cipher-based
	    	// verification use the buffered _data.
	    	if (_cipher == null && _isVerify)
	    		_sign.update(b);
	    }
	    catch (SignatureException ex) {
	        GPKICryptoSession.recover();
	        throw ex;
	    }
	    catch (RuntimeException ex) {
	        GPKICryptoSession.recover();
	        throw ex;
	    }
	    catch (Exception ex) {
	        GPKICryptoSession.recover();
	        throw new RuntimeException(ex);
	    }
   }

   @Override
   protected void engineUpdate(byte[] b, int offset, int length) throws SignatureException {
	   try {
	       byte[] tmpdata = new byte[_data.length];
	       ByteUtils.copy(_data, 0, tmpdata, 0, tmpdata.length);

	       _data = new byte[tmpdata.length + length];

	       ByteUtils.copy(tmpdata, 0, _data, 0, tmpdata.length);
	       ByteUtils.copy(b, offset, _data, tmpdata.length, length);
	   
	       if  (_cipher == null && _isVerify)
	    	   _sign.update(b, offset, length);
	   }
	   catch (SignatureException ex) {
		   GPKICryptoSession.recover();
		   throw ex;
	   }
	   catch (RuntimeException ex) {
		   GPKICryptoSession.recover();
		   throw ex;
	   }
	   catch (Exception ex) {
		   GPKICryptoSession.recover();
		   throw new RuntimeException(ex);
	   }
   }

   protected void engineUpdate(byte[] b) throws SignatureException {
	   try {
		   // This path appends nothing while a raw cipher is set.
		   if (_cipher == null)
			   engineUpdate(b, 0, b.length);
	   }
	   catch (SignatureException ex) {
           GPKICryptoSession.recover();
           throw ex;
       }
       catch (RuntimeException ex) {
           GPKICryptoSession.recover();
           throw ex;
       }
       catch (Exception ex) {
           GPKICryptoSession.recover();
           throw new RuntimeException(ex);
       }
   }

   // RSA algorithms

   public static class RSA extends GPKISignature {
	      public RSA() throws NoSuchAlgorithmException, NoSuchProviderException {
	         // Builds a SHA1withRSA _sign. Because "RSA" names no hash, _hashAlgo stays 0 and
	         // engineSign guesses the hash from the length of the input.
	         super("RSA");
	      }
   }	   

   public static class NONEwithRSA extends GPKISignature {
	      public NONEwithRSA() throws NoSuchAlgorithmException, NoSuchProviderException {
	         super("NONEwithRSA");
	      }
   }	   

   public static class MD5withRSA extends GPKISignature {
	      public MD5withRSA() throws NoSuchAlgorithmException, NoSuchProviderException {
	         super("MD5withRSA");
	      }
   }	   

   public static class SHA1withRSA extends GPKISignature {
	      public SHA1withRSA() throws NoSuchAlgorithmException, NoSuchProviderException {
	         super("SHA1withRSA");
	      }
   }	   

   public static class SHA256withRSA extends GPKISignature {
	      public SHA256withRSA() throws NoSuchAlgorithmException, NoSuchProviderException {
	         super("SHA256withRSA");
	      }
   }	   

   public static class SHA384withRSA extends GPKISignature {
	      public SHA384withRSA() throws NoSuchAlgorithmException, NoSuchProviderException {
	         super("SHA384withRSA");
	      }
   }	   

   public static class SHA512withRSA extends GPKISignature {
	      public SHA512withRSA() throws NoSuchAlgorithmException, NoSuchProviderException {
	         super("SHA512withRSA");
	      }
   }	   

   public static class RSA_PSS extends GPKISignature {
	      public RSA_PSS() throws NoSuchAlgorithmException, NoSuchProviderException {
	         // In "SC" mode this turns into a SHA1withRSA _sign plus a raw cipher, with padding 4
	         // and hash code 0. Verification then treats the buffered data as the hash itself.
	         super("RSA/PSS");
	      }
   }	   

   public static class NONEwithRSA_PSS extends GPKISignature {
	      public NONEwithRSA_PSS() throws NoSuchAlgorithmException, NoSuchProviderException {
	         super("NONEwithRSA/PSS");
	      }
   }	   

   public static class SHA1withRSA_PSS extends GPKISignature {
	      public SHA1withRSA_PSS() throws NoSuchAlgorithmException, NoSuchProviderException {
	         super("SHA1withRSA/PSS");
	      }
   }	   

   public static class SHA256withRSA_PSS extends GPKISignature {
	      public SHA256withRSA_PSS() throws NoSuchAlgorithmException, NoSuchProviderException {
	         super("SHA256withRSA/PSS");
	      }
   }	   

   public static class SHA384withRSA_PSS extends GPKISignature {
	      public SHA384withRSA_PSS() throws NoSuchAlgorithmException, NoSuchProviderException {
	         super("SHA384withRSA/PSS");
	      }
   }	   

   public static class SHA512withRSA_PSS extends GPKISignature {
	      public SHA512withRSA_PSS() throws NoSuchAlgorithmException, NoSuchProviderException {
	         super("SHA512withRSA/PSS");
	      }
   }	   

   // EC algorithms

   public static class SHA1withECDSA extends GPKISignature {
	      public SHA1withECDSA() throws NoSuchAlgorithmException, NoSuchProviderException {
	         // The ECDSA classes set _isEcc. Signing goes to an EC key on the card, and
	         // verification always uses _sign, since no raw cipher is set for these names.
	         super("SHA1withECDSA");
	      }
   }	   

   public static class SHA256withECDSA extends GPKISignature {
	      public SHA256withECDSA() throws NoSuchAlgorithmException, NoSuchProviderException {
	         super("SHA256withECDSA");
	      }
   }	   

   public static class SHA384withECDSA extends GPKISignature {
	      public SHA384withECDSA() throws NoSuchAlgorithmException, NoSuchProviderException {
	         super("SHA384withECDSA");
	      }
   }	   

   public static class SHA512withECDSA extends GPKISignature {
	      public SHA512withECDSA() throws NoSuchAlgorithmException, NoSuchProviderException {
	         super("SHA512withECDSA");
	      }
   }	   
}
