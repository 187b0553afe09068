/*
 * Carries the LibLoadState that caused a load failure; getState returns null when the exception
 * was built from a message alone.
 */
package com.lanrilor.crypto.openssl;

public class OpenSSLLoadException extends Exception {
	private LibLoadState mState = null;
	
	public OpenSSLLoadException(LibLoadState state) {
		super();
		mState = state;
	}

	public OpenSSLLoadException(LibLoadState state, Throwable e) {
		super(e);
		mState = state;
	}
	
	public OpenSSLLoadException(String detailedMessage) {
		super(detailedMessage);		
	}
	
	public LibLoadState getState() {
		return mState;
	}
	
}
