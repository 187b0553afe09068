package com.mideria.myIDSecurityLibrary;

import android.content.Context;

import java.util.Arrays;
import java.util.List;

/**
 * Names and records the certificates a provisioner installs, in the soft-cert identities map.
 */
final class ProvisionerUtilities {

	private ProvisionerUtilities() {
	}

	/**
	 * The container name, followed by the certificate serial number when known; a number is added
	 * while the prefixed name is already a certificate item ID of the map.
	 */
	static String getDisplayName(Context context, String prefix, String certificateSerialNumber, String containerName,
			String identityName) {
		String baseName = containerName == null || containerName.isEmpty() ? identityName : containerName;
		if (certificateSerialNumber != null) {
			baseName = baseName + " " + certificateSerialNumber;
		}
		SoftCertIdentitiesMap.KeyAndCertificateItemIDs itemIDs = new SoftCertIdentitiesMap.KeyAndCertificateItemIDs();
		new SoftCertSecureSigner(null, context).createSoftCertIdentitiesMap().getItemIDsForKeysAndCertificates(itemIDs);
		List<String> certificateItemIDs = itemIDs.certificateItemIDs == null ? Arrays.<String>asList()
				: Arrays.asList(itemIDs.certificateItemIDs);
		String displayName = baseName;
		for (int number = 2; certificateItemIDs.contains(prefix + displayName); number++) {
			displayName = baseName + " (" + number + ")";
		}
		return displayName;
	}

	/**
	 * Records the installed item as the certificate and the private key of the container in the
	 * identity, and saves the map.
	 */
	static boolean writeToMaps(Context context, String certificateSerialNumber, String displayName, String itemID,
			String containerID, String identityName) {
		SoftCertSecureSigner signer = new SoftCertSecureSigner(null, context);
		SoftCertIdentitiesMap identitiesMap = signer.createSoftCertIdentitiesMap();
		identitiesMap.replaceCertificateItemIDForContainerIDIdentityName(itemID, containerID, identityName);
		identitiesMap.replacePrivateKeyItemIDForContainerIDIdentityName(itemID, containerID, identityName);
		return signer.saveSoftCertIdentitiesMap(identitiesMap);
	}
}
