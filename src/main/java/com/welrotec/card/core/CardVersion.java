package com.welrotec.card.core;

/**
 * Version of the card a command layer talks to; commands refuse UNKNOWN. The card modules use the
 * constant named as their CardType.
 */
public enum CardVersion
{
	UNKNOWN, PIV, MD, MD_V4_0, NET
}
