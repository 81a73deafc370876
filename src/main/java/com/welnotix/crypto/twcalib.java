/*
 * Declares native CSR, certificate and signing routines, plus loadJNI, which makes them callable.
 * loadJNI reads a library from the app assets into memory, writes it into the app's private files
 * directory, then loads it from there by absolute path. Failures come back as int codes rather
 * than exceptions; only a result of 0 means the library is loaded and the native methods may be
 * called.
 */
package com.welnotix.crypto;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class twcalib {

	/**
	 * Native methods, available once loadJNI has loaded the library.
	 */
	public native int GenCardCSR1( String CSRInfo,  byte[] gpsCoord,   byte[] imei);
	public native String getCardCSR();
	public native int GenCardCSR2( byte[] cardSign);
	public native int ParseCert();
	public native int IFXSign1(String gpsCoord1,
							   String gpsCoord2,
							   String txData);
	public native int IFXSign2(String gpsCoord1,
							   String gpsCoord2,
							   String txData,
							   String rspData,
							   String cardSign,
							   String encCard);
	public native String getIFXSign1Hash();
	public native String getIFXSign1XML();
	public native String getIFXSign2XML();
	public native String getP7SignatureJNI();
	public native byte[] getCardSHA();
	public native String getVersion();
	public native int PKCS1Verify(byte[] SHA,
								  String CertPath,
								  String SignHex);
	
	public native int PKCS7SignWithP1Cert(byte[] ByteToSign,
			 				        	  byte[] tmpCert,
			 				        	  byte[] tmpKey,
			 				        	  int passPR,
			 				        	  int signWithTSA);

	// Copies the library from the assets to the files directory and loads it.
	public int loadJNI(Context context, String nativeLibFileName) {
		InputStream is = null;
		byte[] buffer;
		// The whole asset is buffered before anything is written, so a read failure never leaves a
		// partial file; it returns 3, or 99 if closing the stream also fails.
		try{
			is = context.getAssets().open(nativeLibFileName);
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] chunk = new byte[8192];
			int n;
			while ((n = is.read(chunk)) != -1) {
				bos.write(chunk, 0, n);
			}
			buffer = bos.toByteArray();
		}
		catch(Exception e){
			try {
				if(is != null) {
					is.close();
				}
			}
			catch (Exception closeException) {
				return 99; //close Exp.
			}
			return 3; //read Exp.
		}

		FileOutputStream fos = null;
		
		try {
			// MODE_PRIVATE replaces any earlier file of the same name, so each call rewrites the
			// library copy.
			fos =context.openFileOutput(nativeLibFileName, Context.MODE_PRIVATE);
			fos.write(buffer);
		}
		catch (Exception e) {
			// If closing a stream in the finally block then throws, the 99 returned there replaces
			// this 4.
			return 4; //write Exp.
		}
		finally {
			try {
				is.close();
				if(fos != null) {
					fos.close();
				}
			}
			catch (Exception e) {
				return 99; //close Exp.
			}
		}
		
		// openFileOutput stores files under getFilesDir, so this path points at the copy just
		// written.
		String LibPath = context.getFilesDir().getPath() + "/" + nativeLibFileName;;
		File LibFile = new File(LibPath);
		if(! LibFile.exists()) {
			return 4; //Lib File is not exist
		}

		try {
			// System.load takes an absolute path, not a bare library name; both exceptions and
			// link errors map to 5.
			System.load(LibPath);
		}
		catch (Exception | UnsatisfiedLinkError e) {
			return 5; //load Exp.
		}
		return 0;

	}

}
