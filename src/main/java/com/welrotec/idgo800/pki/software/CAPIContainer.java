/*
 * Keeps one numbered container's public key parameters in PublicSecureStorage and its RSA private
 * key parameters in a separate PrivateSecureStorage handle, each as a tagged byte record stored
 * under "_ctr_" plus the index. The constructor either writes a fresh public record through
 * saveToStorage or parses the stored one through loadFromStorage into the public-key fields.
 * SetPubKey replaces a public key and re-saves the whole record. GetPrivKey rebuilds the private
 * fields from the private record, SetPrivKey merges a new RSA pair with what is stored and
 * rewrites that record, and ReleasePrivKey resets the private fields and drops them. Reading and
 * writing the private record is skipped when CardModuleSoftPKI._isHardwareBackedSystemAuthMode is
 * true.
 */
package com.welrotec.idgo800.pki.software;

import com.welrotec.idgo800.internal.util.ByteUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

// simple key container
// holding signature and exchange key pairs
// (RSA and EC)
//
// Stored as TLV records: 1-byte tag, 4-byte length, value;
// tag 255 closes the record list
public class CAPIContainer
{
    /**
     * Also forms the storage name: index 3 is saved under "_ctr_3". It is written into the record
     * with tag 1.
     */
    private byte containerIndex = 0;      // Container index
	/**
	 * Set to true by every SetPubKey and SetPrivKey call, and persisted by saveToStorage with tag
	 * 2.
	 */
	public	boolean _isUsed = false;
	/**
	 * Taken from the isObkg argument of SetPubKey and persisted with tags 3 and 4.
	 */
	public  boolean _isSignatureObkg= false;
	public  boolean _isExchangeObkg= false;
	/**
	 * RSA public arrays use tags 16-18 for signature and 32-34 for exchange.
	 */
	public	RSAPubParameters _rsaSignaturePubKey = null;
	/**
	 * Private fields stay null until GetPrivKey or SetPrivKey fills them, and go back to null
	 * after ReleasePrivKey; saveToStorage never writes them.
	 */
	public	RSAPrivParameters _rsaSignaturePrivKey = null;
	public	RSAPubParameters _rsaExchangePubKey = null;
	public	RSAPrivParameters _rsaExchangePrivKey = null;

	/**
	 * EC public arrays use tags 48-50 for signature and 64-66 for exchange.
	 */
	public	ECPubParameters _ecSignaturePubKey = null;
	public	ECPrivParameters _ecSignaturePrivKey = null;
	public	ECPubParameters _ecExchangePubKey = null;
	public	ECPrivParameters _ecExchangePrivKey = null;

