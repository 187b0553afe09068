/*
 * Declares what a soft-cert signer must answer: PIN and security-officer PIN checks and changes,
 * attempt counts, Touch ID use, signing and decrypting data for a user identity, and lookups of
 * stored keys and certificates. It holds no state or call order of its own; implementations decide
 * how each call is met.
 */
package com.mideria.myIDSecurityLibrary;

/**
 * What a soft-cert signer answers: PIN and security-officer PIN checks, signing and decrypting
 * with a stored key, and the keys and certificates the store holds.
 */
interface SoftCertSignerProtocol {

	boolean authenticateWithSecurityOfficerPINAndThenSetUserPIN(String soPIN, String userPIN);

	boolean canVerifyUsingTouchID();

	byte[] decryptData(byte[] incomingData, String userIdent);

	byte[] getPinPolicy();

	boolean hasPrivateKeyForKeyIdent(String keyIdent);

	boolean forSecurityOfficerChangeOldPINToNewPIN(String oldPIN, String newPIN);

	String getContainerName(String keyIdent, String userIdent);

	String getUniqueIDForCredentialStoreWithIdentifier(String userIdent);

	boolean isPINBlocked();

	byte[] signData(byte[] incomingData, String userIdent);

	boolean verifyUserPin(String PIN);

	boolean verifyUsingTouchID();

	void enableTouchID(boolean enable);

	boolean touchIDAllowed();

	byte[] privateKeyDataForKeyIdent(String keyIdent);

	boolean existsPassword();

	boolean verifyPassword(String PIN, boolean changingPINMustBeTrue);

	/**
	 * The remaining attempt count comes back as a string, not a number.
	 */
	String remainingAttempts();

	/**
	 * Like remainingAttempts, the count is a string.
	 */
	String remainingSecurityOfficerPINAttempts();

	boolean hasCertificateForCertIdent(String certIdent);

	void readAllKeyIDsAndCertData(SoftCertSecureSigner.KeyItemIDsAndCertData keyItemIDsAndCertData);

	/**
	 * Unlike readAllKeyIDsAndCertData, narrows the read to one container and display identity and
	 * reports success as a boolean.
	 */
	boolean readKeyCertDataForContainerIDAndIdentity(SoftCertSecureSigner.KeyItemIDsAndCertData keyItemIDsAndCertData,
			String containerID, String displayIdentity);
}
