/*
 * Stand-in for the Tactivo reader toolkit's terminal registry (outside SDK, not served by any
 * registry; the real one binds to the "Tactivo Manager" app and a Tactivo reader). Here no reader
 * is ever attached: initialize reports success and the terminal list is empty.
 */
package com.galnevan.android.mtk.api.mtksmartcardio;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.galnevan.android.mtk.api.PBInitializedCallback;
import com.galnevan.android.mtk.api.smartcardio.CardTerminal;
import com.galnevan.android.mtk.api.smartcardio.CardTerminals;

import java.util.ArrayList;
import java.util.List;

public final class MTKTerminals {

	private static final Factory FACTORY = new Factory();

	private MTKTerminals() {
	}

	public static void initialize(Context context, final PBInitializedCallback callback) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callback.initialized();
			}
		});
	}

	public static void close() {
	}

	public static Factory getFactory() {
		return FACTORY;
	}

	public static final class Factory {

		public CardTerminals engineTerminals() {
			return new CardTerminals() {
				@Override
				public List<CardTerminal> list() {
					return new ArrayList<CardTerminal>();
				}
			};
		}
	}
}
