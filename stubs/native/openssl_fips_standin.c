/*
 * Stand-in for the FIPS OpenSSL libraries (libcrypto.so.1.0.0, libssl.so.1.0.0) that
 * SmartCredentialSDK.initializeOpenSslFipsCryptoProvider copies from assets/armeabi-v7a and loads.
 * The ARM builds can't be had and load on no other machine. Built for the host, once under each
 * name, this empty shared object loads wherever the build runs; nothing calls into it, since the
 * provider the step installs (stubs' OpenSSLProvider) is Java.
 */
int openssl_fips_standin;
