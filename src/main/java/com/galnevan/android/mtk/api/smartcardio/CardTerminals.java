package com.galnevan.android.mtk.api.smartcardio;

import java.util.List;

/**
 * The card terminals a {@link TerminalFactory} offers.
 */
public abstract class CardTerminals {

	public abstract List<CardTerminal> list() throws CardException;
}
