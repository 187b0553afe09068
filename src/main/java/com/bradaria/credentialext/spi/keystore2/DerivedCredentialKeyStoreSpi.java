/*
 * Presents a PKCS12 key store whose bytes and password come from a content provider reached
 * through the app Context. When engineLoad gets no password, it first reads one from the
 * provider's password path and stores it. loadFromProvider then queries the store bytes for the
 * type and password and parses them into the keyStore field. Every read operation afterwards
 * delegates to that field, so engineLoad must run before any of them. The entry-changing
 * operations all throw KeyStoreException.
 */
package com.bradaria.credentialext.spi.keystore2;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import androidx.annotation.NonNull;

import com.bradaria.credentialext.KeyStoreType;
import com.bradaria.credentialext.d.Logs;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Date;
import java.util.Enumeration;

/**
 * {@link java.security.KeyStore} implementation to load {@code P12} keystore data
 * from the derived credential provider
 */
public abstract class DerivedCredentialKeyStoreSpi extends KeyStoreSpi {
  private static final String LOG_TAG = "CredentialsKeyStore";
  /**
   * Held weakly so this store does not keep the Context alive; once the Context is collected,
   * resolver() fails with IOException.
   */
  private final WeakReference<Context> contextRef;
  /**
   * Fixed at construction; selects the credential set queried on every load.
   */
  private final KeyStoreType keyStoreType;
  private static final String KEYSTORE_TYPE ="PKCS12";
  private static final String QUERY_PATH ="keystore_query";
  private static final String PASSWORD_PATH ="key_store_pwd";
  /**
   * Parsed PKCS12 delegate, null until engineLoad succeeds and replaced on each later load.
   */
  private KeyStore keyStore;
  /**
   * Password from the last engineLoad, either the caller's or the one fetched from the provider;
   * loadFromProvider parses with this field.
   */
  private char [] password;

  public DerivedCredentialKeyStoreSpi(@NonNull Context context, @NonNull KeyStoreType keyStoreType) {
    this.contextRef = new WeakReference<>(context);
    this.keyStoreType = keyStoreType;
  }

  /**
   * Resolves the ContentResolver on each call, turning a collected Context into a checked
   * IOException that the load methods already declare.
   */
  private ContentResolver resolver() throws IOException {
    final Context context = contextRef.get();
    if (context == null)
    {
      throw new IOException("app context must be set with setAppContext()");
    }
    return context.getContentResolver();
  }

  private Uri.Builder passwordUri(@NonNull String keyStoreType){
    return new Uri.Builder()
            .scheme("content")
            .authority(contextRef.get().getString(com.bradaria.credentialext.Resources2.Strings.credential_provider_authorities))
            .appendEncodedPath(PASSWORD_PATH);
  }

  private Uri.Builder queryUri(String keyStoreType, String password){
    return new Uri.Builder()
            .scheme("content")
            .authority(contextRef.get().getString(com.bradaria.credentialext.Resources2.Strings.credential_provider_authorities))
            .path(QUERY_PATH)
            .appendPath(keyStoreType)
            .appendPath(password);
  }

  /**
   * Load the keystore with password.
   * This method queries the derived credential provider for the key store data and loads it
   * into a PKCS12 key store.
   *
   * @param keyStoreType Key store type
   * @param password     Password to the key store
   * @return Keystore which contains all private keys and certificates
   */
  private KeyStore loadFromProvider(@NonNull KeyStoreType keyStoreType, @NonNull char [] password) throws IOException {
    Logs.debug(LOG_TAG, "Loading from derived credentials provider type: " + keyStoreType);
    // The provider receives the type and password only through the URI path; projection,
    // selection, arguments and sort order are all null.
    final Cursor cursor = resolver().query(queryUri(keyStoreType.toString(), new String(password)).build(), null, null, null, null);
    if (cursor == null) {
      // A null cursor is reported as a wrong password, with UnrecoverableKeyException as the cause
      // so callers can tell it apart from other IO failures.
      throw new IOException(new UnrecoverableKeyException("Incorrect password."));
    }
    // An empty cursor leaves outBytes null, which is reported as IOException.
    byte[] outBytes = null;
    if(cursor.moveToFirst()){
      // Only column 0 of the first row is read, and it must hold the whole PKCS12 file.
      outBytes = cursor.getBlob(0);
    }
    // Closed before parsing, so the cursor is released even if the parse below fails.
    cursor.close();
    if (outBytes == null) {
      throw new IOException("Error loading derived credentials");
    }

    try {
      keyStore = KeyStore.getInstance(KEYSTORE_TYPE);
      final ByteArrayInputStream inputStream = new ByteArrayInputStream(outBytes);
      // Parses with the field rather than the parameter, so engineLoad assigns this.password
      // first; at this point both refer to the same array.
      keyStore.load(inputStream, this.password );

    } catch (java.security.cert.CertificateException | NoSuchAlgorithmException | KeyStoreException | IOException e) {
      // Every parse failure, including a PKCS12 password mismatch, surfaces as IOException with
      // the cause's text appended to the message rather than chained.
      throw new IOException("Error loading derived credentials"+e);
    }
    return keyStore;
  }

