package com.welrotec.jce.provider;

import com.welrotec.card.core.ConditionalLog;
import com.welrotec.card.core.NullConditionalLog;
import com.welrotec.idgo800.pki.PkiAPI;

import java.security.KeyStoreException;

/**
 * The provider's one session with the card, opened through PkiAPI on first use and shared by every
 * SPI object of this package.
 */
public class GPKICryptoSession
{
	static ConditionalLog mLog = new NullConditionalLog();

	private static GPKICryptoSession instance = null;
	private static PkiAPI pkiService = null;
	/**
	 * Session handle of PkiAPI, 0 until a session is open.
	 */
	private static int handle = 0;

	private GPKICryptoSession()
	{
	}

	public static void setLogger(ConditionalLog log)
	{
		if (log != null)
			mLog = (ConditionalLog) log.clone();
	}

	public static synchronized GPKICryptoSession getInstance()
	{
		if (instance == null)
			instance = new GPKICryptoSession();
		return instance;
	}

	public static synchronized PkiAPI getPkiService()
	{
		if (pkiService == null)
			pkiService = new PkiAPI();
		return pkiService;
	}

	/**
	 * Opens the session on first use, on any reader and card. A refused open, the licence check
	 * included, throws with PkiAPI's error code and is tried again on the next call.
	 */
	public static synchronized int getHandle() throws KeyStoreException
	{
		if (handle <= 0) {
			handle = getPkiService().MD_Init(-1, -1);
			if (handle <= 0) {
				handle = 0;
				throw new KeyStoreException("Engine error " + Integer.toHexString(getPkiService().PKI_GetLastError()));
			}
		}
		return handle;
	}

	/**
	 * Called on every failure path of the SPI classes: ends the card transaction the failed
	 * operation may still hold.
	 */
	public static synchronized void recover()
	{
		if (handle > 0)
			getPkiService().MD_EndTransaction(handle);
	}

	/**
	 * Verifies the user PIN (role 1) on the card. Returns 0 when it is accepted, else PkiAPI's
	 * error code.
	 */
	public int login(char[] pin) throws KeyStoreException
	{
		getPkiService().MD_AuthenticatePin(getHandle(), (byte) 1, new String(pin).getBytes());
		return getPkiService().PKI_GetLastError();
	}
}
