package com.mideria.myIDSecurityLibrary;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Base of the soft-cert maps: holds the map a subclass keeps its entries in, and turns it into
 * bytes and back so it can be kept in the key chain as one item.
 */
abstract class SoftCertSerializeableMap {

	protected Serializable mSerializeableMap;

	byte[] serialize() {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(mSerializeableMap);
		} catch (IOException e) {
			MyIDSecurityLibraryPrivate.log(Log.ERROR, "serialize: " + e.getMessage());
			return null;
		}
		return bytes.toByteArray();
	}

	/**
	 * Replaces the held map with the one in the given bytes; on unreadable bytes the held map is
	 * kept and false is returned.
	 */
	boolean deserialize(byte[] data) {
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data))) {
			mSerializeableMap = (Serializable) in.readObject();
			return true;
		} catch (IOException | ClassNotFoundException | ClassCastException e) {
			MyIDSecurityLibraryPrivate.log(Log.ERROR, "deserialize: " + e.getMessage());
			return false;
		}
	}
}
