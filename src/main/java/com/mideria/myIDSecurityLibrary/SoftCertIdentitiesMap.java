/*
 * Keeps a three-level in-memory index that maps identity names to named sections, and each section
 * maps a container ID or fixed key to a string item ID. Certificate and private-key sections are
 * keyed by container ID. Identities named with the IDENTITY_AGENT_ID prefix plus a serial number
 * hold per-device entries: the carrier ID, the carrier private key, the PIN policy and the
 * provisioned flag. Most lookups go through Identities.getIdentity, which creates and stores an
 * empty identity when the name is absent, so reads can add entries. The delete methods remove
 * entries and return the item IDs that were removed, and the replace methods return the item ID
 * that was overwritten.
 */
package com.mideria.myIDSecurityLibrary;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map.Entry;
import java.util.Set;

/**
 * The whole index lives in the inherited mSerializeableMap, which each method casts to Identities;
 * every method returns an empty or null result when that field is null.
 */
final class SoftCertIdentitiesMap extends SoftCertSerializeableMap {

	/**
	 * Identity names for device data are built as this prefix plus the serial number, so serial
	 * "123" gives "MyIDIdentityAgent.123".
	 */
	public final static String IDENTITY_AGENT_ID = "MyIDIdentityAgent.";
	private static final String ALL_BADGES = "ALL_BADGES";
	private static final String CARD_LAYOUT_DATA = "CARD_LAYOUT_DATA";
	private static final String CARRIER_ID = "CARRIER_ID";
	private static final String CARRIER_ID_DATA = "CARRIER_ID_DATA";
	private static final String HAS_BEEN_PROVISIONED = "HAS_BEEN_PROVISIONED";
	private static final String HAS_BEEN_PROVISIONED_DATA = "HAS_BEEN_PROVISIONED_DATA";
	/**
	 * Container key for the carrier private key inside an agent identity's PRIVATE_KEYS section;
	 * the listing methods skip it so it is not reported with ordinary keys.
	 */
	private static final String CARRIER_KEY = "CARRIER_KEY";
	private static final String PIN_POLICY = "PIN_POLICY";
	private static final String CERTIFICATES = "CERTIFICATES";
	private static final String PIN_POLICY_DATA = "PIN_POLICY_DATA";
	private static final String POLICIES = "POLICIES";
	static final String ANDROID_KEY_CHAIN_PREFIX = "AKC";
	static final String ANDROID_WORK_PROFILE_PREFIX = "AWP";
	static final String ANDROID_WORK_PROFILE_WIFI_PREFIX = "AWIFI";
	static final String MOBILE_IRON_PREFIX = "MI";
	private static final String PRIVATE_KEYS = "PRIVATE_KEYS";

	public SoftCertIdentitiesMap() {
		
		// Starts with an empty Identities map, so identities are created on demand by getIdentity.
		mSerializeableMap = new Identities();
	}

	/**
	 * Collects every non-null, non-empty item ID in the section under mapKey, then replaces the
	 * section with an empty one instead of removing it, so later lookups of that section still
	 * find a map. The section must exist, because its keySet is read without a null check.
	 */
	private void deleteFromIdentityAllContentsForMapKeyReturningItemIDs(
			Identity protocol, String mapKey, List<String> itemIDs) {

		IdentityAttributes mapForMapKey = protocol
				.get(mapKey);
		for (String aliasURL : mapForMapKey.keySet()) {
			String itemID = mapForMapKey.get(aliasURL);
			// Null or empty item IDs are dropped from the result but are still cleared by the
			// reset below.
			if (null != itemID && 0 != itemID.length()) {
				itemIDs.add(itemID);
			}
		}
		protocol.put(mapKey, new IdentityAttributes());
	}

