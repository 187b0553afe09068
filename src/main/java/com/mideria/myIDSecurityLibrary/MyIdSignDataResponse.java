package com.mideria.myIDSecurityLibrary;

/**
 * This data structure is returned to the caller during an invocation of {@link MyIDSecurityLibrary#signData(byte[], MyIdSigningParameters, MyIdAuthenticationParameters, ISigningResult)}
 */
public final class MyIdSignDataResponse {
    /**
     * The signed data
     */
    @SuppressWarnings("unused")
    public byte[] signedData;

    /**
     * Encoded certificate data that can be used to validate the signature on the signed data
     */
    @SuppressWarnings("unused")
    public byte[] certificateData;

    /**
     * String containing the container name used to sign the data
     */
    @SuppressWarnings("unused")
    public String containerName;

    /**
     * @param signedData          the signature calculated for the given input data
     * @param certificateData     encoded certificate that can be used to validate the signature
     * @param containerName        the name of the container of the credential used to sign the data
     */
    public MyIdSignDataResponse(byte[] signedData, byte[] certificateData, String containerName) {
        // The arrays are stored by reference, not copied.
        this.signedData = signedData;
        this.certificateData = certificateData;
        this.containerName = containerName;
    }
}
