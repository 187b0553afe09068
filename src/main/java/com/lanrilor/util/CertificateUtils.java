package com.lanrilor.util;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.crypto.IllegalBlockSizeException;

/**
 * Utility methods for {@link X509Certificate}
 *
 */
public class CertificateUtils
{
    private static final String TAG = "CertificateUtils";

    private static final String CERT_TYPE_X509 = "X.509";
    private static final int RFC822_NAME_TYPE = 1;  // Type of subject alternative name

    private static final int KEY_CERT_SIGN_INDEX = 5;

    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    static final char NUL_CHAR = '\u0000';
    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    static final char NEWLINE_CHAR = '\n';

    /**
     * Returns whether a certificate is valid now by testing its current
     * validity date against the current local time.
     *
     * @param certificate An {@link X509Certificate} instance to check
     *
     * @return returns true if its current local time is within its validity date and false if not.
     */
    public static boolean isValidNow(@Nullable X509Certificate certificate) {
        if(certificate == null){
            return false;
        }
        try {
            certificate.checkValidity();
            return true;
        } catch (CertificateExpiredException e) {
            LanriLorLog.error(TAG, "Certificate Expired", e);
        } catch (CertificateNotYetValidException e) {
            LanriLorLog.warn(TAG, "Certificate not yet valid: ", e);
        }
        return false;
    }

    /**
     * @param name string to be checked esp for spoofing characters
     * @return false if none spoofing characters are found, true otherwise
     */
    private boolean hasSpoofingChars(@NonNull final String name) {

        return ((name.indexOf(NUL_CHAR) >= 0)
                || (name.indexOf(NEWLINE_CHAR) >= 0)
                || !StringUtils.isAsciiPrintable(name));
    }


    /**
     * Convert a byte array into a X509Certificate
     *
     * @param certificate The byte array representation of a X509Certificate
     *
     * @return The {@link X509Certificate} contained in the array of bytes or null if
     *         unable to parse.
     */
    @Nullable
    public static X509Certificate parseCertificate(@Nullable final byte[] certificate) {
        if(ArrayUtils.isEmptyBytes(certificate)){
            return null;
        }
        X509Certificate returnedCertificate;
        try{
            CertificateFactory certificateFactory = CertificateFactory.getInstance(CERT_TYPE_X509);
            ByteArrayInputStream inputStream = new ByteArrayInputStream(certificate);
            returnedCertificate = (X509Certificate) certificateFactory.generateCertificate(inputStream);
        }catch(CertificateException e){
            returnedCertificate = null;
            LanriLorLog.error(TAG, "Error during X.509 certificate generation", e);
        }
        return returnedCertificate;
    }

    /**
     *
     * @param certificates X509 formatted list of certificates
     * @return A collection of parsed certificates
     */
    @Nullable
    public static Collection<X509Certificate> parseCertificates(@Nullable byte[] certificates) {
        if(ArrayUtils.isEmptyBytes(certificates)){
            return null;
        }
        Collection<X509Certificate> returnedCertificates = null;
        try{
            CertificateFactory certificateFactory = CertificateFactory.getInstance(CERT_TYPE_X509);
            ByteArrayInputStream inputStream = new ByteArrayInputStream(certificates);
            returnedCertificates = (Collection<X509Certificate>)certificateFactory.generateCertificates(inputStream);

        }catch(CertificateException e){
            LanriLorLog.error(TAG, "Error during X.509 certificate generation", e);
        }
        return returnedCertificates;
    }

    /**
     * Builds a certificate chain given a list of certificates and returns all the certs in the
     * chain including certs passed in as param
     *
     * @param certChain List of {@link X509Certificate} Array representing the certificate chain. Usually
     *                  it begins with the client certificate.
     * @param trustStore {@link List<X509Certificate>} The trusted store used to validate each certificate
     *                   in the chain.
     *
     * @return The X509 Array of {@link X509Certificate} in the chain including the certificates in the
     * passed in chain. null if chain could not be completed
     */
    @Nullable
    public List<X509Certificate> buildChain(X509Certificate[] certChain, List<X509Certificate> trustStore){
        if(!isChainValid(certChain)){
            return null;
        }
        List<X509Certificate> chain = new ArrayList<X509Certificate>(Arrays.asList(certChain));
        X509Certificate cert = certChain[certChain.length-1];
        // Look for an issuer for this cert, to use to get to next cert in chain
        while(!cert.getSubjectDN().getName().equals(cert.getIssuerDN().getName())){
            boolean issuerFound = false;
            for(X509Certificate currentCert : trustStore){
                // Look for the current certs issuer in the trust store to get the next cert in chain
                if(cert.getIssuerDN().getName().equals(currentCert.getSubjectDN().getName())) {
                    try{
                        cert.verify(currentCert.getPublicKey());
                        chain.add(currentCert);
                        String result = "Issuer for " + cert.getSubjectDN().getName() + " found.";
                        issuerFound = true;
                        cert = currentCert;
                        break;
                    } catch (SignatureException e){
                        continue;
                    } catch (InvalidKeyException e){
                        continue;
                    } catch (NoSuchProviderException e){
                        continue;
                    } catch (NoSuchAlgorithmException e){
                        continue;
                    } catch (CertificateException e){
                        continue;
                    } catch (Exception e){
                        if(e instanceof IllegalBlockSizeException){
                            continue;
                        }else{
                            throw e;
                        }
                    }
                }
            }
            if(!issuerFound){
                LanriLorLog.error(TAG, "Unable to complete the chain");
                return null;
            }
        }
        return chain;
    }

