/*
 * Pairs each library-load outcome with a fixed int code in value.
 */
package com.lanrilor.crypto.openssl;

public enum LibLoadState {
	LIB_LOAD_EXCEPTION(-3),
	OPENSSL_FAILURE(-2),
	ARMV7_FAILURE(-1),
	ARMV7_SUCCESS(0),
	OPENSSL_SUCCESS(1);

	public final int value;

	LibLoadState(int value) {
		this.value = value;
	}
}
