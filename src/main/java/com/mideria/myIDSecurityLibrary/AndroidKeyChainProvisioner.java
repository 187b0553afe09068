/*
 * Installs a PKCS#12 certificate and key into the Android KeyChain through the system install
 * screen, then records it in the library's maps. Carrier-key and delete operations are passed to a
 * new SoftCertSecureProvisioner each time, and private-key decryption goes to OpenSSL-based
 * helpers. Import blocks: it reads the certificate serial number from the PKCS#12 and shows the
 * install UI through the HostThreadWrapper host. It then waits on this object's monitor until
 * installationActivityFinished, registered as the installation listener, stores the result code
 * and notifies. The import call must therefore not run on the thread that delivers
 * installationActivityFinished.
 */
package com.mideria.myIDSecurityLibrary;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.security.KeyChain;
import android.util.Log;

import com.mideria.mcm.HostThreadWrapper;
import com.mideria.mcm.InstallationActivityListener;

final class AndroidKeyChainProvisioner extends AndroidKeyChainSigner implements InstallationActivityListener, SoftCertProvisionerProtocol
{
    /**
     * Written by installationActivityFinished under this object's lock and read once the wait loop
     * has ended.
     */
    private int mInstallationResultCode;
    private boolean mInstallationFinished;
    private static final String EXTRA_PKCS12_PASSWORD = "PKCS12_PASSWORD";

    public AndroidKeyChainProvisioner(Context context)
    {
        super(context);
    }

    @Override
    public byte[] decryptAndUnpadDataUsingKeyWithContainerIDAndIdentity(byte[] encryptedData, String containerIdent, String userIdent)
    {
        return null;
    }

    @Override
    public byte[] decryptAndUnpadDataUsingPrivateKeyData(byte[] encryptedData, byte[] privateKeyData)
    {
        // Null key data is logged and returns null without calling OpenSSL.
        if (privateKeyData == null)
        {
            MyIDSecurityLibraryPrivate.log(Log.ERROR,"decryptAndUnpadDataUsingPrivateKeyData: Private key data is empty");
            return null;
        }
        AndroidSignerOperationsWithOpenSSL signerOperationsWithOpenSSL = new AndroidSignerOperationsWithOpenSSL();
        return signerOperationsWithOpenSSL.decryptAndUnpadDataWithPrivateKey(encryptedData, privateKeyData);
    }

    @Override
    public boolean deleteAllCertificatesAndPrivateKeys()
    {
        // Each delete builds a fresh SoftStoreIdentitySource, while the carrier-key methods below
        // pass a null identity source.
        SoftStoreIdentitySource softStoreIdentitySource = new SoftStoreIdentitySource();
        SoftCertSecureProvisioner softCertSecureProvisioner = new SoftCertSecureProvisioner(softStoreIdentitySource, mContext);
        return softCertSecureProvisioner.deleteAllCertificatesAndPrivateKeys();
    }

    @Override
    public boolean deleteAllCertificatesAndPrivateKeysForIdentityAndBackwardCompatibleIdentity(String requiredIdent, String requiredBackwardCompatibleIdent)
    {
        SoftStoreIdentitySource softStoreIdentitySource = new SoftStoreIdentitySource();
        SoftCertSecureProvisioner softCertSecureProvisioner = new SoftCertSecureProvisioner(softStoreIdentitySource, mContext);
        return softCertSecureProvisioner.deleteAllCertificatesAndPrivateKeysForIdentityAndBackwardCompatibleIdentity(requiredIdent, requiredBackwardCompatibleIdent);
    }

    @Override
    public boolean deleteCarrierKeyForSerialNum(String carrierSerialNum)
    {
        SoftCertSecureProvisioner softCertSecureProvisioner = new SoftCertSecureProvisioner(null, mContext);
        return softCertSecureProvisioner.deleteCarrierKeyForSerialNum(carrierSerialNum);
    }

    @Override
    public byte[] getCarrierPrivateKey(String requiredCertSerialNum)
    {
        SoftCertSecureProvisioner softCertSecureProvisioner = new SoftCertSecureProvisioner(null, mContext);
        return softCertSecureProvisioner.getCarrierPrivateKey(requiredCertSerialNum);
    }