	/**
	 * Removes only one container's entry from the section and adds its item ID to itemIDs; a
	 * missing section or an entry whose item ID is null or empty is left as it is and adds
	 * nothing.
	 */
	private void deleteFromIdentityContainerForMapKeyReturningItemIDs(
			Identity protocol, String containerID, String mapKey,
			List<String> itemIDs) {

		IdentityAttributes mapForMapKey = protocol
				.get(mapKey);
		if (null != mapForMapKey) {
			String itemID = mapForMapKey.get(containerID);
			if (null != itemID &&  0 != itemID.length()) {
				itemIDs.add(itemID);
				mapForMapKey.remove(containerID);
			}
		}

	}

	/**
	 * Returns null when the section or the container key is absent. The lookup goes through
	 * getIdentity, which stores a new empty identity for an unknown name as a side effect.
	 */
	private String getItemIDForContainerIDMapKeyIdentityName(
			String containerID, String mapKey, String identityName) {

		String itemID = null;
		Identity identity = getMapForIdentityName(identityName);
		if (null != identity) {
			IdentityAttributes mapForMapKey = identity
					.get(mapKey);
			if (null != mapForMapKey) {
				itemID = mapForMapKey.get(containerID);
			}
		}

		return itemID;
	}

	/**
	 * Returns null only when the backing map is null; otherwise an unknown name yields a newly
	 * created identity that has empty certificate and private-key sections.
	 */
	private Identity getMapForIdentityName(String identityName) {

		Identity identity = null;

		Identities identities = (Identities) mSerializeableMap;
		if (null != identities) {
			identity = identities.getIdentity(identityName);
		}

		return identity;
	}

	/**
	 * Shared by the replace methods that work on an identity section. Say the previous value is
	 * "A": passing "A" logs an error, changes nothing and returns null, while passing "B" stores
	 * "B" and returns "A". With no previous entry, itemID is stored and null is returned. A null
	 * return therefore means a fresh store, an unchanged duplicate, or nothing stored because the
	 * section was missing. The operation name is used only as the log prefix.
	 */
	private String replaceItemIDForContainerIDMapKeyIdentityNameOperation(
			String itemID, String containerID, String mapKey,
			String identityName, String operation) {

		String previousItemID = null;

		Identity identity = getMapForIdentityName(identityName);
		if (null != identity) {
			IdentityAttributes mapForMapKey = identity
					.get(mapKey);
			if (null != mapForMapKey) {
				previousItemID = mapForMapKey.get(containerID);

				if (null != previousItemID) {
					if (previousItemID.equals(itemID)) {
						MyIDSecurityLibraryPrivate
								.log(Log.ERROR,
										operation
												+ ": item ID already set to "
												+ itemID);
						return null;
					} else {
						// TODO - add info about what exactly is being
						// overwritten as this could leave the data in an
						// inconsistent state. It is strongly anticipated
						// that it will be hard to come up with the right
						// mechanisms for dealing with data that has become
						// inconsistent, so we may need a reset for
						// development purposes.
						MyIDSecurityLibraryPrivate.log(Log.DEBUG, operation
								+ ": overwriting previous item ID!");
					}
				}

				mapForMapKey.put(containerID, itemID);
			} else {
				previousItemID = null;
				// TODO - possible log here, or maybe cases where we
				// can't find the mapForMapKey means we should log. Hard
				// to say what happens with reflash and reprovisioning if
				// we're preserveing data but not storing here ...
			}
		} else {
			previousItemID = null;
			// TODO - possible log here, or maybe cases where we
			// can't find the mapForIdentityName. Hard to say what
			// happens with reflash and reprovisioning if we're
			// preserving data but it's not stored here ...
		}

		return previousItemID;
	}

