/*
 * Pairs a fixed SmartCredentialProvider with a digest algorithm and a name that can be changed.
 */
package com.solrator.identityGuard.mobilesc.sdk;

class ProviderHolder {

    final SmartCredentialProvider provider;
    DigestAlgorithm algorithm;
    String name;
    
    ProviderHolder(SmartCredentialProvider p) {
        provider = p;
    }
}
