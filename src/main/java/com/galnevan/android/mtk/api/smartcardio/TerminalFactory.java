package com.galnevan.android.mtk.api.smartcardio;

import com.galnevan.android.mtk.api.mtksmartcardio.MTKTerminals;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;

/**
 * The Mobile Toolkit counterpart of the TerminalFactory class.
 * <p>
 * Every factory lookup returns the same singleton TerminalFactory,
 * which maps to the Mobile Toolkit PCSC implementation.
 * 
 */
public final class TerminalFactory {
	
	/**
	 * Returns the default factory.
	 * @return The default factory.
	 */
	public static TerminalFactory getDefault() {
		return defaultFactory;
	}
	
	/**
	 * @return The default TerminalFactory type.
	 */
	public static String getDefaultType() {
		return DEFAULT_FACTORY_TYPE;
	}
	
	/**
	 * @param type TerminalFactory type.
	 * @param params Parameters for the TerminalFactory.
	 * 
	 * @return The default (only) TerminalFactory.
	 */
	public static TerminalFactory getInstance(String type, 
			Object params) throws NoSuchAlgorithmException {
		// The type and params are ignored and no exception is thrown, whatever is passed.
		return defaultFactory;
	}
	
	/**
	 * @param type TerminalFactory type.
	 * @param params Parameters for the TerminalFactory.
	 * @param provider Name of the security provider to use.
	 * 
	 * @return The default (only) TerminalFactory.
	 */
	public static TerminalFactory getInstance(
			String type, Object params, String provider) throws NoSuchAlgorithmException, 
					NoSuchProviderException {
		// The provider name is ignored as well; this never throws NoSuchProviderException.
		return defaultFactory;
	}
	
	/**
	 * @param type TerminalFactory type.
	 * @param params Parameters for the TerminalFactory.
	 * @param provider The security provider to use.
	 * 
	 * @return The default (only) TerminalFactory.
	 */
	public static TerminalFactory getInstance(String type, 
			Object params, Provider provider) throws NoSuchAlgorithmException {
		// The given Provider object is also ignored; every call returns the one shared instance.
		return defaultFactory;
	}

	/**
	 * @return The Security Provider for this TerminalFactory; always null.
	 */
	public Provider getProvider() {
		return null;
	}
	
	/**
	 * @return The default TerminalFactory type.
	 */
	public String getType() {
		return DEFAULT_FACTORY_TYPE;
	}

	/**
	 * Returns smart card terminals.
	 * 
	 * @return Smart card terminals.
	 */
	public CardTerminals terminals() {
		// A fresh lookup on every call. The shared factory holds no terminals itself, so what
		// comes back depends on MTKTerminals.
		return MTKTerminals.getFactory().engineTerminals();
	}
	
	public String toString() {
		return DEFAULT_FACTORY_TYPE;
	}
	
	private static final String DEFAULT_FACTORY_TYPE = "Example Vendor Toolkit PCSC";
	/**
	 * Created when the class loads; every getDefault and getInstance call returns this one object.
	 */
	private static final TerminalFactory defaultFactory = new TerminalFactory();
}