	/**
	 * Clears the certificate and private-key sections of every identity except those whose name
	 * contains the agent prefix. The carrier key in agent identities therefore survives. Returns
	 * the removed item IDs, certificates first within each identity, or null when the backing map
	 * is null.
	 */
	public String[] deleteAllCertificatesAndPrivateKeys() {

		String[] itemIDs = null;

		Identities identities = (Identities) mSerializeableMap;
		if (null != identities) {
			List<String> itemIDList = new ArrayList<String>();
			for (String identityName : identities.keySet()) {
				// This is a substring test, while findFirstIdentityWithPrivateKeyContainerID uses
				// a prefix test, so a name holding the prefix elsewhere is treated differently by
				// the two methods.
				if (!identityName.contains(IDENTITY_AGENT_ID)) {
					Identity identity = identities.getIdentity(identityName);
					deleteFromIdentityAllContentsForMapKeyReturningItemIDs(
							identity, CERTIFICATES, itemIDList);
					deleteFromIdentityAllContentsForMapKeyReturningItemIDs(
							identity, PRIVATE_KEYS, itemIDList);
				}
			}

			itemIDs = itemIDList.toArray(new String[0]);
		}

		return itemIDs;
	}

	/**
	 * Same clearing as deleteAllCertificatesAndPrivateKeys, but for one identity. Returns null
	 * when the name is unknown; the hasIdentity check keeps the lookup from creating that
	 * identity.
	 */
	public String[] deleteAllCertificatesAndPrivateKeysForIdentityName(
			String identityName) {

		String[] itemIDs = null;

		Identities identities = (Identities) mSerializeableMap;
		if (null != identities && identities.hasIdentity(identityName)) {
			Identity identity = identities.getIdentity(identityName);
			List<String> itemIDList = new ArrayList<String>();
			deleteFromIdentityAllContentsForMapKeyReturningItemIDs(identity,
					CERTIFICATES, itemIDList);
			deleteFromIdentityAllContentsForMapKeyReturningItemIDs(identity,
					PRIVATE_KEYS, itemIDList);

			itemIDs = itemIDList.toArray(new String[0]);
		}

		return itemIDs;
	}

	/**
	 * Removes the whole card-layout section and returns its ALL_BADGES item ID. The result is null
	 * when the identity or section is absent, or when the section lacks that key.
	 */
	public String deleteCardLayoutItemIDForIdentityName(String identityName) {

		String itemID = null;

		Identities identities = (Identities) mSerializeableMap;
		if (null != identities && identities.hasIdentity(identityName)) {
			Identity identity = identities.getIdentity(identityName);
			IdentityAttributes mapForKey = identity.get(CARD_LAYOUT_DATA);
			if (null != mapForKey) {
				itemID = mapForKey.get(ALL_BADGES);
				identity.removeCardLayouts();
			}
		}

		return itemID;
	}

	/**
	 * Removes the card-layout section from every identity that has one and returns one ALL_BADGES
	 * value per removed section, as a List rather than an array.
	 */
	public List<String> deleteCardLayoutItemIDsForAllIdentities() {

		List<String> itemIDs = null;

		Identities identities = (Identities) mSerializeableMap;
		if (null != identities) {
			List<String> itemIDList = new ArrayList<String>();
			for (String identityName : identities.keySet()) {
				Identity identity = identities.getIdentity(identityName);
				IdentityAttributes mapForKey = identity.get(CARD_LAYOUT_DATA);
				if (null != mapForKey) {
					String itemID = mapForKey.get(ALL_BADGES);
					identity.removeCardLayouts();
					// A section without an ALL_BADGES entry adds null, so callers may see null
					// elements.
					itemIDList.add(itemID);
				}
			}
			itemIDs = itemIDList;
		}

		return itemIDs;
	}

	/**
	 * Removes one container's certificate and private-key entries. The returned array has zero to
	 * two item IDs, certificate first, or is null when the identity is unknown.
	 */
	public String[] deleteCertificatesAndPrivateKeysForContainerIdentityName(
			String containerName, String identityName) {

		String[] itemIDs = null;

		Identities identities = (Identities) mSerializeableMap;
		if (null != identities && identities.hasIdentity(identityName)) {
			Identity identity = identities.getIdentity(identityName);
			List<String> itemIDList = new ArrayList<String>();
			deleteFromIdentityContainerForMapKeyReturningItemIDs(identity,
					containerName, CERTIFICATES, itemIDList);
			deleteFromIdentityContainerForMapKeyReturningItemIDs(identity,
					containerName, PRIVATE_KEYS, itemIDList);

			itemIDs = itemIDList.toArray(new String[0]);
		}

		return itemIDs;
	}

