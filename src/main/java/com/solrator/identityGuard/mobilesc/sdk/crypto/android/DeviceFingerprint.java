/*
 * Collects device identifiers (Android ID, serial, IMEI, manufacturer, model, product) once in the
 * constructor, keeping each as a string plus its bytes, or nulling both when it is unavailable or
 * rejected. A usage array of flags chooses which identifiers to use. applyUsage joins the chosen
 * identifiers that are present, in a fixed order, into the usage block. buildUsage makes a flag
 * array that enables every identifier that was obtained. getSlot maps the Android ID to 0-3.
 * getUsage and getUsageBlock return null until buildUsage or applyUsage has run.
 */
package com.solrator.identityGuard.mobilesc.sdk.crypto.android;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.solrator.identityGuard.mobilesc.sdk.crypto.common.ByteArrays;

import java.lang.reflect.Method;
import java.math.BigInteger;

/**
 * Generates a fingerprint of the device this code is running on.
 * 
 */
public class DeviceFingerprint {

	/**
	 * Concatenated bytes of the selected identifiers, built by applyUsage; null until it runs.
	 */
	private byte[] usageBlock;

	/**
	 * Flag array last passed to applyUsage: byte 0 is the version and must be 1, and bytes 1 to 6
	 * select Android ID, serial, IMEI, manufacturer, model and product, in that order.
	 */
	private byte[] usage;

	/**
	 * Zero-length array used to reject an Android ID whose byte form is empty.
	 */
	private static final byte [] EMPTY = new byte[] {
	};

	private String androidIdString;

	private String serialString;

	private String imeiString;

	private String manufacturerString;

	private String modelString;

	private String productString;

	private byte[] androidIdBytes;

	private byte[] serialBytes;

	private byte[] imeiBytes;

	private byte[] manufacturerBytes;

	private byte[] modelBytes;

	private byte[] productBytes;

	/**
	 * Constructor.
	 * 
	 * @param context
	 *            An Android context.
	 */
	public DeviceFingerprint(Context context) {

		/** Get android id */
		try {
			androidIdString = Settings.Secure.getString(context.getContentResolver(),
				Settings.Secure.ANDROID_ID);
			// Every identifier below follows the same rule: the string and its bytes are kept
			// together, or both set to null when the value is missing, empty, rejected, or its
			// lookup throws; applyUsage relies on the null byte field to skip it.
			if (androidIdString != null) {
				androidIdBytes = ByteArrays.toBytes(androidIdString);
				if (androidIdBytes.length == 0) {
					androidIdString = null;
					androidIdBytes = null;
				}
				// An Android ID whose bytes are all zero is treated as unavailable.
				if (ByteArrays.allBytesEqual(androidIdBytes, (byte) 0) || ByteArrays.equalBytes(androidIdBytes, EMPTY)) {
					androidIdString = null;
					androidIdBytes = null;
				}
			}
		} catch (Exception ex) {
			androidIdString = null;
			androidIdBytes = null;
		}

		/** Get serial number */
		try {
			String sn = null;
			// Below API 26 the serial is first read from the ro.serialno system property through
			// reflection, because SystemProperties is not part of the public SDK.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
				Class<?> systemProperties = Class
					.forName("android.os.SystemProperties");
				Method method = systemProperties
					.getMethod("get", String.class);
				Object[] params = new Object[] { "ro.serialno" };
				sn = (String) method.invoke(systemProperties, params);
			}
			serialString = Build.SERIAL;
			// Build.SERIAL wins over the property unless it is null or "unknown" in any letter
			// case; for example SERIAL "unknown" with property "R58M" leaves sn as "R58M".
			if (serialString != null && !serialString.equalsIgnoreCase("unknown")) {
				sn = serialString;
			}
			serialString = sn;
			
			if (serialString != null) {
				serialBytes = serialString.getBytes("UTF-8");
				if (serialBytes.length == 0) {
					serialString = null;
					serialBytes = null;
				}
				// A serial made only of ASCII '0' characters, such as "0000", counts as
				// unavailable; the IMEI below gets the same check.
				if (ByteArrays.allBytesEqual(serialBytes, (byte) '0')) {
					serialString = null;
					serialBytes = null;
				}
			}
		} catch (Exception ex) {
			serialString = null;
			serialBytes = null;
		}

		/** Get IMEI Number */
		try {
			TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
			// getDeviceId can throw a SecurityException without the phone-state permission, or
			// return null; either way both IMEI fields end up null.
			imeiString = tm.getDeviceId();
			if (imeiString != null) {
				imeiBytes = imeiString.getBytes("UTF-8");
				if (imeiBytes.length == 0) {
					imeiString = null;
					imeiBytes = null;
				}
				if (ByteArrays.allBytesEqual(imeiBytes, (byte) '0')) {
					imeiString = null;
					imeiBytes = null;
				}
			}
		} catch (Exception ex) {
			imeiString = null;
			imeiBytes = null;
		}

		/** Get manufacturer string. */
		try {
			// Manufacturer, model and product drop out only when null or empty; they get no
			// all-zero check.
			manufacturerString = Build.MANUFACTURER;
			if (manufacturerString != null) {
				manufacturerBytes = manufacturerString.getBytes("UTF-8");
				if (manufacturerBytes.length == 0) {
					manufacturerString = null;
					manufacturerBytes = null;
				}
			}
		} catch (Exception ex) {
			manufacturerString = null;
			manufacturerBytes = null;
		}

