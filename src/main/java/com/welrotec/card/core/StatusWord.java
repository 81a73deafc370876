package com.welrotec.card.core;

/**
 * Status words a card answers with; {@link #fromValue(short)} gives SW_UNKNOWN for any other value.
 */
public enum StatusWord
{
	SW_NO_ERROR((short) 0x9000, "No error"),
	SW_UNKNOWN((short) 0x0000, "Unknown status word");

	public final short value;
	public final String description;

	StatusWord(short value, String description)
	{
		this.value = value;
		this.description = description;
	}

	public static StatusWord fromValue(short value)
	{
		for (StatusWord sw : values())
		{
			if (sw.value == value)
			{
				return sw;
			}
		}
		return SW_UNKNOWN;
	}
}