	/**
	 * Returns the name of the first non-agent identity whose private-key section has the container
	 * ID, or null. The order is HashMap iteration order, so with duplicates the identity picked is
	 * not defined by insertion.
	 */
	public String findFirstIdentityWithPrivateKeyContainerID(
			String privateKeyContainerID) {

		String identityContainingKeyContainer = null;

		Set<String> allIdenties = getAllIdenties();
		for (String identityName : allIdenties) {
			if (identityName.regionMatches(0, IDENTITY_AGENT_ID, 0,
					IDENTITY_AGENT_ID.length()))
				continue;

			Identity identity = getMapForIdentityName(identityName);
			// getPrivateKeys creates an empty section when it is absent, so this scan can add
			// sections.
			IdentityAttributes privateKeys = identity.getPrivateKeys();
			if (privateKeys.containsKey(privateKeyContainerID)) {
				identityContainingKeyContainer = identityName;
				break;
			}
		}

		return identityContainingKeyContainer;
	}

	/**
	 * Returns the map's live key view, so removing from the returned set removes identities, and
	 * adding identities while it is being iterated is not allowed.
	 */
	public Set<String> getAllIdenties() {

		Set<String> allIdenties = null;

		Identities identities = (Identities) mSerializeableMap;
		if (null != identities) {
			allIdenties = identities.keySet();
		}

		return allIdenties;
	}

	public String getCardLayoutItemIDForIdentityName(String identityName) {
		
		// The card layout is a single entry under the fixed key ALL_BADGES rather than per
		// container.
		return getItemIDForContainerIDMapKeyIdentityName(
				ALL_BADGES, CARD_LAYOUT_DATA, identityName);
	}

	public String getCarrierIdKeyItemIDForSerialNum(String serialNum) {
		
		// FIXME Tidy - get rid of all the prefixing
		String prefixedIdentityName = IDENTITY_AGENT_ID + serialNum;

		return getItemIDForContainerIDMapKeyIdentityName(
				CARRIER_ID, CARRIER_ID_DATA, prefixedIdentityName);
	}

	public String getCarrierPrivateKeyItemIDForSerialNum(String serialNum) {
		
		// FIXME Tidy - get rid of all the prefixing
		String prefixedIdentityName = IDENTITY_AGENT_ID + serialNum;

		return getItemIDForContainerIDMapKeyIdentityName(
				CARRIER_KEY, PRIVATE_KEYS, prefixedIdentityName);
	}

	public String getCertificateItemIDForContainerIDIdentityName(
			String containerID, String identityName) {

		return getItemIDForContainerIDMapKeyIdentityName(
				containerID, CERTIFICATES, identityName);
	}

	/**
	 * Lists container IDs from every identity's certificate section, agent identities included;
	 * the same ID appears once per identity that holds it.
	 */
	public List<String> getContainerIDsForAllCertificates() {

		List<String> containerIDs = new ArrayList<String>();

		Identities identities = (Identities) mSerializeableMap;
		if (null != identities) {
			Set<Entry<String, Identity>> identitiesEntries = identities
					.entrySet();
			for (Entry<String, Identity> identitiesEntry : identitiesEntries) {
				Identity identity = identitiesEntry.getValue();
				IdentityAttributes certificates = identity
						.get(CERTIFICATES);
				if (null != certificates) {
					containerIDs.addAll(certificates.keySet());
				}
			}
		}

		return containerIDs;
	}