		/** Get model number */
		try {
			modelString = Build.MODEL;
			if (modelString != null) {
				modelBytes = modelString.getBytes("UTF-8");
				if (modelBytes.length == 0) {
					modelString = null;
					modelBytes = null;
				}
			}
		} catch (Exception ex) {
			modelString = null;
			modelBytes = null;
		}

		/** Get possible product number. */
		try {
			productString = Build.PRODUCT;
			if (productString != null) {
				productBytes = productString.getBytes("UTF-8");
				if (productBytes.length == 0) {
					productString = null;
					productBytes = null;
				}
			}
		} catch (Exception ex) {
			productString = null;
			productBytes = null;
		}
	}

	/**
	 * Gets the slot index (0-3) derived from the Android ID.
	 * 
	 * @return the Android ID modulo 4, or 1 if there is no Android ID.
	 */
	public int getSlot() {
		int result;
		// The Android ID is parsed as hexadecimal, so only its low two bits matter: an ID ending
		// in "b" (11) gives slot 3, and a missing ID gives 1 mod 4 = 1. DeviceKeyManager uses the
		// slot to place salt bytes in its stored parts.
		if (androidIdString == null) {
			result = (BigInteger.ONE.mod(BigInteger.valueOf(4))).intValue();
		} else {
			result = (new BigInteger(androidIdString, 16)
				.mod(BigInteger.valueOf(4))).intValue();
		}
		return result;
	}

	public void applyUsage(byte[] defaultUsage) {
		// The array must be at least 7 bytes long, with version 1 in byte 0; any other version
		// throws.
		if (defaultUsage[0] != 1) {
			throw new RuntimeException("Unknown usage version "
				+ defaultUsage[0]);
		}
		boolean aid = false;
		boolean serial = false;
		boolean imei = false;
		boolean manufacturer = false;
		boolean model = false;
		boolean product = false;
		int len = 0;
		// A flag takes effect only if its identifier is also present now, so a stored flag for an
		// identifier that has since gone is skipped without error and changes the block.
		if (defaultUsage[1] == 1 && androidIdBytes != null) {
			aid = true;
			len += androidIdBytes.length;
		}
		if (defaultUsage[2] == 1 && serialBytes != null) {
			serial = true;
			len += serialBytes.length;
		}
		if (defaultUsage[3] == 1 && imeiBytes != null) {
			imei = true;
			len += imeiBytes.length;
		}
		if (defaultUsage[4] == 1 && manufacturerBytes != null) {
			manufacturer = true;
			len += manufacturerBytes.length;
		}
		if (defaultUsage[5] == 1 && modelBytes != null) {
			model = true;
			len += modelBytes.length;
		}
		if (defaultUsage[6] == 1 && productBytes != null) {
			product = true;
			len += productBytes.length;
		}
		// Example: with only serial "AB12" (4 bytes) and model "X1" (2 bytes) enabled, len is 6
		// and the block is the serial bytes followed by the model bytes.
		byte[] ubk = new byte[len];
		int offset = 0;
		if (aid) {
			System.arraycopy(androidIdBytes, 0, ubk, offset,
				androidIdBytes.length);
			offset += androidIdBytes.length;
		}
		if (serial) {
			System.arraycopy(serialBytes, 0, ubk, offset, serialBytes.length);
			offset += serialBytes.length;
		}
		if (imei) {
			System.arraycopy(imeiBytes, 0, ubk, offset, imeiBytes.length);
			offset += imeiBytes.length;
		}
		if (manufacturer) {
			System.arraycopy(manufacturerBytes, 0, ubk, offset,
				manufacturerBytes.length);
			offset += manufacturerBytes.length;
		}
		if (model) {
			System.arraycopy(modelBytes, 0, ubk, offset, modelBytes.length);
			offset += modelBytes.length;
		}
		if (product) {
			System.arraycopy(productBytes, 0, ubk, offset, productBytes.length);
			offset += productBytes.length;
		}
		// The caller's array is stored by reference, so later changes to it show through getUsage.
		this.usage = defaultUsage;
		this.usageBlock = ubk;
	}

	public byte[] getUsage() {
		return usage;
	}

	public void buildUsage () {
		// 16-byte layout: version, six identifier flags, then reserved zeros that applyUsage never
		// reads.
		byte[] defaultUsage = new byte[]{
			1, // Usage version
			0, // Android id
			0, // Serial
			0, // IMEI
			0, // Manufacturer
			0, // Model
			0, // Product
			0, // Reserved
			0, 0, 0, 0, 0, 0, 0, 0
		};
		// Enables each identifier that was obtained, so a new key draws on every readable
		// identifier.
		defaultUsage[1] = (androidIdBytes != null) ? (byte) 1 : (byte) 0;
		defaultUsage[2] = (serialBytes != null) ? (byte) 1 : (byte) 0;
		defaultUsage[3] = (imeiBytes != null) ? (byte) 1 : (byte) 0;
		defaultUsage[4] = (manufacturerBytes != null) ? (byte) 1 : (byte) 0;
		defaultUsage[5] = (modelBytes != null) ? (byte) 1 : (byte) 0;
		defaultUsage[6] = (productBytes != null) ? (byte) 1 : (byte) 0;
		applyUsage(defaultUsage);
	}
	public byte[] getUsageBlock() {
		return usageBlock;
	}
}
