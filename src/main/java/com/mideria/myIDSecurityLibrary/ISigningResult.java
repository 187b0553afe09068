/*
 * Callback that receives either the signing result or the exception that stopped the signing.
 */
package com.mideria.myIDSecurityLibrary;

public interface ISigningResult {
    void signingError(Exception theException );
    void signingSuccess(MyIdSignDataResponse theResult);
}
