package com.welrotec.jce.provider;

import java.security.spec.AlgorithmParameterSpec;

/**
 * Key generation parameters with the alias of the card container the key pair goes to.
 */
public class GPKIAlgorithmParameterSpec implements AlgorithmParameterSpec
{
	private final String alias;
	private final AlgorithmParameterSpec spec;

	public GPKIAlgorithmParameterSpec(String alias, AlgorithmParameterSpec spec)
	{
		this.alias = alias;
		this.spec = spec;
	}

	public String getAlias()
	{
		return alias;
	}

	public AlgorithmParameterSpec getAlgorithmParameterSpec()
	{
		return spec;
	}
}