	/**
	 * With isNew, a record is written at once, so a later load by the same index finds one.
	 * Otherwise the stored record is parsed, and containerIndex comes from its tag 1, or from the
	 * argument if parsing throws.
	 */
	public  CAPIContainer(byte containerIndex, boolean isNew)
	{
		if(isNew) {
			this.containerIndex = containerIndex;
			
			_isUsed = false;
			
				// The objects exist before saving, so saveToStorage writes only the non-null
				// arrays they already hold.
				_rsaSignaturePubKey = new RSAPubParameters();
				_rsaExchangePubKey = new RSAPubParameters();
				_ecSignaturePubKey = new ECPubParameters();
				_ecExchangePubKey = new ECPubParameters();
			saveToStorage();
		}
		else {

			// These objects must exist before loadFromStorage, which assigns the arrays it reads
			// straight into them.
			_rsaSignaturePubKey = new RSAPubParameters();
			_rsaExchangePubKey = new RSAPubParameters();
			_ecSignaturePubKey = new ECPubParameters();
			_ecExchangePubKey = new ECPubParameters();
			loadFromStorage(containerIndex);
		}
		
	}
	
	
	/**
	 * Builds the public record as four one-byte header records (tags 1-4), then each non-null
	 * public array under its own tag, then the byte 255. A record with no arrays is 4 x 6 + 1 = 25
	 * bytes. Errors are only logged, so callers are not told when a write fails.
	 */
	private void saveToStorage()
	{
		try{
			ByteArrayOutputStream baos = new ByteArrayOutputStream( );
			byte[] containerData;
	
			// Tags 1-4 are written every time, so every record starts with the index and three
			// flags.
			baos.write(1);		// container index
			// Each header length is the 4-byte encoding of 1, matching the single value byte that
			// follows it.
			baos.write(ByteUtils.intToBytes(1));
			baos.write(containerIndex);
	
			baos.write(2);		// used flag
			baos.write(ByteUtils.intToBytes(1));
			baos.write(_isUsed?(byte)1:(byte)0);
			
			baos.write(3);		// signature obkg flag
			baos.write(ByteUtils.intToBytes(1));
			baos.write(_isSignatureObkg?(byte)1:(byte)0);

			baos.write(4);		// exchange obkg flag
			baos.write(ByteUtils.intToBytes(1));
			baos.write(_isExchangeObkg?(byte)1:(byte)0);
			
			// Null objects and null arrays are skipped, so on loading the matching field is simply
			// left unset.
			if(_rsaSignaturePubKey != null){
				if(_rsaSignaturePubKey.Exponent != null) {
					baos.write(16);
					baos.write(ByteUtils.intToBytes(_rsaSignaturePubKey.Exponent.length));
					baos.write(_rsaSignaturePubKey.Exponent);
				}
				if(_rsaSignaturePubKey.Modulus != null) {
					baos.write(17);
					baos.write(ByteUtils.intToBytes(_rsaSignaturePubKey.Modulus.length));
					baos.write(_rsaSignaturePubKey.Modulus);
				}
				if(_rsaSignaturePubKey.hardwareId != null) {
					baos.write(18);
					baos.write(ByteUtils.intToBytes(_rsaSignaturePubKey.hardwareId.length));
					baos.write(_rsaSignaturePubKey.hardwareId);
				}
			}
			if(_rsaExchangePubKey != null){
				if(_rsaExchangePubKey.Exponent != null) {
					baos.write(32);
					baos.write(ByteUtils.intToBytes(_rsaExchangePubKey.Exponent.length));
					baos.write(_rsaExchangePubKey.Exponent);
				}
				if(_rsaExchangePubKey.Modulus != null) {
					baos.write(33);
					baos.write(ByteUtils.intToBytes(_rsaExchangePubKey.Modulus.length));
					baos.write(_rsaExchangePubKey.Modulus);
				}
				if(_rsaExchangePubKey.hardwareId != null) {
					baos.write(34);
					baos.write(ByteUtils.intToBytes(_rsaExchangePubKey.hardwareId.length));
					baos.write(_rsaExchangePubKey.hardwareId);
				}
			}
			if(_ecSignaturePubKey != null){
				if(_ecSignaturePubKey.Qx != null) {
					baos.write(48);
					baos.write(ByteUtils.intToBytes(_ecSignaturePubKey.Qx.length));
					baos.write(_ecSignaturePubKey.Qx);
				}
				if(_ecSignaturePubKey.Qy != null) {
					baos.write(49);
					baos.write(ByteUtils.intToBytes(_ecSignaturePubKey.Qy.length));
					baos.write(_ecSignaturePubKey.Qy);
				}
				if(_ecSignaturePubKey.hardwareId != null) {
					baos.write(50);
					baos.write(ByteUtils.intToBytes(_ecSignaturePubKey.hardwareId.length));
					baos.write(_ecSignaturePubKey.hardwareId);
				}
			}
			if(_ecExchangePubKey != null){
				if(_ecExchangePubKey.Qx != null) {
					baos.write(64);
					baos.write(ByteUtils.intToBytes(_ecExchangePubKey.Qx.length));
					baos.write(_ecExchangePubKey.Qx);
				}
				if(_ecExchangePubKey.Qy != null) {
					baos.write(65);
					baos.write(ByteUtils.intToBytes(_ecExchangePubKey.Qy.length));
					baos.write(_ecExchangePubKey.Qy);
				}
				if(_ecExchangePubKey.hardwareId != null) {
					baos.write(66);
					baos.write(ByteUtils.intToBytes(_ecExchangePubKey.hardwareId.length));
					baos.write(_ecExchangePubKey.hardwareId);
				}
			}
			baos.write(255);		// end of container
			containerData = baos.toByteArray();
			baos.flush();
			baos.close();
			// Overwrites the record under the same name in PublicSecureStorage, for example
			// "_ctr_3" for index 3.
			PublicSecureStorage.SetData("_ctr_" + String.valueOf(containerIndex), containerData);
		}catch (Exception xc){
			CardModuleSoftPKI.mLog.e("IDGo800_SoftwarePKI_CC",xc.toString());
		}
	}