    /**
     * Builds a partial certificate chain which checks against the supplied trusted CAs
     * and returns the subset of certs in the chain that will be used in the first part of the mdm flow
     *
     * @param cert Client authentication certificate
     * @param trustStore {@link List<X509Certificate>} The trusted store used to validate each certificate
     *                   in the chain.
     *
     * @return The X509 Array of {@link X509Certificate} in the chain including the certificates in the
     * pass in cert.
     */
    @Nullable
    public List<X509Certificate> buildPartialChain( final X509Certificate cert, List<X509Certificate> trustStore){

        try {
            cert.checkValidity();
        }
        catch (CertificateExpiredException | CertificateNotYetValidException e) {
            String result = "Invalid cert : " + cert.getSubjectDN().getName();
            return null;
        }

        // build chain
        // Look for an issuer for this cert, to use to get to next cert in chain
        List<X509Certificate> chain = new ArrayList<X509Certificate>();
        chain.add(cert);

        for(X509Certificate currentCert : trustStore){
            // Look for the current certs issuer in the trust store to get the next cert in chain
            if(cert.getIssuerDN().getName().equals(currentCert.getSubjectDN().getName())) {
                try{
                    cert.verify(currentCert.getPublicKey());
                    chain.add(currentCert);
                    String result = "Issuer for " + cert.getSubjectDN().getName() + " found.";
                    return chain;
                } catch (SignatureException e){
                    continue;
                } catch (InvalidKeyException e){
                    continue;
                } catch (NoSuchProviderException e){
                    continue;
                } catch (NoSuchAlgorithmException e){
                    continue;
                } catch (CertificateException e){
                    continue;
                } catch (Exception e){
                    if(e instanceof IllegalBlockSizeException){
                        continue;
                    }else{
                        throw e;
                    }
                }
            }
        }

        return null;

    }

