package com.bradaria.credentialext.spi.keystore2;

import android.content.Context;
import android.os.RemoteException;
import android.util.Base64;

import androidx.annotation.NonNull;

import com.bradaria.credentialext.connector.SecurityProviderServiceConnector;
import com.bradaria.credentialext.d.Logs;

import java.io.ByteArrayInputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Delegatable implementation for fetching key aliases and certificate information from a remote
 * service.
 * <p>
 * Certificate parsing is shared here; subclasses decide how the raw alias and certificate data
 * is retrieved.
 */
public  abstract class CredentialStore {
  /**
   * The tag is used only for the debug line in release().
   */
  private static final String LOG_TAG = "SecurityProviderKeyStore";

  private final String serviceName;
  protected SecurityProviderServiceConnector service;

  /**
   * A connector is made for each store, and connect() must run before any lookup.
   */
  public CredentialStore(@NonNull Context context, @NonNull String serviceName) {
    this.serviceName = serviceName;
    this.service = new SecurityProviderServiceConnector(context);
  }

  public void release() {
    /* unbind from the remote service */
    Logs.debug(LOG_TAG, "finish");
    service.unbind();
  }

  /**
   * retrieves the certificate for a private key alias
   *
   * @param alias for the private key data
   * @return the certificate for the alias
   * @throws RemoteException
   * @throws CertificateException
   */
  public Certificate getCertificate(String alias) throws RemoteException, CertificateException {
    // A new X.509 factory per call; the bytes must hold one DER- or PEM-encoded certificate, or a
    // CertificateException is thrown.
    final CertificateFactory factory = CertificateFactory.getInstance("X.509");

    final byte[] entries = fetchCertificateBytes(alias);
    return factory.generateCertificate(new ByteArrayInputStream(entries));
  }

  /**
   * Retrieves a base64 encoded certificate chain for a private key alias
   *
   * @param alias for the private key data
   * @return the certificate chain for the alias
   * @throws RemoteException
   * @throws CertificateException
   */
  public Certificate[] getCertificateChain(String alias) throws RemoteException, CertificateException {
    final CertificateFactory factory = CertificateFactory.getInstance("X.509");

    // Chain order follows the remote list, and an empty list gives an empty array.
    final List<String> entries = fetchChainEntries(alias);
    final Certificate[] chain = new Certificate[entries.size()];
    int i = 0;
    for (String entry : entries) {
      // A malformed Base64 entry throws IllegalArgumentException, which the declared exceptions do
      // not cover.
      final byte[] data = Base64.decode(entry, Base64.DEFAULT);
      chain[i++] = (X509Certificate) factory.generateCertificate(new ByteArrayInputStream(data));
    }

    return chain;
  }

  /**
   * Collection also unbinds, so release() may run twice when RemoteKeyStoreSpi finalizes too.
   */
  @Override
  protected void finalize() throws Throwable {
    super.finalize();

    /* unbind from the remote service */
    release();
  }

  /**
   * connects this implementation to the service associated with the remote credential manager
   *
   * @throws InterruptedException
   * @throws TimeoutException
   */
  public void connect() throws InterruptedException, TimeoutException {
    // Binding is skipped when already bound, but the wait always runs so the call returns only
    // once connected.
    try {
      if (!this.service.isBound()) {
        this.service.bind(serviceName);
      }

      // Waits at most 10 seconds; on timeout or interrupt it unbinds and rethrows.
      this.service.waitForBind(10, TimeUnit.SECONDS);
    } catch (InterruptedException | TimeoutException e) {
      this.service.unbind();
      Logs.error("unable to bind to service");
      throw e;
    }
  }

  /**
   * returns a {@link List} of available keychain aliases from the remote keystore manager
   *
   * @return a {@link List} of available keychain aliases
   * @throws RemoteException
   */
  public abstract List<String> listAliases() throws RemoteException;

  /**
   * retrieves the encoded certificate for a private key alias
   *
   * @param alias to look up in the remote keychain
   * @return encoded certificate data
   * @throws RemoteException
   */
  public abstract byte[] fetchCertificateBytes(String alias) throws RemoteException;

  /**
   * retrieves a base64 encoded certificate chain for a private key alias
   *
   * @param alias for the private key data
   * @return the base64 encoded certificates of the chain
   * @throws RemoteException
   */
  public abstract List<String> fetchChainEntries(String alias) throws RemoteException;
}
