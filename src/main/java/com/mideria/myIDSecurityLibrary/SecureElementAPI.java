package com.mideria.myIDSecurityLibrary;

import android.se.omapi.Reader;
import android.se.omapi.SEService;
import android.se.omapi.Session;

/**
 * The connection to the SIM's secure element through the platform's Open Mobile API: the service,
 * the SIM reader found on it and the session opened on that reader.
 */
final class SecureElementAPI {
    SEService _seService;
    Reader _reader;
    Session _session;

    SecureElementAPI(SEService seService, Reader reader) {
        _seService = seService;
        _reader = reader;
    }
}
