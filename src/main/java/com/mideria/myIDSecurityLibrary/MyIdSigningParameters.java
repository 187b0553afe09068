package com.mideria.myIDSecurityLibrary;

/**
 * This data structure contains data relating to the requested credential for signing.  When passed to signData, the property
 * values define which container is to be used for signature generation and the algorithm to use.
 */
@SuppressWarnings("unused")
public class MyIdSigningParameters {
    /**
     * This property identifies the certificate to use for selection.
     */
    public String identity;

    /**
     * This can be used to filter the result if there are multiple credentials which match
     * the identity/certificate that was requested.
     * It can be null if no additional filtering is required
     */
    public String container;

    /**
     * The SigningAlgorithm value identifies which algorithm to use for the sign operation and should
     * reflect the key type associated with the credential identified by container.
     */
    public SigningAlgorithm algorithm;

    /**
     * Optional additional data that is required by the algorithm or non-standard implementations for the
     * signing operation
     */
    public byte[] authData;

    /**
     * Default constructor
     */
    public MyIdSigningParameters() {
    }

    /**
     * authData is stored but is not passed to native signing by signData.
     */
    public MyIdSigningParameters(String identity, String container, SigningAlgorithm algorithm, byte[] authData) {
        this.identity = identity;
        this.container = container;
        this.algorithm = algorithm;
        this.authData = authData;
    }
}