	/**
	 * Like getContainerIDsForAllCertificates but for private keys, leaving out the carrier key
	 * entry.
	 */
	public List<String> getContainerIDsForAllPrivateKeys() {

		List<String> containerIDs = new ArrayList<String>();

		Identities identities = (Identities) mSerializeableMap;
		if (null != identities) {
			Set<Entry<String, Identity>> identitiesEntries = identities
					.entrySet();
			for (Entry<String, Identity> identitiesEntry : identitiesEntries) {
				Identity identity = identitiesEntry.getValue();
				IdentityAttributes privateKeys = identity
						.get(PRIVATE_KEYS);
				if (null != privateKeys) {
					for (String containerName : privateKeys.keySet()) {
						if (!containerName.equals(CARRIER_KEY)) {
							containerIDs.add(containerName);
						}
					}
				}
			}
		}

		return containerIDs;
	}

	/**
	 * Reverse lookup: scans the private-key sections for an entry whose item ID equals itemID
	 * ignoring case and returns that container key, or "" when nothing matches. Carrier key
	 * entries are included here.
	 */
	public String getContainerName(String itemID, String propertyString) {
		
		String containerName = "";
		
		Identities identities = (Identities) mSerializeableMap;
		if(null != identities) {
			Set<String> identitiesEntries = identities.keySet();
			for(String identitiesEntry : identitiesEntries) {
				Identity identity = identities.get(identitiesEntry);
				IdentityAttributes privateKeys = identity
						.get(PRIVATE_KEYS);
				if (null != privateKeys) {
					for(String certificate : privateKeys.keySet()) {

						String privateKeyItemID = privateKeys.get(certificate);
						if(privateKeyItemID.equalsIgnoreCase(itemID)) {
							return certificate;
						}
					}
				}
			}
			
		}
			return containerName;
	}

	/**
	 * Gathers every non-empty certificate item ID and every non-empty private-key item ID except
	 * the carrier key. The result is written only when both lists have at least one entry;
	 * otherwise the passed object is left as it was.
	 */
	public void getItemIDsForKeysAndCertificates(KeyAndCertificateItemIDs result) {

		Identities identities = (Identities) mSerializeableMap;
		if (null != identities) {
			List<String> certificateItemIDs = null;
			List<String> keyItemIDs = null;
			Set<Entry<String, Identity>> identitiesEntries = identities
					.entrySet();
			for (Entry<String, Identity> identitiesEntry : identitiesEntries) {

				// Look for certificates
				Identity identity = identitiesEntry.getValue();
				IdentityAttributes certificates = identity
						.getCertificates();
				if (null != certificates) {
					Set<Entry<String, String>> certificateEntries = certificates
							.entrySet();
					for (Entry<String, String> certificateEntry : certificateEntries) {

						String itemID = certificateEntry.getValue();
						if (null != itemID && 0 != itemID.length()) {
							if (null == certificateItemIDs) {
								certificateItemIDs = new ArrayList<String>();
							}
							certificateItemIDs.add(itemID);
						}
					}
				}

				// Look for keys
				IdentityAttributes keys = identity
						.get(PRIVATE_KEYS);
				if (null != keys) {
					for (String containerName : keys.keySet()) {
						if (!containerName.equals(CARRIER_KEY)) {
							String itemID = keys.get(containerName);
							if (null != itemID && 0 != itemID.length()) {
								if (null == keyItemIDs) {
									keyItemIDs = new ArrayList<String>();
								}
								keyItemIDs.add(itemID);
							}
						}
					}
				}
			}

			if (null != certificateItemIDs && null != keyItemIDs) {
				result.certificateItemIDs = certificateItemIDs
						.toArray(new String[0]);
				result.keyItemIDs = keyItemIDs.toArray(new String[0]);
			}
		}
	}

	public String getPinPolicyKeyItemIDForSerialNum(String serialNum) {
		
		// FIXME Tidy - get rid of all the prefixing
		String prefixedIdentityName = IDENTITY_AGENT_ID + serialNum;

		return getItemIDForContainerIDMapKeyIdentityName(
				PIN_POLICY, PIN_POLICY_DATA, prefixedIdentityName);
	}

	public String getPrivateKeyItemIDForContainerIDIdentityName(
			String containerID, String identityName) {

		return getItemIDForContainerIDMapKeyIdentityName(
				containerID, PRIVATE_KEYS, identityName);
	}

