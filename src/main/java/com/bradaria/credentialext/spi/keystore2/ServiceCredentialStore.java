package com.bradaria.credentialext.spi.keystore2;

import android.content.Context;
import android.os.RemoteException;

import androidx.annotation.NonNull;

import java.util.List;

/**
 * {@link CredentialStore} implementation that reads aliases and certificates through the
 * connector's name and byte lookup calls
 */
public class ServiceCredentialStore extends CredentialStore {
  /**
   * The service name is passed up for connect() to bind.
   */
  public ServiceCredentialStore(@NonNull Context context, @NonNull String serviceName) {
    super(context, serviceName);
  }

  /**
   * Each call delegates to the connector's name and byte lookups and propagates RemoteException.
   */
  @Override public List<String> listAliases() throws RemoteException {
    return service.getNames();
  }

  @Override public byte[] fetchCertificateBytes(String alias) throws RemoteException {
    return service.fetchBytes(alias);
  }

  @Override public List<String> fetchChainEntries(String alias) throws RemoteException {
    return service.getList(alias);
  }

}
