/*
 * Registers a JCA provider whose Signature, Cipher and KeyStore services are all built from one
 * statically held ProviderConfig. The framework creates the nested service classes through their
 * no-argument constructors, using the class names registered below. Each of those constructors
 * reads the context and package name from configProvider, so setConfigProvider must be called
 * before any of these services is requested. The signature and cipher services receive the package
 * name directly. The two KeyStore services wrap it in different credential stores: a
 * service-backed one for signing and a provider-backed one for encryption.
 */
package com.bradaria.credentialext.spi.provider;

import android.content.Context;

import androidx.annotation.NonNull;

import com.bradaria.credentialext.spi.keystore.CredentialsCipherSpi;
import com.bradaria.credentialext.spi.keystore2.ProviderCredentialStore;
import com.bradaria.credentialext.spi.keystore2.RemoteKeyStoreSpi;
import com.bradaria.credentialext.spi.keystore2.ServiceCredentialStore;
import com.bradaria.credentialext.spi.signature.KeyStoreSignature;

import java.lang.ref.WeakReference;
import java.security.Provider;

/**
 * A security provider that provides Signature, Cipher and KeyStore services backed by
 * the BradaRia security services.
 */
public class BradaRiaSecurityProvider extends Provider {
    private static final String PROVIDER_NAME = "BradaRiaSecurityProvider";
    private static final String PROVIDER_INFO = "BradaRia Security";

    public static final String PIV_PACKAGE = "com.bradaria.pivd";

    public static final String DERIVED_CREDENTIALS_SERVICE = "BradaRiaDerivedCredentials";
    public static final String DERIVED_CREDENTIALS_KEYSTORE = "BradaRiaDerivedCredentials";
    public static final String DERIVED_SIGNATURE_KEYSTORE = "BradaRiaDerivedCredentialsSignature";
    public static final String DERIVED_CIPHER_KEYSTORE = "BradaRiaDerivedCredentialsCipher";

    /**
     * Shared by every nested service class and read in each of their constructors, so replacing it
     * through setConfigProvider affects only instances created afterwards.
     */
    private static ProviderConfig configProvider;

    public BradaRiaSecurityProvider()
    {
        super(PROVIDER_NAME,1.0,PROVIDER_INFO);
        // For example, Signature.getInstance("BradaRiaDerivedCredentials", provider) creates a
        // DerivedSignature, and the same name under "Cipher." creates a DerivedCipher.
        put("Signature."+DERIVED_CREDENTIALS_SERVICE,DerivedSignature.class.getName());
        put("Cipher."+DERIVED_CREDENTIALS_SERVICE,DerivedCipher.class.getName());
        put("KeyStore."+DERIVED_SIGNATURE_KEYSTORE,SignatureKeyStore.class.getName());
        put("KeyStore."+DERIVED_CIPHER_KEYSTORE,CipherKeyStore.class.getName());
    }

    public static void setConfigProvider(ProviderConfig configProvider) {
        BradaRiaSecurityProvider.configProvider = configProvider;
    }

    /**
     * Supplies the context and package name that each service instance is constructed with; both
     * are read once, at construction.
     */
    public interface ProviderConfig {
        @NonNull
        Context getContext();
        @NonNull
        String getPackageName();
    }

    public static class DefaultProviderConfig implements ProviderConfig {
        /**
         * Held weakly, so the config does not keep the Context reachable by itself; getContext
         * returns whatever the reference still holds.
         */
        private final WeakReference<Context> contextRef;
        private final String packageName;

        /**
         * Defaults the package name to PIV_PACKAGE, so new
         * DefaultProviderConfig(ctx).getPackageName() returns "com.bradaria.pivd".
         */
        public DefaultProviderConfig(@NonNull Context context) {
            this(context, PIV_PACKAGE);
        }

        public DefaultProviderConfig(@NonNull Context context, String packageName) {
            contextRef = new WeakReference<>(context);
            this.packageName = packageName;
        }

        @NonNull
        @Override
        public Context getContext() {
            return contextRef.get();
        }

        @NonNull
        @Override
        public String getPackageName() {
            return packageName;
        }
    }

    public static class DerivedSignature extends KeyStoreSignature {
        public DerivedSignature() {
            // The config's package name is passed as the signature's alias, which SignatureManager
            // later uses to bind the remote service.
            super(configProvider.getContext(),
                    configProvider.getPackageName());
        }
    }

    public static class DerivedCipher extends CredentialsCipherSpi {
        public DerivedCipher() {
            super(configProvider.getContext(),
                    configProvider.getPackageName());
        }
    }

    public static class SignatureKeyStore extends RemoteKeyStoreSpi {
        public SignatureKeyStore() {
            super(new ServiceCredentialStore(configProvider.getContext(),
                    configProvider.getPackageName()));
        }
    }

    public static class CipherKeyStore extends RemoteKeyStoreSpi {
        public CipherKeyStore() {
            super(new ProviderCredentialStore(configProvider.getContext(),
                    configProvider.getPackageName()));
        }
    }
}
