package com.solrator.identityGuard.mobilesc.sdk.model;

/**
 * Detects signal loss by counting consecutive RSSI samples below the paired value, on a clamped
 * scale from -100 to 0.
 */
public class RssiFilter {

	private int count;
	private int lastSample;
	private int value;

	public RssiFilter() {
		reset(-100);
	}

	public RssiFilter(int initialValue) {
		reset(initialValue);
	}

	public synchronized int getValue() {
		return value;
	}

	/**
	 * Reset the internal value to the set value.
	 * 
	 * @param initialValue
	 *            -100 to 0
	 */
	public synchronized void reset(int initialValue) {
		// An initial value outside -100..0 is ignored silently, leaving value, lastSample and
		// count unchanged.
		if (initialValue >= -100 && initialValue <= 0) {
			value = initialValue;
			lastSample = Integer.MAX_VALUE; // unset sentinel value
			count = 0;
		}
	}

	/**
	 * Example: with value -60, the samples -70, -75, -80 give count 1, 2, 3, so the third call
	 * returns true. Any sample at or above -60 resets the count to 0.
	 */
	public synchronized boolean addSample(short rssiSample) {
		// Adjust the provided value to maintain -100 to 0 range.
		if (rssiSample < -100) {
			rssiSample = -100;
		} else if (rssiSample > 0) {
			rssiSample = 0;
		}

		lastSample = rssiSample;

		// Detect when we move away from the paired value.
		if (rssiSample < value) {
			count++;
		} else {
			count = 0;
		}

		// Three samples away from value is a disconnect
		return (count >= 3);
	}

	/** Raise the signal loss state if enough samples were seen in a row */
	public synchronized boolean isSignalLost() {
		// previous sample count could have been from distant samples
		if ((lastSample < value) && (++count >= 4)) {
			// reset for next disconnect
			lastSample = -100;
			count = 0;
			return true;
		} else {
			// no timeout.
			return false;
		}
	}

	public synchronized int getLastSample() throws IllegalStateException {
		if (lastSample == Integer.MAX_VALUE) {
			throw new IllegalStateException("No value yet");
		}
		return lastSample;
	}

}