	/**
	 * Parses the public record tag by tag into the existing key objects. Any exception, such as an
	 * unknown tag, a non-positive length or a short value, is logged; fields already filled are
	 * kept, and containerIndex is reset to the argument.
	 */
	private void loadFromStorage(byte containerIndex)
	{
		try {
			int dataLen;
			int realReadDataLen;
			byte tag;
			byte[] tlvLength = new byte[4];
			byte[] rawData = PublicSecureStorage.GetData("_ctr_" + String.valueOf(containerIndex));
			InputStream containerinput = new ByteArrayInputStream(rawData);
			do {
				// The end marker 255 cast to a byte is -1, the same value as end of stream, so
				// both take this branch. The loop then stops because no bytes remain.
				tag = (byte) containerinput.read();
				if (tag == -1)
					continue;
				if (-1 == containerinput.read(tlvLength, 0, 4))
					continue;					// No more data

				// The four length bytes are decoded by ByteUtils.readInt, and a zero or negative
				// length aborts the parse.
				dataLen = ByteUtils.readInt(tlvLength, 0);
				if (dataLen <= 0)
					throw new IOException("Invalid data length:  " + dataLen);

				// If this stays 0, the tag was not recognized, and the check below turns that into
				// an exception.
				realReadDataLen = 0;

				switch (tag) {
					case 1:		// container index
						// Header values are read as a single byte, so a header length above 1
						// fails the length check below.
						this.containerIndex = (byte) containerinput.read();
						realReadDataLen = 1;
						break;

					case 2:		// used flag
						_isUsed = ByteUtils.toBoolean(containerinput.read());
						realReadDataLen = 1;
						break;

					case 3:		// signature obkg flag
						_isSignatureObkg = ByteUtils.toBoolean(containerinput.read());
						realReadDataLen = 1;
						break;

						case 4:		// exchange obkg flag
							_isExchangeObkg = ByteUtils.toBoolean(containerinput.read());
							realReadDataLen = 1;
							break;

						case 16:
						// Each key tag gets a fresh array of exactly dataLen bytes; read returns
						// fewer bytes when the record is truncated.
						realReadDataLen = containerinput.read(_rsaSignaturePubKey.Exponent = new byte[dataLen], 0, dataLen);
						break;
					case 17:
						realReadDataLen = containerinput.read(_rsaSignaturePubKey.Modulus = new byte[dataLen], 0, dataLen);
						break;

					case 18:
						realReadDataLen = containerinput.read(_rsaSignaturePubKey.hardwareId = new byte[dataLen], 0,  dataLen);
						break;

					case 32:
						realReadDataLen = containerinput.read(_rsaExchangePubKey.Exponent = new byte[dataLen], 0, dataLen);
						break;
					case 33:
						realReadDataLen = containerinput.read(_rsaExchangePubKey.Modulus = new byte[dataLen], 0, dataLen);
						break;

					case 34:
						realReadDataLen = containerinput.read(_rsaExchangePubKey.hardwareId = new byte[dataLen], 0,  dataLen);
						break;

					case 48:
						realReadDataLen = containerinput.read(_ecSignaturePubKey.Qx = new byte[dataLen], 0, dataLen);
						break;
					case 49:
						realReadDataLen = containerinput.read(_ecSignaturePubKey.Qy = new byte[dataLen], 0, dataLen);
						break;

					case 50:
						realReadDataLen = containerinput.read(_ecSignaturePubKey.hardwareId = new byte[dataLen], 0,  dataLen);
						break;

					case 64:
						realReadDataLen = containerinput.read(_ecExchangePubKey.Qx = new byte[dataLen], 0, dataLen);
						break;
					case 65:
						realReadDataLen = containerinput.read(_ecExchangePubKey.Qy = new byte[dataLen], 0, dataLen);
						break;

					case 66:
						realReadDataLen = containerinput.read(_ecExchangePubKey.hardwareId = new byte[dataLen], 0,  dataLen);
						break;
				}

				// read returns -1 when no bytes remain after the header, for example a record that
				// ends right after a length.
				if (-1 == realReadDataLen)
					throw new IOException("No more data to read for " + tag + " : " + realReadDataLen + " returned");

				// For example, dataLen 256 with only 100 bytes left reads 100 and fails here.
				if ((realReadDataLen == 0) || (dataLen > realReadDataLen))
					throw new IOException("Insufficient data read for " + tag + " : " + realReadDataLen + " returned");
			} while ((containerinput.available() > 0) && (tag != 255));
			containerinput.close();
		}catch (Exception xc){
			CardModuleSoftPKI.mLog.e("IDGo800_SoftwarePKI_CC",xc.toString());
			this.containerIndex = containerIndex;
		}
	}
	/*
	 * Get private keys of a container

	 * Only used when _isHardwareBackedSystemAuthMode is false
	 *
	 * Read the private key parameters from secure storage and update
	 * _rsaSignaturePrivKey & _rsaExchangePrivKey
	 * Keys are released when no longer needed by invoking ReleasePrivKey()
	 * @param - secureStorage - SecureStorage handle to access private key
	 * @return - void
	 */
	public void GetPrivKey(PrivateSecureStorage secureStorage) {
		// Fresh objects replace any held private keys on every call, even when nothing is read.
		// The EC objects always stay empty here, and in hardware-backed mode all four do.
		_rsaSignaturePrivKey = new RSAPrivParameters();
		_rsaExchangePrivKey = new RSAPrivParameters();
		_ecSignaturePrivKey = new ECPrivParameters();
		_ecExchangePrivKey = new ECPrivParameters();
		// Read private keys from secure storage only when
		// _isHardwareBackedSystemAuthMode is false
		if (!CardModuleSoftPKI._isHardwareBackedSystemAuthMode) {
			byte containerIndex = this.containerIndex;
			try {
				int dataLen;
				int realReadDataLen;
				byte tag;
				byte[] tlvLength = new byte[4];
				// Uses the same "_ctr_" name as the public record, but reads through the
				// PrivateSecureStorage handle passed in.
				byte[] rawData = secureStorage.GetData("_ctr_" + String.valueOf(containerIndex));
				InputStream containerinput = new ByteArrayInputStream(rawData);
				do {
					// As in loadFromStorage, the end marker 255 becomes -1 here, and the loop ends
					// once no bytes remain.
					tag = (byte) containerinput.read();
					if (tag == -1)
						continue;
					if (-1 == containerinput.read(tlvLength, 0, 4))
						continue;					// No more data

					dataLen = ByteUtils.readInt(tlvLength, 0);
					if (dataLen <= 0)
						throw new IOException("Invalid data length:  " + dataLen);

					realReadDataLen = 0;

					// Only RSA tags 19-24 and 35-40 are accepted. Any other tag leaves
					// realReadDataLen at 0 and aborts the parse, keeping the fields already read.
					switch (tag) {
						case 19:
							realReadDataLen = containerinput.read(_rsaSignaturePrivKey.D = new byte[dataLen], 0, dataLen);
							break;

						case 20:
							realReadDataLen = containerinput.read(_rsaSignaturePrivKey.DP = new byte[dataLen], 0, dataLen);
							break;

						case 21:
							realReadDataLen = containerinput.read(_rsaSignaturePrivKey.DQ = new byte[dataLen], 0, dataLen);
							break;

						case 22:
							realReadDataLen = containerinput.read(_rsaSignaturePrivKey.InverseQ = new byte[dataLen], 0, dataLen);
							break;

						case 23:
							realReadDataLen = containerinput.read(_rsaSignaturePrivKey.P = new byte[dataLen], 0, dataLen);
							break;

						case 24:
							realReadDataLen = containerinput.read(_rsaSignaturePrivKey.Q = new byte[dataLen], 0, dataLen);
							break;

						case 35:
							realReadDataLen = containerinput.read(_rsaExchangePrivKey.D = new byte[dataLen], 0, dataLen);
							break;

						case 36:
							realReadDataLen = containerinput.read(_rsaExchangePrivKey.DP = new byte[dataLen], 0, dataLen);
							break;

						case 37:
							realReadDataLen = containerinput.read(_rsaExchangePrivKey.DQ = new byte[dataLen], 0, dataLen);
							break;

						case 38:
							realReadDataLen = containerinput.read(_rsaExchangePrivKey.InverseQ = new byte[dataLen], 0, dataLen);
							break;

						case 39:
							realReadDataLen = containerinput.read(_rsaExchangePrivKey.P = new byte[dataLen], 0, dataLen);
							break;

						case 40:
							realReadDataLen = containerinput.read(_rsaExchangePrivKey.Q = new byte[dataLen], 0, dataLen);
							break;

					}

					if (-1 == realReadDataLen)
						throw new IOException("No more data to read for " + tag + " : " + realReadDataLen + " returned");

					if ((realReadDataLen == 0) || (dataLen > realReadDataLen))
						throw new IOException("Insufficient data read for " + tag + " : " + realReadDataLen + " returned");
				} while ((containerinput.available() > 0) && (tag != 255));
				containerinput.close();
			} catch (Exception xc) {
				CardModuleSoftPKI.mLog.e("IDGo800_SoftwarePKI_CC", xc.toString());
				this.containerIndex = containerIndex;
			}
		}
	}

