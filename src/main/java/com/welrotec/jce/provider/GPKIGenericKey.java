package com.welrotec.jce.provider;

import java.security.Key;

/**
 * A key of the card, known by its handle: the key type's range (RSA public 100, private 150 or
 * 250; EC 600, 700, 800, private +50) plus the container index.
 */
public abstract class GPKIGenericKey implements Key
{
	private static final long serialVersionUID = 1L;

	protected int keySize;
	protected int keyHandle;
	protected transient GPKICryptoSession session;

	protected GPKIGenericKey(int keySize, GPKICryptoSession session, int keyHandle)
	{
		this.keySize = keySize;
		this.session = session;
		this.keyHandle = keyHandle;
	}

	public int getKeyHandle()
	{
		return keyHandle;
	}

	public int getKeySize()
	{
		return keySize;
	}
}
