package com.mideria.myIDSecurityLibrary;

/**
 * The user's own settings of the library: the names the user gives to credentials, kept with the
 * user-specified identities in the library's storage.
 */
final class AndroidUserSettings {

    /** Names the credential with the certificate serial number on the device as the user chose. */
    boolean SetUserDefinedName(String deviceId, String certSerialNo, String newName) {
        UserSpecifiedIdentities identities = new UserSpecifiedIdentities();
        boolean added = identities.addUserSpecifiedName(deviceId, certSerialNo, newName);
        if (added) {
            identities.write();
        }
        return added;
    }
}