	/**
	 * Counts certificate entries across all identities, including entries whose item ID is null or
	 * empty.
	 */
	public int numberOfCertificates() {

		int count = 0;
		
		Identities identities = (Identities) mSerializeableMap;
		if(null != identities) {
			Set<Entry<String, Identity>> identitiesEntries = identities
					.entrySet();
			for(Entry<String, Identity> identitiesEntry : identitiesEntries) {
				Identity identity = identitiesEntry.getValue();
				IdentityAttributes certificates = identity
						.get(CERTIFICATES);
				if(null != certificates) {
					count += certificates.size();
				}
			}
		}

		return count;
	}

	/**
	 * True once writeHasBeenProvisioned has stored the flag for this serial number; the lookup
	 * also creates the agent identity if it is absent.
	 */
	public boolean readHasBeenProvisioned(String serialNum) {

		// FIXME Tidy - get rid of all the prefixing
		String prefixedIdentityName = IDENTITY_AGENT_ID + serialNum;

		return getItemIDForContainerIDMapKeyIdentityName(
				HAS_BEEN_PROVISIONED, HAS_BEEN_PROVISIONED_DATA,
				prefixedIdentityName) != null;
	}

	/**
	 * When the section exists, the replace follows replaceItemIdInMap, with the same duplicate and
	 * overwrite rules. Otherwise a new section holding ALL_BADGES is added and null is returned.
	 */
	public String replaceCardLayoutItemIDForIdentityName(
			String itemID, String identityName) {

		String previousItemID = null;

		Identity identity = getMapForIdentityName(identityName);
		if (null != identity) {
			IdentityAttributes mapForKey = identity
					.get(CARD_LAYOUT_DATA);
			if (null != mapForKey) {
				previousItemID = replaceItemIdInMap(itemID, mapForKey,
						ALL_BADGES);
			} else {
				mapForKey = new IdentityAttributes();
				mapForKey.put(ALL_BADGES, itemID);
				identity.addCardLayouts(mapForKey);
			}
		} else {
			previousItemID = null;
			// TODO - possible log here, or maybe cases where we
			// can't find the mapForIdentityName. Hard to say what
			// happens with reflash and reprovisioning if we're
			// preserving data but it's not stored here ...
		}

		return previousItemID;
	}

	/**
	 * Same pattern as replaceCardLayoutItemIDForIdentityName, applied to the carrier ID section of
	 * the agent identity for serialNum.
	 */
	public String replaceCarrierIdItemIDForSerialNum(String itemID,
			String serialNum) {

		String previousItemID = null;

		String prefixedIdentityName = IDENTITY_AGENT_ID + serialNum;
		Identity identity = getMapForIdentityName(prefixedIdentityName);
		if (null != identity) {
			IdentityAttributes mapForKey = identity
					.get(CARRIER_ID_DATA);
			if (null != mapForKey) {
				previousItemID = replaceItemIdInMap(itemID, mapForKey, CARRIER_ID);
			} else {
				mapForKey = new IdentityAttributes();
				mapForKey.put(CARRIER_ID, itemID);
				identity.addCarriers(mapForKey);
			}
		} else {
			previousItemID = null;
			// TODO - possible log here, or maybe cases where we
			// can't find the mapForIdentityName. Hard to say what
			// happens with reflash and reprovisioning if we're
			// preserving data but it's not stored here ...
		}

		return previousItemID;
	}

	/**
	 * Stored under CARRIER_KEY in the agent identity's private-key section, which getIdentity
	 * creates for a new identity, so the first store succeeds and returns null.
	 */
	public String replaceCarrierPrivateKeyItemIDForSerialNum(String itemID,
			String serialNum) {

		String prefixedIdentityName = IDENTITY_AGENT_ID + serialNum;

		return replaceItemIDForContainerIDMapKeyIdentityNameOperation(
				itemID, CARRIER_KEY, PRIVATE_KEYS,
				prefixedIdentityName,
				"replaceCarrierPrivateKeyItemIDForSerialNum");
	}

