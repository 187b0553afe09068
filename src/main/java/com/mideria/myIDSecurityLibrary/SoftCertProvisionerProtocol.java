/*
 * Extends SoftCertSignerProtocol with provisioning operations: deleting certificates and private
 * keys, importing PKCS#12 data with a password, decrypting and unpadding data with a stored key or
 * raw RSA key bytes, and reading, writing or deleting a carrier private key by serial number.
 */
package com.mideria.myIDSecurityLibrary;

interface SoftCertProvisionerProtocol extends SoftCertSignerProtocol {

	boolean deleteAllCertificatesAndPrivateKeys();
	
	boolean deleteAllCertificatesAndPrivateKeysForIdentityAndBackwardCompatibleIdentity(
			String identityName, String backwardCompatibleIdentityName);
	
	boolean deleteCarrierKeyForSerialNum(String serialNum);

	byte[] decryptAndUnpadDataUsingKeyWithContainerIDAndIdentity(
			byte[] encryptedData, String containerID, String identityName);

	byte[] decryptAndUnpadDataUsingPrivateKeyData(byte[] encryptedData,
			byte[] rsaPrivate);
	
	byte[] getCarrierPrivateKey(String serialNum);
	
	boolean importPKCS12WithPasswordForDisplayNameContainerIdIdentityBackwardCompatibleIdentity(
			byte[] p12Data, String password, String p12Name, String containerID,
			String identityName, String backwardCompatibleIdentityName);
	
	boolean writeCarrierPrivateKeyForSerialNum(byte[] rkeyData, String serialNum);
}
