package com.welrotec.card.core;

/**
 * Version of the card a command layer talks to; commands refuse UNKNOWN.
 */
public enum CardVersion
{
	UNKNOWN
}
