/*
 * Keeps the identities map and the key chain in step. Deletions drop entries from a map read fresh
 * from the key chain, remove each returned item ID from the key chain, and then save the map. A
 * carrier key goes into the key chain before the map records its item ID.
 */
package com.mideria.myIDSecurityLibrary;

import android.content.Context;

/**
 * Provisioner over the soft-cert key chain: removes certificates and keys from the identities
 * map (and their items from the key chain) and keeps the carrier private key of each serial
 * number.
 */
final class SoftCertSecureProvisioner extends SoftCertSecureSigner {

	/**
	 * A carrier key item ID is this prefix plus the serial number, so serial "1A" is stored as
	 * "CARRIER_KEY.1A".
	 */
	private static final String CARRIER_KEY_ITEM_PREFIX = "CARRIER_KEY.";

	SoftCertSecureProvisioner(SoftStoreIdentitySource identitySource, Context context) {
		super(identitySource, context);
	}

	/**
	 * Takes any number of item ID arrays and skips null ones. Each delete rewrites the key chain
	 * file. The result is only that of saving the map.
	 */
	private boolean deleteItemsAndSave(SoftCertIdentitiesMap identitiesMap, String[]... itemIDLists) {
		SoftCertFileKeyChain keyChain = SoftCertFileKeyChain.getSoftCertFileKeyChain();
		if (keyChain == null) {
			return false;
		}
		for (String[] itemIDs : itemIDLists) {
			if (itemIDs != null) {
				for (String itemID : itemIDs) {
					if (keyChain.hasKeyChainItemForID(itemID)) {
						keyChain.deleteKeyChainItemForID(itemID);
					}
				}
			}
		}
		return saveSoftCertIdentitiesMap(identitiesMap);
	}

	boolean deleteAllCertificatesAndPrivateKeys() {
		SoftCertIdentitiesMap identitiesMap = createSoftCertIdentitiesMap();
		// The map's delete returns the item IDs it dropped, and those are what get removed from
		// the key chain.
		return deleteItemsAndSave(identitiesMap, identitiesMap.deleteAllCertificatesAndPrivateKeys());
	}

	boolean deleteAllCertificatesAndPrivateKeysForIdentityAndBackwardCompatibleIdentity(String identityName,
			String backwardCompatibleIdentityName) {
		SoftCertIdentitiesMap identitiesMap = createSoftCertIdentitiesMap();
		String[] itemIDs = identitiesMap.deleteAllCertificatesAndPrivateKeysForIdentityName(identityName);
		// With no backward-compatible name, only the identity's own items are removed.
		String[] backwardCompatibleItemIDs = backwardCompatibleIdentityName == null ? null
				: identitiesMap.deleteAllCertificatesAndPrivateKeysForIdentityName(backwardCompatibleIdentityName);
		return deleteItemsAndSave(identitiesMap, itemIDs, backwardCompatibleItemIDs);
	}

	byte[] getCarrierPrivateKey(String serialNum) {
		SoftCertFileKeyChain keyChain = SoftCertFileKeyChain.getSoftCertFileKeyChain();
		String itemID = createSoftCertIdentitiesMap().getCarrierPrivateKeyItemIDForSerialNum(serialNum);
		// Null when no key chain is open or the map has no carrier key entry for this serial.
		return keyChain == null || itemID == null ? null : keyChain.getKeyChainItemForID(itemID);
	}

	boolean writeCarrierPrivateKeyForSerialNum(byte[] privateKeyData, String serialNum) {
		SoftCertFileKeyChain keyChain = SoftCertFileKeyChain.getSoftCertFileKeyChain();
		String itemID = CARRIER_KEY_ITEM_PREFIX + serialNum;
		// The map is changed only after the key chain write succeeds.
		if (keyChain == null || !keyChain.updateKeyChainItemForID(itemID, privateKeyData)) {
			return false;
		}
		SoftCertIdentitiesMap identitiesMap = createSoftCertIdentitiesMap();
		identitiesMap.replaceCarrierPrivateKeyItemIDForSerialNum(itemID, serialNum);
		return saveSoftCertIdentitiesMap(identitiesMap);
	}

	/**
	 * Removes the carrier key from the key chain; the map's entry then names no item, so
	 * getCarrierPrivateKey answers null.
	 */
	boolean deleteCarrierKeyForSerialNum(String serialNum) {
		SoftCertFileKeyChain keyChain = SoftCertFileKeyChain.getSoftCertFileKeyChain();
		String itemID = createSoftCertIdentitiesMap().getCarrierPrivateKeyItemIDForSerialNum(serialNum);
		if (keyChain == null) {
			return false;
		}
		// Counts as success when there is nothing to delete; otherwise returns the delete's
		// result.
		return itemID == null || !keyChain.hasKeyChainItemForID(itemID) || keyChain.deleteKeyChainItemForID(itemID);
	}
}
