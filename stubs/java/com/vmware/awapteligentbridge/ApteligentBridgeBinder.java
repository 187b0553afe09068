/*
 * Stand-in for the Apteligent bridge library (outside code, not served by any registry): the
 * binder through which a bound client reaches the app's ApteligentBridge.
 */
package com.vmware.awapteligentbridge;

public interface ApteligentBridgeBinder {

    ApteligentBridge getService();
}
