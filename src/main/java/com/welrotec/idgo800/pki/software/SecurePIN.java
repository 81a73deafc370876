package com.welrotec.idgo800.pki.software;

import com.welrotec.card.core.cardmodule.CardModuleException;
import com.welrotec.idgo800.IDGoMain;
import com.welrotec.idgo800.internal.SystemUtils;
import com.welrotec.idgo800.internal.util.Digest;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Provide secure PIN storage.
 */
public class SecurePIN { 

	// password of the PIN state storage
	private byte[]  pinDigest = Digest.digest("MD5", "azertyuiop".getBytes());
	
	// PIN settings
	private byte pinId    = (byte)0;
	private int maxTries = 3;
	private int remainingTries = 3;
	private boolean verified = false;
	
	// private secure data storage
	private PrivateSecureStorage pinStorage = null;
	private PrivateSecureStorage keyStorage = null;
	
	/**
	 * Create a secure PIN instance.
	 * 
	 * @param pin
	 * 			the PIN value as a byte array
	 * @param triesLimit
	 * 			the number of valid tries before blocking the PIN
	 * @param pinId
	 * 			the identifier of the PIN
	 * @throws Exception
	 */
	public SecurePIN(byte[] pin, int triesLimit, byte pinId) throws Exception {
		
		if (pin == null)
			throw new CardModuleException(CardModuleException.ErrorCode.NullArgument);
		
		if(triesLimit <= 0)
			throw new CardModuleException(CardModuleException.ErrorCode.ArgumentOutOfRange);

		// create the private secure storage instances
		pinStorage = new PrivateSecureStorage();
		keyStorage = new PrivateSecureStorage();
		
		
		this.pinId    = pinId;
		
		// check policy validity
		if (!CardModuleSoftPKI._isInstall && (CardModuleSoftPKI._pinPolicyX[pinId].CheckPinPolicy(pin,true)!=0))
			throw new CardModuleException(CardModuleException.ErrorCode.BadArgument);
		
		// create the password files
		pinStorage.Open(IDGoMain.getContext(), "PIN_", pinId, this.pinDigest, true);
		pinStorage.Close();
		keyStorage.Open(IDGoMain.getContext(), "KEY_", pinId, pin, true);
		keyStorage.Close();

		// set the properties
	    this.maxTries  = triesLimit;
	    this.remainingTries = triesLimit;
		saveState();
	}
	
	/**
	 * Create an existing secure PIN instance.
	 * 
	 * @param pinId
	 * 				the identifier of the PIN
	 */
	public SecurePIN(byte pinId) {
		
		// create the private secure storage instances
		pinStorage = new PrivateSecureStorage();
		keyStorage = new PrivateSecureStorage();
		
		// load the PIN state
		loadState(pinId);
	}
	
