package com.welrotec.card.core;

/**
 * Error reported by a card command: a failed step, or a status word other than 90 00.
 */
public class CardException extends Exception
{
	public StatusWord status;
	public short statusCode;

	public CardException(String message)
	{
		super(message);
	}

	public CardException(String message, Throwable cause)
	{
		super(message, cause);
	}

	public CardException(Throwable cause)
	{
		super(cause);
	}

	public CardException(short statusCode)
	{
		super(String.format("SW %04X", statusCode & 0xFFFF));
		this.status = StatusWord.fromValue(statusCode);
		this.statusCode = statusCode;
	}
}
