package com.mideria.myIDSecurityLibrary;

import android.util.Log;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

class SoftCertSecureKeyChainPINRetry {

	private final static int DEFAULT_PIN_RETRY_COUNT = 5;
	private final static int DEFAULT_SOPIN_RETRY_COUNT = 10;
	private final static int MAX_RETRY_COUNT = 10;
	private Map<String, Integer> mHashedRetryCounts;
	private SoftStoreIdentitySource mOldIdentitySource;
	private String mAndroidId;

	private final static String PIN_RETRY_COUNT = "dszGc7rMwcFotJZ1mU1u";
	private final static String SOPIN_RETRY_COUNT = "hwlk5uiE7ScvBqpHked6";

	public SoftCertSecureKeyChainPINRetry(final SoftStoreIdentitySource oldIdentitySource, final String androidId){
		mOldIdentitySource = oldIdentitySource;
		mAndroidId = androidId;
	}

    private String createHashedVersion(int decodedValue, String pin){
		// build up the pre-hash buffer from the decoded count and a salt derived from the PIN
		byte[] preHashBuffer = new byte[32];
		byte[] countBytes = Integer.toString(decodedValue).getBytes(Charset.forName("UTF-8"));
		int maxBytes = 8;
		if (countBytes.length < maxBytes)
			maxBytes = countBytes.length;
		System.arraycopy(countBytes, 0, preHashBuffer, 0, maxBytes);
		System.arraycopy(createPINRetrySalt(pin), 0, preHashBuffer, 8, 24);

		// now create a SHA-256 hash of the pre-hash buffer
		StringBuffer hexString = new StringBuffer();
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			byte[] hashedBytes = digest.digest(preHashBuffer);
			for (byte hashByte : hashedBytes) {

				String hex = Integer.toHexString(0xff & hashByte);
				if (hex.length() == 1)
					hexString.append("0");
				hexString.append(hex);
			}
		} catch (Exception e) {
			MyIDSecurityLibraryPrivate.log(Log.ERROR, "createHashedVersion: Caught exception: " + e.getMessage());
			return null;
		}

