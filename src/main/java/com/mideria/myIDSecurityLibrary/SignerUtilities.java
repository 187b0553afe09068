package com.mideria.myIDSecurityLibrary;

import android.content.Context;

/**
 * Reads, for the signers, what the soft-cert identities map and key chain hold.
 */
final class SignerUtilities {

	private SignerUtilities() {
	}

	/**
	 * Adds every private-key item ID whose ID starts with the prefix, and the key chain's data of
	 * every certificate item ID with the prefix that the key chain holds.
	 */
	static void readAllIdsForIdentityMapPrefix(Context context, SoftCertSecureSigner.KeyItemIDsAndCertData keyItemIDsAndCertData,
			String prefix) {
		SoftCertIdentitiesMap identitiesMap = new SoftCertSecureSigner(null, context).createSoftCertIdentitiesMap();
		SoftCertIdentitiesMap.KeyAndCertificateItemIDs itemIDs = new SoftCertIdentitiesMap.KeyAndCertificateItemIDs();
		identitiesMap.getItemIDsForKeysAndCertificates(itemIDs);
		if (itemIDs.keyItemIDs != null) {
			for (String keyItemID : itemIDs.keyItemIDs) {
				if (keyItemID.startsWith(prefix)) {
					keyItemIDsAndCertData.keyItemIDs.add(keyItemID);
				}
			}
		}
		SoftCertFileKeyChain keyChain = SoftCertFileKeyChain.getSoftCertFileKeyChain();
		if (itemIDs.certificateItemIDs != null && keyChain != null) {
			for (String certificateItemID : itemIDs.certificateItemIDs) {
				byte[] certData = certificateItemID.startsWith(prefix) ? keyChain.getKeyChainItemForID(certificateItemID) : null;
				if (certData != null) {
					keyItemIDsAndCertData.certData.add(certData);
				}
			}
		}
	}
}
