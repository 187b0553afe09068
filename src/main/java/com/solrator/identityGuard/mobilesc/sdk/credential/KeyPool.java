package com.solrator.identityGuard.mobilesc.sdk.credential;

import android.annotation.SuppressLint;
import android.content.Context;

import com.solrator.identityGuard.mobilesc.sdk.crypto.android.FileReEncryptor;
import com.solrator.identityGuard.mobilesc.sdk.crypto.android.DeviceKeyManager;
import com.solrator.identityGuard.mobilesc.sdk.util.SdkLog;

import java.io.FileNotFoundException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.SecretKey;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
*     Maintains offline pool of Asymmetric Keypairs (1024 and 2048 bit).
*     
*  The main purpose of this class is to provide the ability to instantiate Asymmetric KeyPairs
*  in advance to avoid any performance hit of simultaneously generating a key while user is
*  interacting with application.
*  
*  <p>This class implements a singleton design pattern, and provides 2 static methods...
*  <ol><li>getOrCreate() - Call this method once, providing a Android context.
*        <p>Upon first call, this object will read the offline pool of keypairs from storage and 
*        fill the pool with 1024 and 2048 bit keypairs.  This may take some time.
*   <li>getInstance() - Call this method to return the singleton instance.
*   </ol>
*/
public class KeyPool {
	/**
	 * Singleton instance of this class.
	 */
	private static KeyPool instance;
	
	/**
	 * The Android Application Context - needed to persist the pool to storage.
	 */
	private Context context;
	
	/**
	 * List of aliases for offline 1024 bit keys.
	 */
	private List<String> aliases1024;
	
	/**
	 * List of aliases for offline 2048 bit keys.
	 */
	private List<String> aliases2048;
	
	/**
	 * Hashmap of all generated keypairs keyed by alias.
	 */
	private Map<String, KeyPair> keyPairs;
	
	private KeyPool(Context context) {
		this.context = context;
		aliases1024 = new ArrayList<String>();
		aliases2048 = new ArrayList<String>();
		keyPairs = new ConcurrentHashMap<String, KeyPair>();
		initialize();
	}

	public static KeyPool getInstance() {
		return instance;
	}

	/**
	 * Retrieves the previously created {@link KeyPool} instance  
	 * or returns a new instance if this was the first call.
	 * 
	 * <p>If this is the first time calling this method, a new instance is created.
	 * It loads previously persisted keypairs from storage and generates
	 * new 1024 bit and 2048 bit keypairs as needed to fill the offline pool to a size
	 * of 4 for 1024 bit and 4 for 2048 bit.
	 * @param ctx - Android Context passed up from the application layer.
	 * @return A new or previously created {@link KeyPool} object.
	 */
	public static KeyPool getOrCreate(Context ctx) {	
		if (instance == null) {
			instance = new KeyPool(ctx);
		}
		
		return instance;
	}

	/**
	 * Removes a keypair from the offline pool.
	 * @param alias
	 */
	private synchronized void removeKey(String alias) {
		keyPairs.remove(alias);
		if (alias.contains(new Integer(1024).toString())) {
			aliases1024.remove(alias);
		} else {
			aliases2048.remove(alias);
		}
		savePool(toJson());
	}
	
	/**
	 * Loads the entire offline pool from storage.
	 * @param pool - JSONObject Containing all of the serialized keypairs from storage.
	 */
	private synchronized void loadPool(JSONObject pool) {
		if (pool == null) {
			return;
		}
		keyPairs = new ConcurrentHashMap<String, KeyPair>();
		aliases1024 = new ArrayList<String>();
		aliases2048 = new ArrayList<String>();
		JSONArray poolArray;
		try {
			poolArray = pool.getJSONArray("kp_array");
			for (int index = 0; index < poolArray.length(); index++) {
				JSONObject keyObject = poolArray.getJSONObject(index);
				String alias = keyObject.getString("alias");
				String pbKeyExp = keyObject.getString("pbexp");
				String prKeyEnc = keyObject.getString("");
				try {
					KeyFactory keyFactory = KeyFactory.getInstance("RSA");
					PrivateKey prKey = keyFactory
						.generatePrivate(new PKCS8EncodedKeySpec(ByteCodec
							.decode(prKeyEnc)));
					PublicKey pbKey = keyFactory
						.generatePublic(new X509EncodedKeySpec(ByteCodec
							.decode(pbKeyExp)));
					KeyPair keyPair = new KeyPair(pbKey, prKey);
					keyPairs.put(alias, keyPair);
					if (alias.contains(new Integer(1024).toString())) {
						aliases1024.add(alias);
					} else if (alias.contains(new Integer(2048).toString())) {
						aliases2048.add(alias);
					}
				} catch (Exception ex) {
					SdkLog.warn("KeyPool",
						"Failed to load asymmetric key with handle " + alias
							+ ": " + ex.toString());
				}
			}
			
		} catch (JSONException e) {
			SdkLog.error("KeyPool", "Error parsing key pool.", e);
		}
	}

	/**
	 * Generates a new alias for a keypair.
	 * 
	 * <p>In this method we ensure that if a keypair has been retrieved from the offline
	 * pool that we avoid generating duplicate aliases.
	 * @param keySize
	 * @return An alias for the keypair.
	 */
	private synchronized String newAlias(int keySize) {
		int iterations = 4; // We want to keep the pool small.
		int seed = 0;
		if (keySize == 1024) {
			for(int i=0; i < iterations; i++) {
				if(!aliases1024.contains("" + keySize + "_" + i)) {
					seed = i; 
					break;
				}
			}
		} else {
			for(int i=0; i < iterations; i++) {
				if(!aliases2048.contains("" + keySize + "_" + i)) {
					seed = i; 
					break;
				}
			}
		}
		return "" + keySize + "_" + seed;
	}

