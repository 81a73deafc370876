package com.welrotec.jce.provider;

import java.security.spec.KeySpec;

/**
 * A key spec with the alias of the card container it goes to.
 */
public class GPKIKeySpec implements KeySpec
{
	private final String alias;
	private final KeySpec keySpec;

	public GPKIKeySpec(String alias, KeySpec keySpec)
	{
		this.alias = alias;
		this.keySpec = keySpec;
	}

	public String getAlias()
	{
		return alias;
	}

	public KeySpec getKeySpec()
	{
		return keySpec;
	}
}
