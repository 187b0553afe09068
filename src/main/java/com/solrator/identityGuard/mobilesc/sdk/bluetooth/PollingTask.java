/*
 * Declares a Runnable whose subclasses must also report, through isReady, whether they are ready.
 */
package com.solrator.identityGuard.mobilesc.sdk.bluetooth;

abstract class PollingTask implements Runnable {

	abstract boolean isReady();
}