	/*
	 * Release private keys of a container
	 */
	public void ReleasePrivKey() {
		// reset is called on each held object before its reference is dropped, so any other holder
		// of the same object also sees the reset.
		if (_rsaSignaturePrivKey != null)
			_rsaSignaturePrivKey.reset();
		if (_rsaExchangePrivKey != null)
			_rsaExchangePrivKey.reset();
		if (_ecSignaturePrivKey != null)
			_ecSignaturePrivKey.reset();
		if (_ecExchangePrivKey != null)
			_ecExchangePrivKey.reset();
		_rsaSignaturePrivKey = null;
		_rsaExchangePrivKey = null;
		_ecSignaturePrivKey = null;
		_ecExchangePrivKey = null;
	}

	/*
	 * Update public key parameters of a container
	 * @@params 
	 * keyPairType - 1 = Key Exchange Key Pair ; 2 = Signature Key Pair
	 * isObkg - true = obkg during container creation	
	 * @@return 
	 * @void
	 */
	public void SetPubKey(byte keyPairType, boolean isObkg, RSAPubParameters rsaPubParams) {
		// Stores the caller's object itself rather than a copy, so later changes to it reach the
		// next save. Any other keyPairType changes no key but still marks the container used and
		// saves it.
		if (keyPairType == 1)
		{
			_isExchangeObkg = isObkg;
			_rsaExchangePubKey = rsaPubParams;
		}
		else if (keyPairType == 2)
		{
			_isSignatureObkg = isObkg;
			_rsaSignaturePubKey = rsaPubParams;
		}
		_isUsed = true;
		// Save updated key to persistent locker
		this.saveToStorage();
	}