    /** Returns the SHA1 fingerprint for this certificate. */
    @Deprecated
    public String sha1Fingerprint(X509Certificate cert) {
        try {
            byte[] encodedCert = cert.getEncoded();
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            digest.reset();
            digest.update(encodedCert);
            return new BigInteger( 1, digest.digest()).toString( 16 );
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        } catch (CertificateEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    /** Returns the SHA256 fingerprint for this certificate. */
    public String sha256Fingerprint(X509Certificate cert) {
        try {
            byte[] encodedCert = cert.getEncoded();
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.reset();
            digest.update(encodedCert);
            return new BigInteger( 1, digest.digest()).toString( 16 );
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        } catch (CertificateEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Determine whether this certificate contains any attack indicators.
     *
     * @param cert
     * @return true if any potential attack indicators are present
     */
    public boolean isSpoofed(X509Certificate cert) {
        // Check subject DN
        String subjectName = cert.getSubjectDN().getName();
        boolean isSpoofed = (!TextUtils.isEmpty(subjectName) && hasSpoofingChars(subjectName));
        if (isSpoofed) {
            LanriLorLog.error(TAG, "Certificate is spoofed considering the subject distinguished name in the cert.");
            return isSpoofed;
        }

        // Check subject alternative names
        try {
            Collection<List<?>> subjectAlternativeNames = cert.getSubjectAlternativeNames();
            outerloop:
            if (subjectAlternativeNames != null) {
                for (List<?> pair : subjectAlternativeNames) {
                    int type = (Integer)pair.get(0);
                    if (type == RFC822_NAME_TYPE) 
                    {
                        String name = (String)pair.get(1);
                        isSpoofed = (!TextUtils.isEmpty(name) && hasSpoofingChars(name));
                        if (isSpoofed){
                            LanriLorLog.error(TAG, "Certificate is spoofed considering the subject alternative name in the cert..");
                            break outerloop;
                        }
                    }
                }
            }
        } catch (CertificateParsingException e) {
            // swallow it and log it.  
            LanriLorLog.error(TAG, "Unable to get SAN to check for spoofing attack. " + e);
        }

        return isSpoofed;
    }

    /**
     * Determines whether the certificate provided is a Certificate Authority.
     *
     * @param cert certificate to check
     * @return True if the certificate has the basic constraints extension and the KeyCertSign usage. False otherwise.
     */
    public boolean isCertificateAuthority(@NonNull X509Certificate cert){
        //BasicConstraints verify that the certificate can sign and issue other certificates.
        boolean hasBasicConstraintsExtensions = cert.getBasicConstraints() != -1;
        //KeyUsage extension bits verify that the certificate can sign other certificates.
        //The 5th index (0-based) is the ordinal position of the KeyCertSign bit usage.
        boolean[] keyUsage = cert.getKeyUsage();
        boolean isKeyCertSignUsage = keyUsage == null ? false : keyUsage[KEY_CERT_SIGN_INDEX];
        //valid CA certs have the basic constraints extension and the certificate is marked to sign other certificates.
        String result = "Verifying CA Certificate using basic constraints extensions and key usage: " +
                (hasBasicConstraintsExtensions && isKeyCertSignUsage);

        return (hasBasicConstraintsExtensions && isKeyCertSignUsage);
    }

    /**
     * Determines whether every certificate after the first (leaf) one is a Certificate Authority.
     *
     * @param chain Chain of certificates, leaf first
     * @return True if each certificate from index 1 on passes {@link #isCertificateAuthority}. False otherwise.
     */
    public boolean areIssuersCertificateAuthorities(X509Certificate[] chain) {
        for (int i = 1; i < chain.length; i++) {
            if (!isCertificateAuthority(chain[i])) {
                return false;
            }
        }
        return true;
    }

    /**
     * Verify the chain by itself by validating that each certificate points to the next
     *
     * @param receivedChain Chain of certificates to validate
     *
     * @return True if chain successfully validates itself. False otherwise.
     */
    public boolean isChainValid(X509Certificate[] receivedChain) {
        String uri = receivedChain[0].getSubjectDN().getName();
        String result = "isChainValid called for " + uri + " with chain length: " +receivedChain.length;
        try{
            // verify the certificates in this chain
            for(int i = 0; i < receivedChain.length - 1; i++){
                receivedChain[i].verify(receivedChain[i+1].getPublicKey());
                receivedChain[i].checkValidity();
            }

            receivedChain[receivedChain.length-1].checkValidity();
            result = "Chain for "+ uri +" is valid";
            return true;
        }
        catch(CertificateExpiredException | CertificateNotYetValidException e)
        {
            LanriLorLog.error(TAG, "Cert chain for "+ uri + " not valid. " + e.toString());
            return false;
        }
        catch (SignatureException | CertificateException | NoSuchAlgorithmException | InvalidKeyException
                | NoSuchProviderException e )
        {
            result = "Exception while validating cert chain for " + uri + e.toString();
            return false;
        }
        catch(Exception e)
        {
            if(e instanceof IllegalBlockSizeException){
                result = "Exception while validating cert chain for " + uri + e.toString();
                return false;
            }else{
                throw e;
            }
        }
    }


    /**
     * Verify the certificate chain by ensuring the end of the chain exists within the device trust store
     *
     * @param receivedChain Chain of certificates received by the gateway
     * @param trustStore {@link List<X509Certificate>} The trusted store used to validate each certificate
     *                   in the chain.
     * @return True if chain is trusted
     */
    public boolean isTrusted(X509Certificate[] receivedChain, List<X509Certificate> trustStore) {

        String uri = receivedChain[0].getSubjectDN().getName();
        String result = "isTrusted called for " + uri + " with chain length: " +receivedChain.length;

        // Verify the certificate chain
        if(!isChainValid(receivedChain)){
            result = uri +" is not trusted";
            return false;
        }
        if(!areIssuersCertificateAuthorities(receivedChain)){
            return false;
        }

        // Check the trust store for any of the certificates in the received chain
        for (int i = receivedChain.length - 1; i >= 0; i--) {
            X509Certificate cert = receivedChain[i];
            for(X509Certificate trustedCert : trustStore) {
                if(Arrays.equals(cert.getSignature(), trustedCert.getSignature())){
                    // Trusted certificate has been found, return true
                    return true;
                }
            }
        }

        // No trusted certificate found, but verify end of end is signed by trusted root certificate.
        X509Certificate cert = receivedChain[receivedChain.length-1];
        // look for an issuer for this cert
        for(X509Certificate currentCert : trustStore){
            if(cert.getIssuerDN().getName().equals(currentCert.getSubjectDN().getName())) {
                try{

                    cert.verify(currentCert.getPublicKey());
                    // trusted issuer found, return true
                    result = "Issuer found for: " + uri + " in trust store. Cert chain is trusted.";
                    return true;
                }
                catch (SignatureException | CertificateException | NoSuchAlgorithmException | InvalidKeyException
                        | NoSuchProviderException e ){
                    continue;
                }
                catch(Exception e){
                    if(e instanceof IllegalBlockSizeException){
                        continue;
                    }else{
                        throw e;
                    }
                }
            }
        }

        result = uri +" is not trusted";
        return false;
    }

}
