/*
 * Signer for certificates held in the Android key chain, where nearly every operation answers with
 * a fixed value: PIN, password and touch checks return false, data and key reads return null, and
 * both existence checks return true for any identifier. The few real lookups go through the
 * identity maps with the "AKC" prefix, or through a new SoftCertSecureSigner for the unique store
 * ID. AndroidKeyChainProvisioner extends it and reuses mContext.
 */
package com.mideria.myIDSecurityLibrary;

import android.content.Context;

class AndroidKeyChainSigner implements SoftCertSignerProtocol
{
    AndroidKeyChainSigner(Context context)
    {
        mContext = context;
    }

    /**
     * Shared with the subclass, which passes it to each helper it builds.
     */
    final Context mContext;

    @Override
    public boolean authenticateWithSecurityOfficerPINAndThenSetUserPIN(String soPIN, String userPIN)
    {
        return false;
    }

    @Override
    public boolean canVerifyUsingTouchID()
    {
        return false;
    }

    @Override
    public byte[] decryptData(byte[] incomingData, String userIdent)
    {
        return null;
    }

    @Override
    public byte[] getPinPolicy()
    {
        return null;
    }

    /**
     * Reports a key for any identifier without looking it up.
     */
    @Override
    public boolean hasPrivateKeyForKeyIdent(String keyIdent)
    {
        return true;
    }

    @Override
    public boolean forSecurityOfficerChangeOldPINToNewPIN(String oldPIN, String newPIN)
    {
        return false;
    }

    @Override
    public String getContainerName(String keyIdent, String userIdent)
    {
        return "";
    }

    /**
     * Uses a signer built without an identity source, as the provisioner's carrier-key methods do.
     */
    @Override
    public String getUniqueIDForCredentialStoreWithIdentifier(String userIdent)
    {
        SoftCertSecureSigner softCertSecureSigner = new SoftCertSecureSigner(null, mContext);
        return softCertSecureSigner.getUniqueIDForCredentialStoreWithIdentifier(userIdent);
    }

    static final String UNIQUE_ID_ANDROID_KEY_CHAIN_IDENT = "AndroidKeyChain";

    /**
     * Counts certificate item IDs starting with "AKC"; a null or empty list gives 0. Example: IDs
     * "AKCa", "XYZb" and "AKCc" give 2.
     */
    protected int numberOfCertificates()
    {
        int ret = 0;
        SoftCertSecureSigner softCertSecureSigner = new SoftCertSecureSigner(null, mContext);
        SoftCertIdentitiesMap softCertIdentitiesMap = softCertSecureSigner.createSoftCertIdentitiesMap();
        SoftCertIdentitiesMap.KeyAndCertificateItemIDs keyAndCertificateItemIDs = new SoftCertIdentitiesMap.KeyAndCertificateItemIDs();
        softCertIdentitiesMap.getItemIDsForKeysAndCertificates(keyAndCertificateItemIDs);
        String[] array = keyAndCertificateItemIDs.certificateItemIDs;
        if (array != null && array.length != 0)
        {
            for (String certificateItemID : array) {
                if (certificateItemID.startsWith("AKC"))
                    ret++;
            }
        }

        return ret;
    }

    @Override
    public boolean isPINBlocked()
    {
        return false;
    }

    @Override
    public byte[] signData(byte[] incomingData, String userIdent)
    {
        return null;
    }

    @Override
    public boolean verifyUserPin(String PIN)
    {
        return false;
    }

    @Override
    public boolean verifyUsingTouchID()
    {
        return false;
    }

    @Override
    public void enableTouchID(boolean enable)
    {

    }

    @Override
    public boolean touchIDAllowed()
    {
        return false;
    }

    @Override
    public byte[] privateKeyDataForKeyIdent(String keyIdent)
    {
        return null;
    }

    @Override
    public boolean existsPassword()
    {
        return false;
    }

    @Override
    public boolean verifyPassword(String PIN, boolean changingPINMustBeTrue)
    {
        return false;
    }

    @Override
    public String remainingAttempts()
    {
        return null;
    }

    @Override
    public String remainingSecurityOfficerPINAttempts()
    {
        return null;
    }

    @Override
    public boolean hasCertificateForCertIdent(String certIdent)
    {
        return true;
    }

    @Override
    public void readAllKeyIDsAndCertData(SoftCertSecureSigner.KeyItemIDsAndCertData keyItemIDsAndCertData)
    {
        // Delegates with the "AKC" prefix, the same one numberOfCertificates filters on.
        SignerUtilities.readAllIdsForIdentityMapPrefix(mContext, keyItemIDsAndCertData, "AKC");
    }

    protected byte[] readCertificateForPrivateKeyItemID(String requiredPrivateKeyItemID)
    {
        return null;
    }

    /**
     * Always reports false and leaves the holder untouched.
     */
    @Override
    public boolean readKeyCertDataForContainerIDAndIdentity(SoftCertSecureSigner.KeyItemIDsAndCertData keyItemIDsAndCertData, String containerID, String displayIdentity)
    {
        return false;
    }

}