    @Override
    public boolean importPKCS12WithPasswordForDisplayNameContainerIdIdentityBackwardCompatibleIdentity(byte[] pkcs12Data,
                                                                                                       String password,
                                                                                                       String containerName,
                                                                                                       String displayIdent,
                                                                                                       String ident,
                                                                                                       String backwardCompatIdent)
    {
        boolean ret = false;
        HostThreadWrapper hostThreadWrapper = HostThreadWrapper.getInstance();
        hostThreadWrapper.addInstallationListener(this);

        try
        {
            // The install intent is created only to probe for KeyChain support; any exception
            // makes the import return false before anything is shown.
            KeyChain.createInstallIntent();
        }
        catch (Exception e)
        {
            MyIDSecurityLibraryPrivate.log(Log.ERROR, "Import of PKCS#12 to Android Key Chain is not supported on this device");
            return ret;
        }
        // Calculate the certificate serial number
        String certificateSerialNumber = null;
        AndroidSignerOperationsWithOpenSSL androidSignerOperationsWithOpenSSL = new AndroidSignerOperationsWithOpenSSL();
        AndroidSignerOperationsWithOpenSSL.CertificateAndPrivateKeyResults certificateAndPrivateKeyResults =
                new AndroidSignerOperationsWithOpenSSL.CertificateAndPrivateKeyResults();
        // If extraction fails, the serial number stays null and is still passed on to
        // getDisplayName and writeToMaps.
        if (androidSignerOperationsWithOpenSSL.extractContentsOfPKCS12WithPasswordReturningCertificateAndPrivateKey(
                pkcs12Data, password, certificateAndPrivateKeyResults))
        {
            certificateSerialNumber = androidSignerOperationsWithOpenSSL.serialNumberOfCertificate(certificateAndPrivateKeyResults.certificateData);
        }
        // Zero out private key
        if (certificateAndPrivateKeyResults.privateKeyData != null)
        {
            // Only the serial number is needed from the extraction, so the key bytes are
            // overwritten to keep a plain copy from lingering in this array.
            for (int i = 0; i < certificateAndPrivateKeyResults.privateKeyData.length; i++)
            {
                certificateAndPrivateKeyResults.privateKeyData[i] = 0;
            }
        }

        String displayName = ProvisionerUtilities.getDisplayName(mContext, "AKC", certificateSerialNumber, containerName, ident);
        // The container ID is the display name with the same "AKC" prefix; for example, a display
        // name of "Card" gives "AKCCard".
        String innerContainerID = "AKC" + displayName;
        // The bundle hands the raw PKCS#12, its password and the display name to the host's
        // install screen.
        Bundle bundle = new Bundle();
        bundle.putByteArray("PKCS12", pkcs12Data);
        bundle.putString(EXTRA_PKCS12_PASSWORD, password);
        bundle.putString("name", displayName);
        synchronized (this)
        {
            // Reset inside the lock before the installation UI is shown, so a finish reported
            // before the wait begins is kept and ends the wait.
            mInstallationFinished = false;
        }
        // Returns before the user finishes; the outcome arrives through
        // installationActivityFinished.
        HostThreadWrapper.getInstance().getHost().showProgressView(bundle);

        synchronized (this)
        {
            // The flag is rechecked after every wake-up, so spurious wake-ups and swallowed
            // interrupts keep the thread waiting until the result arrives.
            while (!mInstallationFinished)
            {
                try
                {
                    wait();
                }
                catch (InterruptedException e)
                {
                }
            }
        }

        // Only RESULT_OK writes the maps; a cancelled or failed install returns false and records
        // nothing.
        if (mInstallationResultCode == Activity.RESULT_OK)
        {
            ret = ProvisionerUtilities.writeToMaps(mContext, certificateSerialNumber, displayName, innerContainerID, displayIdent, ident);
        }
        return ret;
    }

    @Override
    public void installationActivityFinished(int resultCode)
    {
        // The result code and flag are set inside the lock before notify, so the waiting import
        // sees both when it wakes.
        synchronized (this)
        {
            mInstallationResultCode = resultCode;
            mInstallationFinished = true;
            notify();
        }
    }

    @Override
    public boolean writeCarrierPrivateKeyForSerialNum(byte[] privateKeyData, String carrierSerialNum)
    {
        // Carrier keys are handled by SoftCertSecureProvisioner rather than stored in the
        // KeyChain.
        SoftCertSecureProvisioner softCertSecureProvisioner = new SoftCertSecureProvisioner(null, mContext);
        return softCertSecureProvisioner.writeCarrierPrivateKeyForSerialNum(privateKeyData, carrierSerialNum);
    }
}
