/*
 * Exposes keys held by a remote CredentialStore through the KeyStore API, returning alias handles
 * instead of key material. The constructor connects the delegate and finalize releases it, so the
 * connection lasts for the life of this object. Alias, size and certificate lookups each go to the
 * delegate anew. Remote failures are logged and returned as an empty alias list or a null
 * certificate. engineGetKey returns a handle naming the alias. Load and store calls do nothing,
 * while entry changes throw.
 */
package com.bradaria.credentialext.spi.keystore2;

import android.os.RemoteException;

import androidx.annotation.NonNull;

import com.bradaria.credentialext.d.Logs;
import com.bradaria.credentialext.spi.RSAPrivateKey;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableEntryException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeoutException;

/**
 * {@link java.security.KeyStore} implementation for loading remote keys from a remote security
 * service provider implementation.
 */
public abstract class RemoteKeyStoreSpi extends KeyStoreSpi {
  private static final String LOG_TAG = "RemoteKeyStoreSpi";

  private final CredentialStore delegate;

  /**
   * Construction fails if the delegate cannot connect; an interrupt or timeout is wrapped as
   * IllegalStateException.
   */
  public RemoteKeyStoreSpi(@NonNull CredentialStore delegate) {
    this.delegate = delegate;
    try {
      this.delegate.connect();
    } catch (InterruptedException | TimeoutException e) {
      throw new IllegalStateException("could not connect to remote key store", e);
    }
  }

  /**
   * Asks the delegate on every call, with no caching. A RemoteException is logged and yields an
   * empty list, so size becomes 0 and containsAlias false.
   */
  private List<String> fetchAliases() {
    List<String> names = Collections.emptyList();
    try {
      names = delegate.listAliases();
    } catch (RemoteException e) {
      Logs.error(LOG_TAG, "could not get aliases", e);
    }

    return names;
  }

  @Override
  public Enumeration<String> engineAliases() {
    // Copies the list so the enumeration does not depend on later changes to the list the delegate
    // returned.
    final Iterator<String> iterator = new ArrayList<>(fetchAliases()).iterator();
    return new Enumeration<String>() {
      public String nextElement() {
        return iterator.next();
      }

      public boolean hasMoreElements() {
        return iterator.hasNext();
      }
    };
  }

  @Override
  public boolean engineContainsAlias(String alias) {
    return fetchAliases().contains(alias);
  }

  @Override
  public void engineDeleteEntry(String alias) throws KeyStoreException {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean engineEntryInstanceOf(String alias, Class<? extends KeyStore.Entry> entryClass) {
    // Uses the KeyStoreSpi default, which decides the entry kind through engineIsKeyEntry,
    // engineIsCertificateEntry and engineGetCertificate.
    return super.engineEntryInstanceOf(alias, entryClass);
  }

  @Override
  public Certificate engineGetCertificate(String alias) {
    Certificate cert = null;
    try {
      cert = delegate.getCertificate(alias);
    } catch (RemoteException | CertificateException e) {
      // A failure is logged and null is returned, the value KeyStore callers read as no
      // certificate.
      Logs.error("could not get certificate for alias " + alias, e);
    }

    return cert;
  }

  @Override
  public String engineGetCertificateAlias(Certificate cert) {
    throw new UnsupportedOperationException();
  }

  @Override
  public Certificate[] engineGetCertificateChain(String alias) {
    // Null when the delegate call fails, so callers see no chain rather than an exception.
    Certificate[] cert = null;

    try {
      cert = delegate.getCertificateChain(alias);

    } catch (RemoteException | CertificateException e) {
      Logs.error("could not get certificate for alias " + alias, e);
    }

    return cert;
  }

  @Override
  public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter param) throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableEntryException {
    throw new KeyStoreException("not supported operation");
  }

  @Override
  public Key engineGetKey(String alias, char[] password) throws NoSuchAlgorithmException, UnrecoverableKeyException {
    // No remote call is made: the password is ignored and the alias is not checked, so any alias
    // yields a handle.
    return new AliasPrivateKey(alias);
  }

  @Override
  public boolean engineIsCertificateEntry(String alias) {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean engineIsKeyEntry(String alias) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
    throw new UnsupportedOperationException();
  }

  @Override
  public void engineSetEntry(String alias, KeyStore.Entry entry, KeyStore.ProtectionParameter param) throws KeyStoreException {
    throw new KeyStoreException("not supported operation");
  }

  @Override
  public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
    throw new UnsupportedOperationException();
  }

  @Override
  public int engineSize() {
    // One remote call per size query; the result is 0 when listing fails.
    return fetchAliases().size();
  }

  @Override
  public void engineStore(OutputStream stream, char[] password) throws IOException, NoSuchAlgorithmException, CertificateException {
    throw new UnsupportedOperationException();
  }

  @Override
  protected void finalize() throws Throwable {
    super.finalize();

    Logs.debug(LOG_TAG, "finalize");
    // Releases the connection opened in the constructor once the object is collected, so its
    // timing depends on the garbage collector.
    delegate.release();
  }

  /**
   * Nothing to load: entries stay in the delegate and are read on demand.
   */
  @Override
  public void engineLoad(KeyStore.LoadStoreParameter param) throws IOException, NoSuchAlgorithmException, CertificateException {
    /* no-op */
  }

  @Override
  public Date engineGetCreationDate(String alias) {
    // Always null, because no date is requested from the delegate.
    return null;
  }

  @Override
  public void engineLoad(InputStream inputStream, char[] password) throws IOException, NoSuchAlgorithmException, CertificateException {
    /* no-op */

  }

  @Override
  public void engineStore(KeyStore.LoadStoreParameter loadStoreParameter) throws IOException, NoSuchAlgorithmException, CertificateException {
    /* no-op */
  }

  @Override
  public void engineSetKeyEntry(String alias, byte[] bytes, Certificate[] certificates) throws KeyStoreException {
    throw new UnsupportedOperationException();
  }

  /**
   * RSA key handle carrying only the alias, which getKeyData exposes; it holds no key bytes, so
   * getFormat and getEncoded return null.
   */
  private static class AliasPrivateKey implements RSAPrivateKey{
    final String alias;

    AliasPrivateKey(String alias) {
      this.alias = alias;
    }

    @Override
    public String getKeyData() {
      return alias;
    }

    @Override
    public String getAlgorithm() {
      return "RSA";
    }

    @Override
    public String getFormat() {
      return null;
    }

    @Override
    public byte[] getEncoded() {
      return null;
    }
  }
}
