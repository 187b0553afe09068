package com.mideria.myIDSecurityLibrary;

/**
 * Marks the soft-cert store (the key chain file, no card or reader) as the source of the
 * identities a soft-cert signer or provisioner works on.
 */
final class SoftStoreIdentitySource {
}
