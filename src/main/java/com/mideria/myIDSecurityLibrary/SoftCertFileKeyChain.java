package com.mideria.myIDSecurityLibrary;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.util.HashMap;

/**
 * The soft-cert key chain: items (certificates, keys, retry counts, the identities map) kept by
 * item ID in one file of the app, encrypted as a whole with the key of {@link SoftCertSecureHardware}.
 * There is one key chain a process; it is opened once a context is given.
 */
final class SoftCertFileKeyChain {

	private static final String KEY_CHAIN_FILE = "softcert.keychain";
	private static SoftCertFileKeyChain sKeyChain;

	private final File mFile;
	private HashMap<String, byte[]> mItems;

	private SoftCertFileKeyChain(File file) {
		mFile = file;
	}

	static synchronized void setApplicationContext(Context context) {
		if (sKeyChain == null) {
			SoftCertSecureHardware.setApplicationContext(context);
			sKeyChain = new SoftCertFileKeyChain(new File(context.getFilesDir(), KEY_CHAIN_FILE));
		}
	}

	/**
	 * @return the key chain, or null while no context has been given
	 */
	static synchronized SoftCertFileKeyChain getSoftCertFileKeyChain() {
		return sKeyChain;
	}

	@SuppressWarnings("unchecked")
	private HashMap<String, byte[]> items() {
		if (mItems == null) {
			mItems = new HashMap<String, byte[]>();
			if (mFile.exists()) {
				try {
					byte[] plain = new SoftCertSecureHardware().hardwareDecryptData(Files.readAllBytes(mFile.toPath()));
					if (plain != null) {
						try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(plain))) {
							mItems = (HashMap<String, byte[]>) in.readObject();
						}
					}
				} catch (IOException | ClassNotFoundException | ClassCastException e) {
					MyIDSecurityLibraryPrivate.log(Log.ERROR, "SoftCertFileKeyChain: cannot read key chain: " + e.getMessage());
				}
			}
		}
		return mItems;
	}

	private boolean save() {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
				out.writeObject(mItems);
			}
			byte[] encrypted = new SoftCertSecureHardware().hardwareEncryptData(bytes.toByteArray());
			if (encrypted == null) {
				return false;
			}
			try (FileOutputStream out = new FileOutputStream(mFile)) {
				out.write(encrypted);
			}
			return true;
		} catch (IOException e) {
			MyIDSecurityLibraryPrivate.log(Log.ERROR, "SoftCertFileKeyChain: cannot write key chain: " + e.getMessage());
			return false;
		}
	}

	synchronized byte[] getKeyChainItemForID(String itemID) {
		return items().get(itemID);
	}

	synchronized boolean hasKeyChainItemForID(String itemID) {
		return items().containsKey(itemID);
	}

	synchronized boolean updateKeyChainItemForID(String itemID, byte[] data) {
		items().put(itemID, data);
		return save();
	}

	synchronized boolean deleteKeyChainItemForID(String itemID) {
		items().remove(itemID);
		return save();
	}
}
