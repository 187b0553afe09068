/*
 * Stand-in for the old platform's android.webkit.ClientCertRequestHandler (the WebView's client-certificate
 * handler before API 21 ClientCertRequest; today's android-all no longer has it): the two calls the SDK makes on it.
 */
package android.webkit;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

public interface ClientCertRequestHandler {

    void proceed(PrivateKey privateKey, X509Certificate[] chain);

    void cancel();
}