  /**
   * The delegate's KeyStore methods throw KeyStoreException when it is not loaded; these overrides
   * can't declare it, so each one rethrows it unchecked.
   */
  @Override public Enumeration<String> engineAliases() {
    try {
      return keyStore.aliases();
    } catch (KeyStoreException e) {
      throw new RuntimeException("Pkcs12 delegate keystore uninitialized.");
    }
  }

  @Override public boolean engineContainsAlias(String alias) {
    try {
      return keyStore.containsAlias(alias);
    } catch (KeyStoreException e) {
      throw new RuntimeException("Pkcs12 delegate keystore uninitialized.");
    }
  }

  @Override public void engineDeleteEntry(String alias) throws KeyStoreException {
    throw new KeyStoreException("Operation not supported");
  }

  @Override public Certificate engineGetCertificate(String alias) {
    try {
      return keyStore.getCertificate(alias);
    } catch (KeyStoreException e) {
      throw new RuntimeException("Pkcs12 delegate keystore uninitialized.");
    }
  }

  @Override public String engineGetCertificateAlias(Certificate certificate) {
    try {
      return keyStore.getCertificateAlias(certificate);
    } catch (KeyStoreException e) {
      throw new RuntimeException("Pkcs12 delegate keystore uninitialized.");
    }
  }

  @Override public Certificate[] engineGetCertificateChain(String alias) {
    try {
      return keyStore.getCertificateChain(alias);
    } catch (KeyStoreException e) {
      throw new RuntimeException("Pkcs12 delegate keystore uninitialized.");
    }
  }

  @Override public Date engineGetCreationDate(String alias) {
    try {
      return keyStore.getCreationDate(alias);
    } catch (KeyStoreException e) {
      throw new RuntimeException("Pkcs12 delegate keystore uninitialized.");
    }
  }

  /**
   * The caller's password unlocks the key here, not the password stored by engineLoad.
   */
  @Override public Key engineGetKey(String alias, char[] password)
      throws NoSuchAlgorithmException, UnrecoverableKeyException {
    try {
      return keyStore.getKey(alias, password);
    } catch (KeyStoreException e) {
      throw new RuntimeException("Pkcs12 delegate keystore uninitialized.");
    }
  }

  @Override public boolean engineIsCertificateEntry(String alias) {
    try {
      return keyStore.isCertificateEntry(alias);
    } catch (KeyStoreException e) {
      throw new RuntimeException("Pkcs12 delegate keystore uninitialized.");
    }
  }

  @Override public boolean engineIsKeyEntry(String alias) {
    try {
      return keyStore.isKeyEntry(alias);
    } catch (KeyStoreException e) {
      throw new RuntimeException("Pkcs12 delegate keystore uninitialized.");
    }
  }

  @Override public void engineLoad(KeyStore.LoadStoreParameter loadStoreParameter)
      throws IOException, NoSuchAlgorithmException, java.security.cert.CertificateException {
    // Only a null parameter is accepted, and it is treated as a load with no stream and no
    // password, so the password is fetched from the provider.
    if (loadStoreParameter != null) {
      throw new UnsupportedOperationException();
    }
    engineLoad(null, null);
  }

  @Override public void engineSetCertificateEntry(String alias, Certificate certificate) throws KeyStoreException {
    throw new KeyStoreException("Operation not supported");
  }

  @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] certificates) throws KeyStoreException {
    throw new KeyStoreException("Operation not supported");
  }

  @Override public int engineSize() {
    try {
      return keyStore.size();
    } catch (KeyStoreException e) {
      throw new RuntimeException("Pkcs12 delegate keystore uninitialized.");
    }
  }

  /**
   * Writes the loaded PKCS12 contents to the stream under the caller's password, which may differ
   * from the one the store was loaded with.
   */
  @Override public void engineStore(OutputStream outputStream, char[] password) throws IOException, NoSuchAlgorithmException, java.security.cert.CertificateException {
    try {
      keyStore.store(outputStream, password);
    } catch (KeyStoreException e) {
      throw new RuntimeException("Pkcs12 delegate keystore uninitialized.");
    }
  }

  @Override public void engineSetKeyEntry(String alias, byte[] bytes, Certificate[] certificates) throws KeyStoreException {
    throw new KeyStoreException("Operation not supported");
  }

  @Override
  public void engineLoad(InputStream inputStream, char[] password) throws IOException, NoSuchAlgorithmException, java.security.cert.CertificateException {
    // The input stream is never read. A null or empty password triggers a lookup of the stored
    // password from column 0 of the first row at the password URI.
    if(password == null || password.length == 0){
      final Cursor cursor = resolver().query(passwordUri(this.keyStoreType.toString()).build(), null, null, null, null);

      // A missing cursor and an empty result both mean there is no stored password; the cursor is
      // closed before throwing.
      if (cursor == null || !cursor.moveToFirst()) {
        if (cursor != null) {
          cursor.close();
        }
        throw new IOException(new UnrecoverableKeyException("Password is required to load derived credentials."));
      }
      final String pwd = cursor.getString(0);
      password = pwd.toCharArray();
      cursor.close();
    }
    // Must come before loadFromProvider, which parses with this field.
    this.password = password;
    keyStore = loadFromProvider(this.keyStoreType, password);
  }
}
