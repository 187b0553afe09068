/*
 * Stand-in for the Apteligent bridge library (outside code, not served by any registry): the
 * binder the crash-reporting SDK's own service hands to the app.
 */
package com.vmware.awapteligentbridge;

public interface ApteligentServiceBinder {

    IApteligentService getApteligentService();
}
