package com.welrotec.card.core;

/**
 * Card families the {@link CardModuleFactory} builds a card module for.
 */
public enum CardType
{
	PIV, MD, MD_V4_0, NET
}
