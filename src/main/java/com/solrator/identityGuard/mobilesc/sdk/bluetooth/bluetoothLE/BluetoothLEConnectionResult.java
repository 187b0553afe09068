/*
 * Carries the result of a connection attempt as a status, a detail, a named device and an integer
 * GATT status, readable through getters only. Results are created through the nested Builder,
 * whose chained setters may be called in any order before build.
 */
package com.solrator.identityGuard.mobilesc.sdk.bluetooth.bluetoothLE;

import com.solrator.identityGuard.mobilesc.sdk.bluetooth.BluetoothConnectionDetail;
import com.solrator.identityGuard.mobilesc.sdk.bluetooth.BluetoothConnectionStatus;
import com.solrator.identityGuard.mobilesc.sdk.model.NamedBluetoothDevice;

public class BluetoothLEConnectionResult {

	private BluetoothConnectionStatus status;
	private BluetoothConnectionDetail detail;
	private NamedBluetoothDevice device;
	private int gattStatus;

	/**
	 * Private, so instances come from the Builder; note that gattStatus comes before device in the
	 * argument list.
	 */
	private BluetoothLEConnectionResult(BluetoothConnectionStatus status, BluetoothConnectionDetail detail, int gattStatus, NamedBluetoothDevice device) {
		this.status = status;
		this.detail = detail;
		this.device = device;
		this.gattStatus = gattStatus;
	}

	public BluetoothConnectionStatus getStatus() {
		return status;
	}

	public BluetoothConnectionDetail getDetail() {
		return detail;
	}

	public NamedBluetoothDevice getDevice() {
		return device;
	}

	public int getGattStatus() {
		return gattStatus;
	}

	/**
	 * Package-private; any field left unset reaches the result as null, or as 0 for gattStatus.
	 */
	static class Builder {

		private BluetoothConnectionStatus status;
		private BluetoothConnectionDetail detail;
		private NamedBluetoothDevice device;
		private int gattStatus;

		public Builder setGattStatus(int gattStatus) {
			this.gattStatus = gattStatus;
			return this;
		}

		public Builder setDetail(BluetoothConnectionDetail detail) {
			this.detail = detail;
			return this;
		}

		public Builder setStatus(BluetoothConnectionStatus status) {
			this.status = status;
			return this;
		}

		public Builder setDevice(NamedBluetoothDevice device) {
			this.device = device;
			return this;
		}

		/**
		 * Each call creates a new result from the current values, so one builder can yield several
		 * results.
		 */
		public BluetoothLEConnectionResult build() {
			return new BluetoothLEConnectionResult(status, detail, gattStatus, device);
		}
	}
}
