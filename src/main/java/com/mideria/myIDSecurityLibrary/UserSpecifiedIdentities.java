/*
 * Keeps, for each named identity, a flag saying whether it is known to the identity agent, plus
 * string maps from container IDs to a user name, a default name and a key chain internal name. The
 * data is nested HashMaps: identity name to a per-identity map, whose fixed keys lead to
 * string-to-string attribute maps. The no-argument constructor loads this structure from
 * ExternalStorage, and the byte-array constructor loads it from caller-supplied data. Both decode
 * Base64 and deserialize through a stream that resolves only the whitelisted classes. Edits stay
 * in memory until write() stores them or getSerializedData() hands them back.
 */
package com.mideria.myIDSecurityLibrary;

import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class UserSpecifiedIdentities
{
	/**
	 * Fixed keys of each per-identity map; a rename changes the keys written into serialized data,
	 * so previously stored mappings would no longer be found under the new key.
	 */
	private static final String					IS_KNOWN_TO_IDENTITY_AGENT = "IS_KNOWN_TO_IDENTITY_AGENT";
	private static final String					CONTAINER_TO_USER_NAME = "CONTAINER_TO_USER_NAME";
	private static final String                 CONTAINER_TO_DEFAULT_USER_NAME = "CONTAINER_TO_DEFAULT_USER_NAME";
	private static final String					CONTAINER_TO_KEY_CHAIN_INTERNAL_NAME = "CONTAINER_TO_KEY_CHAIN_INTERNAL_NAME";

	/**
	 * The only class names the deserializing stream will resolve; a stream naming any other class
	 * fails with InvalidClassException, so a new type placed inside the map must be added here.
	 */
	private static final Set<String>			IDENTITY_MAP_CLASS_NAMES = new HashSet<>(Arrays.asList(
			UserSpecifiedIdentityMap.class.getName(),
			UserSpecifiedIdentity.class.getName(),
			UserSpecifiedIdentityAttributes.class.getName(),
			HashMap.class.getName(),
			String.class.getName()));

	/**
	 * Initialized before any constructor body runs, so read() and initWithSerializedData() start
	 * from an empty map and leave it in place when nothing valid is loaded.
	 */
	private UserSpecifiedIdentityMap identities  = new UserSpecifiedIdentityMap();
	
	private static class UserSpecifiedIdentityMap extends HashMap<String, UserSpecifiedIdentity>
	{
		/**
		 * Fixed serialVersionUID values keep previously stored streams readable; changing one
		 * makes deserialization of older data fail.
		 */
		private static final long	serialVersionUID	= -7301210172030320133L;

		private void addIdentity(String identityName, boolean isKnownToIdentityAgent)
		{
			// An existing identity is left untouched, including its known flag; the public
			// addIdentity handles updating that flag itself.
			if (!containsKey(identityName))
			{
				UserSpecifiedIdentity usi = new UserSpecifiedIdentity();
				usi.addIsKnownToIdentityAgent(isKnownToIdentityAgent);
				put(identityName, usi);
			}
		}

		public UserSpecifiedIdentity getIdentity(String identityName)
		{
			return get(identityName);
		}

		public void removeIdentity(String identityName)
		{
			remove(identityName);

			return;
		}

		/* UserSpecifiedIdentityMap Constructor */
		public UserSpecifiedIdentityMap()
		{
		}
	}

	/* UserSpecifiedIdentity HashMap holds the following:
			(1) IS_KNOWN_TO_IDENTITY_AGENT:		- UserSpecifiedIdentityAttributes HashMap: Holds:	"isKnown" name / value pair.

			(2) CONTAINER_TO_USER_NAME			- UserSpecifiedIdentityAttributes HashMap: Holds:	A list of all container names, mapped against
																									with a user readable designation name.

			(3) CONTAINER_TO_DEFAULT_USER_NAME	- UserSpecifiedIdentityAttributes HashMap: Holds:	A list of all container names mapped against
																									a default name.

			(4) CONTAINER_TO_KEY_CHAIN_INTERNAL_NAME
												- UserSpecifiedIdentityAttributes HashMap: Holds:	A list of all container names mapped against a
																									key chain internal name.
	*/
	private static class UserSpecifiedIdentity extends HashMap<String, UserSpecifiedIdentityAttributes>
	{
		private static final long	serialVersionUID	= -7901659932650183781L;

		private void addContainerDefaultNameMapping(String containerId, String defaultName)
		{
			// Lower-casing with Locale.ENGLISH keeps the key independent of the device locale;
			// "ABC" and "abc" therefore land on the same entry, and the later put replaces the
			// earlier value.
			getDefaultContainerNameMapping().put(containerId.toLowerCase(Locale.ENGLISH), defaultName);		// The container ID will always be in lower case
		}

		private void addContainerKeyChainInternalNameMapping(String containerId, String keyChainInternalName)
		{
			getKeyChainInternalNameMapping().put(containerId.toLowerCase(Locale.ENGLISH), keyChainInternalName);
		}

		private void addContainerNameMapping(String containerId, String userName)
		{
			getContainerNameMapping().put(containerId.toLowerCase(Locale.ENGLISH), userName);
		}

		private void addIsKnownToIdentityAgent(boolean toKnown)
		{
			UserSpecifiedIdentityAttributes attrMap = new UserSpecifiedIdentityAttributes();
			// The flag is stored as the string "true" or "false" because the attribute maps hold
			// only strings.
			attrMap.put("isKnown", Boolean.toString(toKnown).toString());
			put(IS_KNOWN_TO_IDENTITY_AGENT, attrMap);
		}

		/**
		 * Creates and stores an empty attribute map on first access, so even a read through a
		 * getter adds an entry to this identity that will be serialized. The returned map is the
		 * stored one, and writes to it change the identity.
		 */
		private UserSpecifiedIdentityAttributes getContainerNameMapping()
		{
			UserSpecifiedIdentityAttributes attrMap = get(CONTAINER_TO_USER_NAME);
			if (attrMap == null)
			{
				attrMap = new UserSpecifiedIdentityAttributes();
				put(CONTAINER_TO_USER_NAME, attrMap);
			}

			return attrMap;
		}

		private UserSpecifiedIdentityAttributes getDefaultContainerNameMapping()
		{
			UserSpecifiedIdentityAttributes attrMap = get(CONTAINER_TO_DEFAULT_USER_NAME);
			if (attrMap == null)
			{
				attrMap = new UserSpecifiedIdentityAttributes();
				put(CONTAINER_TO_DEFAULT_USER_NAME, attrMap);
			}

			return attrMap;
		}

		private boolean getIsKnownToIdentityAgent()
		{
			Boolean retVal = false;

			UserSpecifiedIdentityAttributes attrMap = get(IS_KNOWN_TO_IDENTITY_AGENT);
			if(attrMap != null)
			{
				String val = attrMap.get("isKnown");
				// Boolean.valueOf yields false for null or any text other than "true" (case
				// ignored), so a missing value reads as not known.
				retVal = Boolean.valueOf(val);
			}

			return retVal;
		}

		private UserSpecifiedIdentityAttributes getKeyChainInternalNameMapping()
		{
			UserSpecifiedIdentityAttributes attrMap = get(CONTAINER_TO_KEY_CHAIN_INTERNAL_NAME);
			if (attrMap == null)
			{
				attrMap = new UserSpecifiedIdentityAttributes();
				put(CONTAINER_TO_KEY_CHAIN_INTERNAL_NAME, attrMap);
			}

			return attrMap;
		}

		private void removeIsKnownToIdentityAgent()
		{
			remove(IS_KNOWN_TO_IDENTITY_AGENT);
		}
	}

	private static class UserSpecifiedIdentityAttributes extends HashMap<String, String>
	{
		private static final long	serialVersionUID	= 6956147266622646554L;
	}

	/******************************************************************************************************************
	* PUBLIC Interface
	******************************************************************************************************************/

	public UserSpecifiedIdentities()
	{
		// Loads any previously written map from ExternalStorage; if nothing valid is found the map
		// stays empty.
		read();
	}

	/* Constructors */
	public UserSpecifiedIdentities(byte[] serializationData)
	{
		// On decode failure the error is logged and the map is left empty.
		initWithSerializedData(serializationData);
	}

	/**
	 * Unlike addUserSpecifiedName, this does not create a missing identity; it returns false
	 * instead.
	 */
	public boolean addDefaultUserSpecifiedName(String identityName, String containerID, String defaultName)
	{
		UserSpecifiedIdentity usi = getIdentity(identityName);
		if(usi != null)
		{
			usi.addContainerDefaultNameMapping(containerID, defaultName);
			return true;
		}
		return false;
	}

	public void addIdentity(String identityName, boolean isKnown)
	{
		if (!identities.containsKey(identityName))
		{
			identities.addIdentity(identityName, isKnown);
		}
		else
		{
			// Just update the 'is known' flag
			final UserSpecifiedIdentity usi = identities.get(identityName);
			// The flag entry is removed and then re-added with a new attribute map, so only the
			// flag changes and the container mappings are kept.
			usi.removeIsKnownToIdentityAgent();
			usi.addIsKnownToIdentityAgent(isKnown);
		}
	}

	public boolean addKeyChainInternalName(String identityName, String containerID, String keyChainInternalName)
	{
		UserSpecifiedIdentity usi = getIdentity(identityName);
		if(usi != null)
		{
			usi.addContainerKeyChainInternalNameMapping(containerID, keyChainInternalName);
			return true;
		}
		return false;
	}

	/**
	 * Creates the identity with the known flag set to false when it is absent, so after that step
	 * the second null check normally passes and the method returns true.
	 */
	public boolean addUserSpecifiedName(String identityName, String containerID, String name)
	{
		UserSpecifiedIdentity usi = getIdentity(identityName);
		if(usi == null)
		{
			identities.addIdentity(identityName, false);
			usi = getIdentity(identityName);
		}
		if(usi != null)
		{
			usi.addContainerNameMapping(containerID, name);
			return true;
		}
		return false;
	}
	
	public boolean doesIdentityExist(String identityName)
	{
		return (getIdentity(identityName) != null);
	}

	/**
	 * Returns null for an unknown identity; for a known one it returns the live stored map,
	 * creating an empty one if needed, so callers' edits change the stored data.
	 */
	public Map<String, String> getDefaultNames(String identityName)
	{
		Map<String, String> defaultContainerNameMappings = null;

		UserSpecifiedIdentity usi = getIdentity(identityName);
		if(usi != null)
		{
			defaultContainerNameMappings = usi.getDefaultContainerNameMapping();
		}
		return defaultContainerNameMappings;
	}

	/**
	 * The parameter is looked up as an identity name, exactly as in the other getters.
	 */
	public Map<String, String> getKeyChainInternalNames(String serverName)
	{
		Map<String, String> keyChainInternalNameMappings = null;

		UserSpecifiedIdentity usi = getIdentity(serverName);
		if(usi != null)
		{
			keyChainInternalNameMappings = usi.getKeyChainInternalNameMapping();
		}
		return keyChainInternalNameMappings;
	}

	/**
	 * Serializes the identity map and returns it Base64 encoded, or null on failure.
	 */
	public byte[] getSerializedData()
	{

		ObjectOutputStream identityStream;
		ByteArrayOutputStream byteOut = new ByteArrayOutputStream(2048);
		// Data is base64 encoded
		try
		{
			identityStream = new ObjectOutputStream(byteOut);
			identityStream.writeObject(identities);
			// Flag 0 is Base64.DEFAULT, matching the decoding done in read() and
			// initWithSerializedData().
			return Base64.encode(byteOut.toByteArray(), 0);
		}
		catch (Exception e)
		{
			MyIDSecurityLibraryPrivate.log(Log.ERROR, "getSerializedData throws exception: " + e.toString());  //$NON-NLS-1$
			return null;
		}

	}

	public Map<String, String> getSpecifiedNames(String identityName)
	{
		Map<String, String> containerNameMappings = null;

		UserSpecifiedIdentity usi = getIdentity(identityName);
		if(usi != null)
		{
			containerNameMappings = usi.getContainerNameMapping();
		}
		return containerNameMappings;
	}

	/**
	 * HashMap.keySet() is a view, so removing a name through the returned set removes that
	 * identity from the map.
	 */
	public Set<String> identityNames()
	{
		return identities.keySet();
	}

	public boolean isIdentityKnownToIdentityAgent(String identityName)
	{
		boolean retVal = false;
		UserSpecifiedIdentity usi = getIdentity(identityName);
		if(usi != null)
		{
			retVal = usi.getIsKnownToIdentityAgent();
		}
		return retVal;
	}

	public int numberOfIdentities()
	{
		return identities.size();
	}

	public void write()
	{
		ExternalStorage externalStorage = new ExternalStorage();

		// An empty map still goes on to be serialized and written by the steps below.
		if(identities == null || identities.isEmpty())
		{
			// Write null string to storage file - 
			// which will overwrite any previous stored mapping.
			externalStorage.writeData("");
		}

		ByteArrayOutputStream byteOut = new ByteArrayOutputStream(2048);
		try
		{
			ObjectOutputStream oos = new ObjectOutputStream(byteOut);
			oos.writeObject(identities);		
			// Encoded to a String because ExternalStorage.writeData takes text here; read()
			// decodes the same form.
			String identityMapData = Base64.encodeToString(byteOut.toByteArray(), Base64.DEFAULT);
			
			// Store myIDWallet user-specified identity agent names in external storage
			externalStorage.writeData(identityMapData);
		}
		catch (Exception e)
		{
			Log.e("myidSecurityLibrary", "Set Identity Map throws exception: " + e.toString());
		}
	}

	/******************************************************************************************************************
	* PRIVATE Interface
	******************************************************************************************************************/

	private static ObjectInputStream createIdentityMapInputStream(InputStream in) throws IOException
	{
		// The anonymous subclass checks each class name before it is resolved, so nothing outside
		// IDENTITY_MAP_CLASS_NAMES is loaded during readObject.
		return new ObjectInputStream(in)
		{
			@Override
			protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException
			{
				if (!IDENTITY_MAP_CLASS_NAMES.contains(desc.getName()))
				{
					throw new InvalidClassException(desc.getName(), "Unexpected class in identity map data");
				}
				return super.resolveClass(desc);
			}

			@Override
			protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException
			{
				// Dynamic proxy classes are refused outright, since the stored map never contains
				// them.
				throw new InvalidClassException("Unexpected proxy class in identity map data");
			}
		};
	}

	private UserSpecifiedIdentity getIdentity(String name)
	{
		if(identities.containsKey(name))
		{
			return identities.get(name);
		}

		return null;
	}

	/**
	 * Returns true both when there is no data (the map stays empty) and when decoding succeeds; on
	 * any failure it logs, resets to an empty map and returns false. The constructor ignores the
	 * result.
	 */
	private Boolean initWithSerializedData(byte[] serializationData)
	{
		if(serializationData == null || serializationData.length == 0)
		{
			return true;
		}
		
		try
		{
			byte[] decodedData = Base64.decode(serializationData, Base64.DEFAULT);
			ByteArrayInputStream bais = new ByteArrayInputStream(decodedData);
			ObjectInputStream identityStream = createIdentityMapInputStream(bais);
			// The cast is unchecked beyond the whitelist, so a stream whose top object is another
			// allowed class, such as a plain HashMap, raises ClassCastException and is handled by
			// the catch below.
			identities = (UserSpecifiedIdentityMap)identityStream.readObject();
			return true;
		}
		catch (Exception e)
		{
			// An exact class comparison, so subclasses of ClassNotFoundException take the generic
			// logging branch.
			if(e.getClass() == ClassNotFoundException.class)
			{
				Log.e("myidSecurityLibrary", "initWithSerializedData throws ClassNotFoundException");
			}
			else
			{
				Log.e("myidSecurityLibrary", "initWithSerializedData throws exception: " + e.toString());
			}

			identities = new UserSpecifiedIdentityMap();
			return false;
		}
	}

	private void read()
	{
		// Retrieve myIDWallet user-specified identity agent names from external storage
		ExternalStorage externalStorage = new ExternalStorage();
		String identityMapData = externalStorage.readData();
		
		if((identityMapData != null) && !identityMapData.isEmpty())
		{
			try
			{
				
				byte[] byteEncoded = Base64.decode(identityMapData, Base64.DEFAULT);
				ByteArrayInputStream bais = new ByteArrayInputStream(byteEncoded);
				ObjectInputStream identityStream = createIdentityMapInputStream(bais);
				Object obj = identityStream.readObject();
				// An exact class check; any other top-level object leaves the empty map in place
				// without logging.
				if (obj.getClass() == UserSpecifiedIdentityMap.class)
				{
					identities = (UserSpecifiedIdentityMap)obj;
				}
			}
			catch (Exception e)
			{
				Log.e("myidSecurityLibrary", "UserSpecifiedIdentities.read throws exception: " + e.toString());
			}
		}
	}
}