	public String replaceCertificateItemIDForContainerIDIdentityName(
			String itemID, String containerID, String identityName) {

		return replaceItemIDForContainerIDMapKeyIdentityNameOperation(itemID,
				containerID, CERTIFICATES, identityName,
				"replaceCertificateItemIDForContainerIDIdentityName");
	}

	/**
	 * Stores itemID under key and returns the replaced value. The same value is rejected with an
	 * error log and a null result; a different value is overwritten and returned. A null return
	 * does not tell a first store from a rejected duplicate.
	 */
	public String replaceItemIdInMap(String itemID,
			IdentityAttributes mapForMapKey, String key) {

		String previousItemID = mapForMapKey.get(key);
		if (null != previousItemID) {
			if (previousItemID.equals(itemID)) {
				MyIDSecurityLibraryPrivate.log(Log.ERROR,
						"replaceItemIDInMap: item ID already set to " + itemID);
				return null;
			} else {
				// TODO - add info about what exactly is being
				// overwritten as this could leave the data in an
				// inconsistent state. It is strongly anticipated that
				// it will be hard to come up with the right
				// mechanisms for dealing with data that has become
				// inconsistent, so we may need a reset for
				// development purposes.
				MyIDSecurityLibraryPrivate.log(Log.DEBUG,
						"replaceItemIDInMap: overwriting previous item ID!");
			}
		}

		mapForMapKey.put(key, itemID);

		return previousItemID;
	}

	/**
	 * Same pattern as the other serial-number replace methods, applied to the PIN policy section.
	 */
	public String replacePinPolicyKeyItemIDForSerialNum(String itemID,
			String serialNum) {
		
		String previousItemID = null;

		String prefixedIdentityName = IDENTITY_AGENT_ID + serialNum;
		Identity identity = getMapForIdentityName(prefixedIdentityName);
		if (null != identity) {
			IdentityAttributes mapForKey = identity
					.get(PIN_POLICY_DATA);
			if (null != mapForKey) {
				previousItemID = replaceItemIdInMap(itemID, mapForKey, PIN_POLICY);
			} else {
				mapForKey = new IdentityAttributes();
				mapForKey.put(PIN_POLICY, itemID);
				identity.addPolicies(mapForKey);
			}
		} else {
			previousItemID = null;
			// TODO - possible log here, or maybe cases where we
			// can't find the mapForIdentityName. Hard to say what
			// happens with reflash and reprovisioning if we're
			// preserving data but it's not stored here ...
		}

		return previousItemID;
	}


	public String replacePrivateKeyItemIDForContainerIDIdentityName(
			String itemID, String containerID, String identityName) {
		
		return replaceItemIDForContainerIDMapKeyIdentityNameOperation(itemID,
				containerID, PRIVATE_KEYS, identityName,
				"replacePrivateKeyItemIDForContainerIDIdentityName");
	}

	/**
	 * Writes the flag only when the section is absent, so repeated calls keep the first section;
	 * the stored value is the string "true", and readers test only that an entry exists.
	 */
	public void writeHasBeenProvisioned(String serialNum) {

		// FIXME Tidy - get rid of all the prefixing
		String prefixedIdentityName = IDENTITY_AGENT_ID + serialNum;

		Identity identity = getMapForIdentityName(prefixedIdentityName);
		if (null != identity) {
			IdentityAttributes mapForKey = identity
					.get(HAS_BEEN_PROVISIONED_DATA);
			if (null == mapForKey) {
				mapForKey = new IdentityAttributes();
				mapForKey.put(HAS_BEEN_PROVISIONED, "true");
				identity.addProvisionedData(mapForKey);
			}
		}
	}

	/**
	 * Identity name to sections; extends HashMap, so it is not synchronized.
	 */
	public static class Identities extends HashMap<String, Identity> {