	/*
	 * Update public key parameters of a container
	 * @@params 
	 * keyPairType - 6 and above = Key Exchange Key Pair ; 3 to 5 = Signature Key Pair
	 * isObkg - true = obkg during container creation	
	 * @@return 
	 * @void
	 */
	public void SetPubKey(byte keyPairType, boolean isObkg, ECPubParameters ecPubParams) {
		// keyPairType is a signed byte, so 6 through 127 select exchange, 3 through 5 select
		// signature, and anything below 3, including negatives, selects no key.
		if (keyPairType >= 6)
		{
			_isExchangeObkg = isObkg;
			_ecExchangePubKey = ecPubParams;
		}
		else if (keyPairType >= 3)
		{
			_isSignatureObkg = isObkg;
			_ecSignaturePubKey = ecPubParams;
		}
		_isUsed = true;
		// Save updated key to persistent locker
		this.saveToStorage();
	}

	/*
	 * Update private key parameters of a container
	 * @@params 
	 * keyPairType - 1 = Key Exchange Key Pair ; 2 = Signature Key Pair
	 * isObkg - not used
	 * rsaPrivParams - private key parameter
	 * @@return 
	 * @void
	 */
	public void SetPrivKey(byte keyPairType, boolean isObkg, RSAPrivParameters rsaPrivParams, PrivateSecureStorage secureStorage) {
		// In software mode, a missing RSA pair is first loaded from the private record so the
		// rewrite below keeps it. For example, with only the signature pair in memory, the
		// exchange pair is read back from storage.
		if (!CardModuleSoftPKI._isHardwareBackedSystemAuthMode
				&& (_rsaSignaturePrivKey == null || _rsaExchangePrivKey == null)) {
			// GetPrivKey replaces all four fields, so the current references are saved here and
			// put back afterwards.
			RSAPrivParameters rsaSig = _rsaSignaturePrivKey;
			RSAPrivParameters rsaExch = _rsaExchangePrivKey;
			ECPrivParameters ecSig = _ecSignaturePrivKey;
			ECPrivParameters ecExch = _ecExchangePrivKey;
			GetPrivKey(secureStorage);
			if (rsaSig != null)
				_rsaSignaturePrivKey = rsaSig;
			if (rsaExch != null)
				_rsaExchangePrivKey = rsaExch;
			// The EC fields are restored even when null, which undoes the empty objects that
			// GetPrivKey created.
			_ecSignaturePrivKey = ecSig;
			_ecExchangePrivKey = ecExch;
		}
		// The new pair is applied after the merge, so a stored copy of the same pair cannot
		// overwrite it.
		if (keyPairType == 1)
		{
			_rsaExchangePrivKey = rsaPrivParams;
		}
		else if (keyPairType == 2)
		{
			_rsaSignaturePrivKey = rsaPrivParams;
		}
		_isUsed = true;
		if (!CardModuleSoftPKI._isHardwareBackedSystemAuthMode) {
			try {
				
				// The record is rebuilt from both in-memory RSA private keys. A pair that was not
				// held in memory has been read back from the store above, so it is kept.
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				if (_rsaSignaturePrivKey != null) {
					if (_rsaSignaturePrivKey.D != null) {
						baos.write(19);
						baos.write(ByteUtils.intToBytes(_rsaSignaturePrivKey.D.length));
						baos.write(_rsaSignaturePrivKey.D);
					}
					if (_rsaSignaturePrivKey.DP != null) {
						baos.write(20);
						baos.write(ByteUtils.intToBytes(_rsaSignaturePrivKey.DP.length));
						baos.write(_rsaSignaturePrivKey.DP);
					}
					if (_rsaSignaturePrivKey.DQ != null) {
						baos.write(21);
						baos.write(ByteUtils.intToBytes(_rsaSignaturePrivKey.DQ.length));
						baos.write(_rsaSignaturePrivKey.DQ);
					}
					if (_rsaSignaturePrivKey.InverseQ != null) {
						baos.write(22);
						baos.write(ByteUtils.intToBytes(_rsaSignaturePrivKey.InverseQ.length));
						baos.write(_rsaSignaturePrivKey.InverseQ);
					}
					if (_rsaSignaturePrivKey.P != null) {
						baos.write(23);
						baos.write(ByteUtils.intToBytes(_rsaSignaturePrivKey.P.length));
						baos.write(_rsaSignaturePrivKey.P);
					}
					if (_rsaSignaturePrivKey.Q != null) {
						baos.write(24);
						baos.write(ByteUtils.intToBytes(_rsaSignaturePrivKey.Q.length));
						baos.write(_rsaSignaturePrivKey.Q);
					}	
				}
				if (_rsaExchangePrivKey != null) {
					if (_rsaExchangePrivKey.D != null) {
						baos.write(35);
						baos.write(ByteUtils.intToBytes(_rsaExchangePrivKey.D.length));
						baos.write(_rsaExchangePrivKey.D);
					}
					if (_rsaExchangePrivKey.DP != null) {
						baos.write(36);
						baos.write(ByteUtils.intToBytes(_rsaExchangePrivKey.DP.length));
						baos.write(_rsaExchangePrivKey.DP);
					}
					if (_rsaExchangePrivKey.DQ != null) {
						baos.write(37);
						baos.write(ByteUtils.intToBytes(_rsaExchangePrivKey.DQ.length));
						baos.write(_rsaExchangePrivKey.DQ);
					}
					if (_rsaExchangePrivKey.InverseQ != null) {
						baos.write(38);
						baos.write(ByteUtils.intToBytes(_rsaExchangePrivKey.InverseQ.length));
						baos.write(_rsaExchangePrivKey.InverseQ);
					}
					if (_rsaExchangePrivKey.P != null) {
						baos.write(39);
						baos.write(ByteUtils.intToBytes(_rsaExchangePrivKey.P.length));
						baos.write(_rsaExchangePrivKey.P);
					}
					if (_rsaExchangePrivKey.Q != null) {
						baos.write(40);
						baos.write(ByteUtils.intToBytes(_rsaExchangePrivKey.Q.length));
						baos.write(_rsaExchangePrivKey.Q);
					}
				}
				byte[] containerData;
				baos.write(255);		// end of container
				containerData = baos.toByteArray();
				baos.flush();
				baos.close();
				// Replaces the whole private record, so any pair not held in memory at this point
				// is no longer in storage.
				secureStorage.SetData("_ctr_" + String.valueOf(containerIndex), containerData);
			} catch (Exception xc) {
				// Failures are only logged; the in-memory keys stay updated either way.
				CardModuleSoftPKI.mLog.e("IDGo800_SoftwarePKI_CC", xc.toString());
			}	
		}
	}

}
