/*
 * Abstract base for a reader or other identity source that exchanges APDU byte commands and
 * reports its ATR. Subclasses implement connection, naming, closing and transport, and call the
 * protected native hooks to report a reader being opened or closed and a card being inserted or
 * removed.
 */
package com.mideria.myIDSecurityLibrary;

abstract class IdentitySource {
    interface ReaderType
    {
        int UICC                    = 0;
        int SMART_CARD              = 1;
        int ADVANCED_CARD_SYSTEMS_ACR38 = 2;
        int PRECISE_BIOMETRICS_TACTIVO = 4;
    }

    interface ConnectionStatus
    {
        int READER_AVAILABLE                = 0;
        int READER_UNINITIALISED            = 1;
        int READER_UNAVAILABLE              = 2;
        int SOURCE_CONNECTION_OK            = 3;
        int SOURCE_CONNECTION_FAILURE       = 4;
    }

    public abstract boolean isT0();

    public abstract int establishSourceConnection();

    protected native void registerClosedReader();
    protected native void registerOpenedReader(int identityFactoryType);
    protected native void detectedCardRemoval();
    protected native void detectedCardInsertion();

    public abstract String getName();
    public abstract void closeReader();
    public abstract byte[] getATR();
    public abstract byte[] sendAPDU(byte[] commandBytes);
}