		// return the hash to the caller
		return hexString.toString();
	}

	private byte[] createPINRetrySalt(String PIN) {
		byte[] pinRetrySalt = new byte[24];

		// first the android id, decoded from hex straight into the salt
		int destPos = 0;
		try {
			int androidPos = 0;
			int androidIDInc = 2;
			while (androidPos < mAndroidId.length()) {
				String hexValue = mAndroidId.substring(androidPos,
						(androidPos + androidIDInc) <= mAndroidId.length() ? (androidPos + androidIDInc)
								: mAndroidId.length());
				if ((hexValue == null) || (hexValue.length() == 0))
					break;
				pinRetrySalt[destPos++] = (byte) Integer.parseInt(hexValue, 16);
				androidPos += androidIDInc;
			}
		} catch (IndexOutOfBoundsException ioobe) {
			// an over-long android id stops the copy, the bytes decoded so far are kept
		}
		int srcPos = 0;

		// next salt part 2
		destPos = 8;
		System.arraycopy(SoftCertSecureSigner.SALT_PART2, srcPos, pinRetrySalt, destPos, 8);

		// finally the PIN value itself (truncated to 8 bytes)
		destPos = 16;
		byte[] pinBytes = PIN.getBytes(Charset.forName("UTF-8"));
		srcPos = 0;
		int maxBytes = 8;
		if (pinBytes.length < maxBytes)
			maxBytes = pinBytes.length;
		System.arraycopy(pinBytes, srcPos, pinRetrySalt, destPos, maxBytes);

		// return the salt to the caller
		return pinRetrySalt;
	}

	private int decodePINRetryCount(String hashedCount, String pin) {
		// if we haven't already done so create a lookup map of the hashed values for the retry count and the maximum number of retries
		if (mHashedRetryCounts == null) {
			mHashedRetryCounts = new HashMap<String, Integer>();
			for (int iCount = 1; iCount <= MAX_RETRY_COUNT; ++iCount) {
				String hashedVersion = createHashedVersion(iCount, pin);
				if ((hashedVersion == null) || (hashedVersion.length() == 0))
					MyIDSecurityLibraryPrivate.log(Log.ERROR, "decodePINRetryCount: Failed to create hash value");
				mHashedRetryCounts.put(hashedVersion, iCount);
			}
		}

		// now use our lookup map to detect which count this hashed version matches
		Integer countValue = mHashedRetryCounts.get(hashedCount);
		int decodedRetryCount = ((countValue == null) ? 0 : countValue);

		// return the decoded count to the caller
		return decodedRetryCount;
	}

	private int decodePINRetryCountWithRehashing(final String hashedCount, String pin) {
		int decodedRetryCount = decodePINRetryCount(hashedCount, pin);

		// if we didn't have an entry then we may indicate a new PIN value - clear out our current count and redo the hashing
		// this is only done the once in theory
		if (decodedRetryCount == 0){
			mHashedRetryCounts = null;
			decodedRetryCount = decodePINRetryCount(hashedCount, pin);
		}

		return decodedRetryCount;
	}

	private boolean setPINRetryCount(int newRetryCount, String pin){
		return writeToSecureKeyChain(PIN_RETRY_COUNT, newRetryCount, pin);
	}

	private boolean setSecurityOfficerPINRetryCount(int newRetryCount, String pin){
		return writeToSecureKeyChain(SOPIN_RETRY_COUNT, newRetryCount, pin);
	}

	private boolean writeToSecureKeyChain(final String keyChainID, int newRetryCount, String pin){
		SoftCertFileKeyChain fileKeyChain = SoftCertFileKeyChain.getSoftCertFileKeyChain();
		if (fileKeyChain == null)
			return false;
		String hashedCount = createHashedVersion(newRetryCount, pin);
		boolean success = false;
		if ((hashedCount != null) && (hashedCount.length() > 0))
			success = fileKeyChain.updateKeyChainItemForID(keyChainID, hashedCount.getBytes(Charset.forName("UTF-8")));
		else
			MyIDSecurityLibraryPrivate.log(Log.ERROR, "writeToSecureKeyChain: hashedCount doesn't contain a valid value");
		return success;
	}

	public boolean clearPINRetryCount(){
		// clear down our current lookup
		mHashedRetryCounts = null;

		// remove the existing value if present
		SoftCertFileKeyChain fileKeyChain = SoftCertFileKeyChain.getSoftCertFileKeyChain();
		if (fileKeyChain == null)
			return false;
		boolean success = true;
		if (fileKeyChain.hasKeyChainItemForID(PIN_RETRY_COUNT))
			success = fileKeyChain.deleteKeyChainItemForID(PIN_RETRY_COUNT);

		// return the result to the caller
		return success;
	}

	public boolean clearSecurityOfficerPINRetryCount(){
		// clear down our current lookup
		mHashedRetryCounts = null;

		// remove the existing value if present
		SoftCertFileKeyChain fileKeyChain = SoftCertFileKeyChain.getSoftCertFileKeyChain();
		if (fileKeyChain == null)
			return false;
		boolean success = true;
		if (fileKeyChain.hasKeyChainItemForID(SOPIN_RETRY_COUNT))
			success = fileKeyChain.deleteKeyChainItemForID(SOPIN_RETRY_COUNT);

		// return the result to the caller
		return success;
	}

	public void decrementPINRetryCount(String pin) {
		int retryCount = getPINRetryCount(pin);
		if (retryCount > 0){
			--retryCount;
			setPINRetryCount(retryCount, pin);
		}
	}

	public void decrementSecurityOfficerPINRetryCount(String pin) {
		int retryCount = getSecurityOfficerPINRetryCount(pin);
		if (retryCount > 0){
			--retryCount;
			setSecurityOfficerPINRetryCount(retryCount, pin);
		}
	}

	public int getPINRetryCount(String pin){
		// first attempt to get the hashed version of the retry count from the new keychain
		SoftCertFileKeyChain fileKeyChain = SoftCertFileKeyChain.getSoftCertFileKeyChain();
		if (fileKeyChain == null)
			return 0;
		int retryCount = 0;
		byte[] hashedBytes = fileKeyChain.getKeyChainItemForID(PIN_RETRY_COUNT);
		if (hashedBytes == null) {
			MyIDSecurityLibraryPrivate.log(Log.DEBUG, "getPINRetryCount: No PIN retry count in new key chain");
			retryCount = 0;
		} else
			// we have a hashed version here so obtain the actual count value from it
			retryCount = decodePINRetryCountWithRehashing(new String(hashedBytes, Charset.forName("UTF-8")), pin);
		return retryCount;
	}

	public int getSecurityOfficerPINRetryCount(String pin){
		// first attempt to get the hashed version of the retry count from the new keychain
		SoftCertFileKeyChain fileKeyChain = SoftCertFileKeyChain.getSoftCertFileKeyChain();
		if (fileKeyChain == null)
			return 0;
		int retryCount = 0;
		byte[] hashedBytes = fileKeyChain.getKeyChainItemForID(SOPIN_RETRY_COUNT);
		if (hashedBytes == null) {
			MyIDSecurityLibraryPrivate.log(Log.DEBUG, "getSecurityOfficerPINRetryCount: No SOPIN retry count in new key chain applying migration");
			// no count stored yet, so start from the default count
			if (resetSecurityOfficerPINRetryCount(pin))
				retryCount = DEFAULT_SOPIN_RETRY_COUNT;
		} else
			// we have a hashed version here so obtain the actual count value from it
			retryCount = decodePINRetryCountWithRehashing(new String(hashedBytes, Charset.forName("UTF-8")), pin);
		return retryCount;
	}

	public boolean isPINBlocked(String pin){
		return (getPINRetryCount(pin) < 1);
	}

	public boolean isSecurityOfficerPINLocked(String pin) {
		return (getSecurityOfficerPINRetryCount(pin) < 1);
	}

	public boolean resetPINRetryCount(String pin) {
		return setPINRetryCount(DEFAULT_PIN_RETRY_COUNT, pin);
	}

	public boolean resetSecurityOfficerPINRetryCount(String pin){
		return setSecurityOfficerPINRetryCount(DEFAULT_SOPIN_RETRY_COUNT, pin);
	}

}
