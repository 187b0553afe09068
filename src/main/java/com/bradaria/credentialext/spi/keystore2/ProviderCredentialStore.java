/*
 * Supplies raw alias and certificate data from the connector's getAliases, fetchKey and getEntries
 * calls, while the base class parses certificates and manages binding.
 */
package com.bradaria.credentialext.spi.keystore2;

import android.content.Context;
import android.os.RemoteException;

import androidx.annotation.NonNull;

import java.util.List;

/**
 * {@link CredentialStore} implementation that reads aliases and certificates through the
 * connector's key lookup calls
 */
public class ProviderCredentialStore extends CredentialStore {
  /**
   * The package name is the service name that connect() binds to.
   */
  public ProviderCredentialStore(@NonNull Context context, @NonNull String mediatorPackageName) {
    super(context, mediatorPackageName);
  }

  @Override public List<String> listAliases() throws RemoteException {
    return service.getAliases();
  }

  @Override public byte[] fetchCertificateBytes(String alias) throws RemoteException {
    return service.fetchKey(alias);
  }

  /**
   * Each returned entry must be base64 text, because getCertificateChain decodes it that way.
   */
  @Override public List<String> fetchChainEntries(String alias) throws RemoteException {
    return service.getEntries(alias);
  }

}
