package com.mideria.myIDSecurityLibrary;

import android.content.Context;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Signer over the soft-cert key chain: reads the identities map kept in the key chain and the
 * unique ID of each credential store.
 */
class SoftCertSecureSigner {

	/**
	 * Second part of the salt of the hashed PIN retry counts (see SoftCertSecureKeyChainPINRetry).
	 */
	static final byte[] SALT_PART2 = {0x4d, 0x79, 0x49, 0x44, 0x53, 0x61, 0x6c, 0x74};

	static final String IDENTITIES_MAP_ITEM_ID = "SOFT_CERT_IDENTITIES_MAP";
	private static final String UNIQUE_ID_ITEM_PREFIX = "UNIQUE_ID.";

	protected final SoftStoreIdentitySource mIdentitySource;
	protected final Context mContext;

	SoftCertSecureSigner(SoftStoreIdentitySource identitySource, Context context) {
		mIdentitySource = identitySource;
		mContext = context;
		if (context != null) {
			SoftCertFileKeyChain.setApplicationContext(context.getApplicationContext());
		}
	}

	/**
	 * The identities map as last saved in the key chain, or an empty one.
	 */
	SoftCertIdentitiesMap createSoftCertIdentitiesMap() {
		SoftCertIdentitiesMap identitiesMap = new SoftCertIdentitiesMap();
		SoftCertFileKeyChain keyChain = SoftCertFileKeyChain.getSoftCertFileKeyChain();
		if (keyChain != null) {
			byte[] data = keyChain.getKeyChainItemForID(IDENTITIES_MAP_ITEM_ID);
			if (data != null) {
				identitiesMap.deserialize(data);
			}
		}
		return identitiesMap;
	}

	boolean saveSoftCertIdentitiesMap(SoftCertIdentitiesMap identitiesMap) {
		SoftCertFileKeyChain keyChain = SoftCertFileKeyChain.getSoftCertFileKeyChain();
		byte[] data = identitiesMap.serialize();
		return keyChain != null && data != null && keyChain.updateKeyChainItemForID(IDENTITIES_MAP_ITEM_ID, data);
	}

	/**
	 * The ID made for this credential store on first asking and kept in the key chain; null while
	 * no key chain is open or the new ID cannot be kept.
	 */
	public String getUniqueIDForCredentialStoreWithIdentifier(String userIdent) {
		SoftCertFileKeyChain keyChain = SoftCertFileKeyChain.getSoftCertFileKeyChain();
		if (keyChain == null) {
			return null;
		}
		String itemID = UNIQUE_ID_ITEM_PREFIX + userIdent;
		byte[] uniqueID = keyChain.getKeyChainItemForID(itemID);
		if (uniqueID == null) {
			uniqueID = UUID.randomUUID().toString().getBytes(Charset.forName("UTF-8"));
			if (!keyChain.updateKeyChainItemForID(itemID, uniqueID)) {
				return null;
			}
		}
		return new String(uniqueID, Charset.forName("UTF-8"));
	}

	/**
	 * The private-key item IDs of a store and the certificates that go with them.
	 */
	static class KeyItemIDsAndCertData {
		final List<String> keyItemIDs = new ArrayList<String>();
		final List<byte[]> certData = new ArrayList<byte[]>();
	}
}