		/**
		 * Java serialization checks this value, so changing it stops previously serialized maps
		 * from being read back.
		 */
		private static final long serialVersionUID = 6935105083756418601L;

		public void addIdentity(String identityName, Identity identity) {
			
			put(identityName, identity);
		}

		/**
		 * Never returns null: an unknown name gets a new identity with empty certificate and
		 * private-key sections, which is stored before it is returned.
		 */
		public Identity getIdentity(String identityName) {
			
			Identity identity = get(identityName);
			if (null == identity) {
				identity = new Identity();
				identity.addCertificates(new IdentityAttributes());
				identity.addPrivateKeys(new IdentityAttributes());
				addIdentity(identityName, identity);
			}

			return identity;
		}

		public boolean hasIdentity(String identityName) {

			return null != get(identityName);
		}
		
		public void removeIdentity(String identityName) {
			
			remove(identityName);
		}
	}

	/**
	 * Section name to attribute map. The add methods replace any existing section, and the get
	 * methods create an empty section when it is missing.
	 */
	public static class Identity extends HashMap<String, IdentityAttributes> {

		private static final long serialVersionUID = 8878903139521293314L;

		public void addCardLayouts(IdentityAttributes mapForKey) {
			
			put(CARD_LAYOUT_DATA, mapForKey);
		}

		public void addCarriers(IdentityAttributes mapForKey) {
			
			put(CARRIER_ID_DATA, mapForKey);
		}
		
		public void addCertificates(IdentityAttributes mapForKey) {
			
			put(CERTIFICATES, mapForKey);
		}
		
		public void addPolicies(IdentityAttributes mapForKey) {
			
			put(PIN_POLICY_DATA, mapForKey);
		}
		
		public void addPrivateKeys(IdentityAttributes mapForKey) {
			
			put(PRIVATE_KEYS, mapForKey);
		}
		
		public void addProvisionedData(IdentityAttributes mapForKey) {
			
			put(HAS_BEEN_PROVISIONED_DATA, mapForKey);
		}

		public IdentityAttributes getCardLayouts() {
			
			IdentityAttributes mapForKey = get(CARD_LAYOUT_DATA);
			if (null == mapForKey) {
				mapForKey = new IdentityAttributes();
				addCardLayouts(mapForKey);
			}

			return mapForKey;
		}
		
		public IdentityAttributes getCertificates() {
			
			IdentityAttributes mapForKey = get(CERTIFICATES);
			if (null == mapForKey) {
				mapForKey = new IdentityAttributes();
				addCertificates(mapForKey);
			}

			return mapForKey;
		}
		
		public IdentityAttributes getPolicies() {
			
			IdentityAttributes mapForKey = get(PIN_POLICY_DATA);
			if (null == mapForKey) {
				mapForKey = new IdentityAttributes();
				addPolicies(mapForKey);
			}

			return mapForKey;
		}
		
		
		public IdentityAttributes getPrivateKeys() {
			
			IdentityAttributes mapForKey = get(PRIVATE_KEYS);
			if (null == mapForKey) {
				mapForKey = new IdentityAttributes();
				addPrivateKeys(mapForKey);
			}

			return mapForKey;
		}

		
		/**
		 * Removes the whole section rather than emptying it, so get(CARD_LAYOUT_DATA) returns null
		 * afterwards.
		 */
		public void removeCardLayouts() {

			remove(CARD_LAYOUT_DATA);
		}

		public void removeCarriers() {

			remove(CARRIER_ID_DATA);
		}
	
		public void removePolicies() {

			remove(PIN_POLICY_DATA);
		}
	}

	/**
	 * Container ID or fixed key to item ID.
	 */
	public static class IdentityAttributes extends HashMap<String, String> {

		private static final long serialVersionUID = 8179601057597674326L;
	}

	/**
	 * Filled in only by getItemIDsForKeysAndCertificates, which sets both arrays together or
	 * neither.
	 */
	public static class KeyAndCertificateItemIDs {
		String[] certificateItemIDs;
		String[] keyItemIDs;
	}
}