	/**
	 * Write the status of the PIN code in the secure file.
	 */
	private void saveState() {
		
		// state serializer
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			
			// pinId
			out.write(1);
			out.write(1);
			out.write(pinId);
		
			// remaining tries
			out.write(2);
			out.write(1);
			out.write(remainingTries);

			// max tries
			out.write(3);
			out.write(1);
			out.write(maxTries);

			// end marker
			out.write(0xff);
			
			// create the state file
			byte[] dataBlock = out.toByteArray();
			out.flush();
			out.close();
			
			// write to storage
			pinStorage.Open(IDGoMain.getContext(), "PIN_", pinId, this.pinDigest, false);
			pinStorage.SetData("_pin_"+String.valueOf(pinId), dataBlock);
			pinStorage.Close();
			
		} catch (Exception e) {
			CardModuleSoftPKI.mLog.e("IDGo800_SoftwarePKI_SP",e.toString());
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Read the status of the PIN code from the secure file.
	 * 
	 * @param pinId
	 * 				the identifier of the PIN
	 */
	private void loadState(byte pinId) {
		
		// state deserializer
		try {
														
			// read the state file
			pinStorage.Open(IDGoMain.getContext(), "PIN_", pinId, this.pinDigest, false);
			byte[] dataBlock = pinStorage.GetData("_pin_"+String.valueOf(pinId));
			pinStorage.Close();
			
			// create a stream reader
			InputStream in = new ByteArrayInputStream(dataBlock);
			
			// load the settings from the file
			do {

				byte   tag  = (byte) in.read();
				int    len  = (tag!=-1)? SystemUtils.toUnsignedByte(in.read()) : 0;
				boolean loaded = false;
				
				if(len>0)
				{
					switch (tag) {

					 case 1:
						this.pinId = (byte) in.read();
						loaded = true;
						break;

					 case 2:
						 this.remainingTries = in.read();
						 loaded = true;
						 break;
   						 
					 case 3:
						 this.maxTries = in.read();
						 loaded = true;
						 break;

					 default:
						 loaded = false;
						 break;	
					}
					
					// check if a suitable value has been loaded
					if(!loaded || len > 1)
						throw new IOException("Insufficient data read for " + (int)tag + " : "+(loaded ? 1 : 0)+" returned");
				}

				// check if more data available
				if(in.available() > 0 && (tag!=0xff) ) {
					continue;
				} else {
					break;
				}
				
			} while(true);
			
			// delete the buffer
			in.close();
			
			
		} catch (Exception e) {
			CardModuleSoftPKI.mLog.e("IDGo800_SoftwarePKI_SP",e.toString());
			this.pinId = pinId;
			this.remainingTries = 0;
		}
	}
	
	/**
	 * Return the private secure storage associated with the PIN.
	 * 
	 * @return the private secure storage
	 */
	public PrivateSecureStorage getKeyPrivateSecureStorage() {
		return this.keyStorage;
	}


	/**
	 * Indicate if the PIN is verified or not.
	 * 
	 * @return true if the PIN is verified, false otherwise
	 */
	public boolean IsVerified()
	{
		return verified;
	}
	
	/**
	 * Return the remaining tries.
	 * 
	 * @return the remaining number of tries before blocking the PIN
	 */
	public int TriesRemaining() {
		// force state reload
		loadState(this.pinId);
		return remainingTries;
	}
	
	/**
	 * Invalidate the PIN.
	 */
	public void Invalidate() {
		keyStorage.Close();
		verified = false;
	}
	
	/**
	 * Update the PIN.
	 * 
	 * @param oldPin
	 * 					the old PIN value
	 * @param newPin
	 * 					the new PIN value
	 * @param newMaxTries
	 * 					the new number of tries allowed before blocking the PIN
	 * @throws Exception
	 */
	public void Update(byte[] oldPin, byte[] newPin, int newMaxTries) throws Exception {

		if (oldPin == null || newPin == null)
			throw new CardModuleException(CardModuleException.ErrorCode.NullArgument);
		
		if (CardModuleSoftPKI._pinPolicyX[pinId].CheckPinPolicy(newPin,true) != 0)
			throw new CardModuleException(CardModuleException.ErrorCode.BadArgument);
		
		// reload state from file
		loadState(pinId);
		
		// refuse when no tries remain
		if (remainingTries <= 0)
			throw new CardModuleException(CardModuleException.ErrorCode.UnauthorizedAccess);

		//--- check the password
		remainingTries--;
		verified = false;
		
		// close the key storage
		keyStorage.Close();
		
		// change and open the password
		if(!keyStorage.ChangePassword(IDGoMain.getContext(), "KEY_", pinId, oldPin, newPin)) {
			saveState();
			throw new CardModuleException(CardModuleException.ErrorCode.UnauthorizedAccess);
		}
		
		// set the number of allowed tries
		if(-1 != newMaxTries)
			maxTries = newMaxTries;
			
		// reset the number of remaining tries
		remainingTries = maxTries;
		saveState();
	}

	/**
	 * Verify the secure PIN with a specified PIN value.
	 * 
	 * @param pin
	 * 				the PIN value
	 * @throws Exception
	 */
	public void Verify(byte[] pin) throws Exception {

		if (pin == null)
			throw new CardModuleException(CardModuleException.ErrorCode.NullArgument);
		
		// reload state from file
		loadState(pinId);
		
		// refuse when no tries remain
		if (remainingTries <= 0)
			throw new CardModuleException(CardModuleException.ErrorCode.UnauthorizedAccess);

		//--- check the password
		remainingTries--;
		verified = false;
		
		// close the key storage
		keyStorage.Close();
		
		// open the password
		if(!keyStorage.Open(IDGoMain.getContext(), "KEY_", pinId, pin, false))
		{
			saveState();
			throw new CardModuleException(CardModuleException.ErrorCode.UnauthorizedAccess);
		}
		
		// verification successful
		verified = true;
		
		// reset the number of remaining tries
		remainingTries = maxTries;
		saveState();
	}

}