	/**
	 * Persists changes to the offline pool to storage, namely when a new keypair has been 
	 * generated, or one has been removed when it was needed.
	 * @param pool
	 */
	private synchronized void savePool(JSONObject pool) {
		if (pool != null) {
			try {
				DeviceKeyManager.setContext(context);
				DeviceKeyManager km = DeviceKeyManager.getInstance();
				SecretKey sk = km.getSecretKey();
				FileReEncryptor.writeJson(context, "keypool", sk, pool);
			} catch (Exception ex) {
				SdkLog.error("KeyPool", "Error writing key pool.", ex);
			}
		}
	}

	/**
	 * Class implementation details ..
	 * <p>First, initialize the pool by loading any previous pool of keypairs.
	 * <p>Next, fill the pool with keypairs.
	 */
	private void initialize() {
		// Load the pool from disk.
		loadFromStorage();
		refill();
	}

	/**
	 * Executes the heavy lifting of generating a new 1024 bit RSA keypair.
	 * @return true if the keypair was generated and added to the pool.
	 */
	@SuppressLint("NewApi") private synchronized boolean generate1024Key() {
		String alias = newAlias(1024);
		try {
			KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
			gen.initialize(1024);
			KeyPair kp = gen.generateKeyPair();
			keyPairs.put(alias, kp);
			aliases1024.add(alias);
		} catch (NoSuchAlgorithmException ex) {
			return false;
		}
		return true;
	}

	/**
	 * Executes the heavy lifting of generating a new 2048 bit RSA keypair.
	 * @return true if the keypair was generated and added to the pool.
	 */
	@SuppressLint("NewApi") private synchronized boolean generate2048Key() {
		String alias = newAlias(2048);
		try {
			KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
			gen.initialize(2048);
			KeyPair kp = gen.generateKeyPair();
			keyPairs.put(alias, kp);
			aliases2048.add(alias);
		} catch (NoSuchAlgorithmException ex) {
			return false;
		}
		return true;
	}

	private synchronized KeyPair takeKey1024() {
		KeyPair result = null;
		if (aliases1024 != null && aliases1024.size() > 0) {
			String alias = aliases1024.get(0);
			result = keyPairs.get(alias);
			removeKey(alias);
			new ContextTask(context).execute();
		}
		return result;
	}

	private synchronized KeyPair takeKey2048() {
		KeyPair result = null;
		if (aliases2048 != null && aliases2048.size() > 0) {
			String alias = aliases2048.get(0);
			result = keyPairs.get(alias);
			removeKey(alias);
			new ContextTask(context).execute();
		}
		return result;
	}
	
	public static String getPoolFileName() {
		return "keypool";
	}

	/**
	 * Reads the persisted offline pool from storage, if one exists.
	 */
	private synchronized void loadFromStorage() {
		SecretKey key = null;
		JSONObject pool = null;
		try {
			DeviceKeyManager.setContext(context);
			DeviceKeyManager km = DeviceKeyManager.getInstance();
			key = km.getSecretKey();
		} catch (Exception ex) {
			SdkLog.error("KeyPool", "Key management failure.", ex);
		}
		if (key != null) {
			try {
				pool = FileReEncryptor.readJson(context, "keypool",
					key);
			} catch (FileNotFoundException ex) {
				SdkLog.info("KeyPool",
					"No key pool exists yet.  Creating new key pool.");
			} catch (Exception ex) {
				SdkLog.error("KeyPool", "Error reading key pool.", ex);
			}
		}
		loadPool(pool);
	}

	/**
	 * Builds up a {@link JSONObject} pool of keypairs.
	 * @return the serialized pool, or null on a JSON error.
	 */
	private synchronized JSONObject toJson() {
		JSONObject result = null;
		try {
			result = new JSONObject();
			JSONArray poolArray = new JSONArray();
			for (Map.Entry<String, KeyPair> entry : keyPairs.entrySet()) {
				KeyPair kp = entry.getValue();
				JSONObject keyObject = new JSONObject();
				keyObject.put("alias", entry.getKey());
				keyObject.put("pbexp",
					ByteCodec.encode(kp.getPublic().getEncoded()));
				keyObject.put("",
					ByteCodec.encode(kp.getPrivate().getEncoded()));
				poolArray.put(keyObject);
			}
			result.put("kp_array", poolArray);
		} catch (JSONException ex) {
			SdkLog.error("KeyPool", "JSON exception.", ex);
			result = null;
		}
		return result;
	}

	/**
	 * Takes a keypair of the given size out of the pool.
	 * @return the keypair, or null if none is available or the size is not supported.
	 */
	public synchronized KeyPair takeKeyPair(int keySize) {
		if(keySize == 1024) {
			return takeKey1024();
		} else if (keySize == 2048) {
			return takeKey2048();
		}
		return null;
	}

	public void refill() {
		boolean isChanged = false;
		while (aliases2048.size() < 4) {
			isChanged = generate2048Key();
		}
		while (aliases1024.size() < 4) {
			isChanged = generate1024Key();
		}
		if (isChanged) {
			savePool(toJson());
		}
	}
}
