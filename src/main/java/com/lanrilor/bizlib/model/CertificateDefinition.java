package com.lanrilor.bizlib.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Base64;

/**
 * Class containing certificate data
 * Used to transfer information
 */
public class CertificateDefinition implements Parcelable
{
	public static final Creator<CertificateDefinition> CREATOR = new Creator<CertificateDefinition>()
	{
		@Override
		public CertificateDefinition createFromParcel(Parcel source)
		{
			return new CertificateDefinition(source);
		}

		@Override
		public CertificateDefinition[] newArray(int size)
		{
			return new CertificateDefinition[size];
		}
	};

	/**
	 * Every String field starts as empty and every int as -1, so objects built with no arguments
	 * hold no nulls.
	 */
	private String alias = "";
	private String data = "";
	private String storeType = "";
	private String password = "";
	private String thumbprint = "";
	private String name = "";
	private String subject = "";
	private String issuer = "";
	private int version = -1;
	private int sequence = -1;
	private int slot = -1;
	private boolean exportable = false;
	private boolean enabled = true;

	/**
	 * Constructor
	 */
	protected CertificateDefinition()
	{
		// default values come from the field initializers
	}

	/**
	 * Constructor
	 *
	 * @param source a certificate
	 */
	public CertificateDefinition(CertificateDefinition source)
	{
		// A null source leaves every field at its default.
		if (source == null)
			return;

		// The copy takes everything except sequence, slot and exportable, which keep their
		// defaults of -1, -1 and false.
		this.version = source.getVersion();
			this.name = source.getName();
			this.password = source.getPassword();
			this.alias = source.getAlias();
			this.data = source.getData();
			this.storeType = source.getStoreType();
			this.thumbprint = source.getThumbprint();
			this.issuer = source.getIssuer();
			this.subject = source.getSubject();
			this.enabled = source.isEnabled();
	}

	/**
	 * Constructor
	 *
	 * @param data the data of the certificate
	 * @param password the password of the certificate
	 */
	public CertificateDefinition(String data, String password)
	{
		// The two-argument form always marks the store as PKCS12; the other fields keep their
		// defaults.
		this.storeType = "PKCS12";
		this.data = data;
		this.password = password;
	}

	/**
	 * Constructor
	 *
	 * The full CertificateDefinition constructor
	 *
	 * @param alias the certificate's alias
	 * @param data the certificate's data
	 * @param storeType the certificate's type
	 * @param password the certificate's password
	 * @param thumbprint the certificate's thumbprint
	 * @param name the certificate's name
	 * @param subject the certificate's subject
	 * @param issuer the certificate's issuer
	 * @param version the certificate's version
	 * @param isEnabled the certificate's isEnabled status
	 */
	public CertificateDefinition(String alias, String data, String storeType, String password, String thumbprint, String name, String subject, String issuer, 
			int version, boolean isEnabled)
	{
		this.alias = alias;
		this.data = data;
		this.storeType = storeType;
		this.password = password;
		this.thumbprint = thumbprint;
		this.name = name;
		this.subject = subject;
		this.issuer = issuer;
		this.version = version;
		this.enabled = isEnabled;
	}

	/**
	 * Constructor
	 *
	 * @param parcel the parcel to construct the certificate from
	 */
	public CertificateDefinition(Parcel parcel)
	{
		// This must read the same nine strings, in the same order, that writeToParcel writes.
		// exportable, enabled, sequence and slot are not sent, so after a round trip enabled is
		// true and exportable is false.
		String[] data = new String[9];
		parcel.readStringArray(data);
		this.alias = data[0];
		this.data = data[1];
		this.storeType = data[2];
		this.password = data[3];
		this.thumbprint = data[4];
		this.name = data[5];
		this.subject = data[6];
		this.issuer = data[7];
		// Version travels as text. For example, 3 is written as "3" and read back as 3. A null
		// entry makes parseInt throw.
		this.version = Integer.parseInt(data[8]);
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	/**
	 * Write the certificate into a parcel
	 *
	 * @param parcel the parcel to write the certificate to
	 */
	@Override
	public void writeToParcel(Parcel parcel, int flags)
	{
		// Element order is fixed: alias, data, storeType, password, thumbprint, name, subject,
		// issuer, version. Changing it breaks the Parcel constructor.
		parcel.writeStringArray(new String[]{ this.alias, this.data, this.storeType, this.password, this.thumbprint, this.name, this.subject, this.issuer, 
			Integer.toString(this.version)});
	}

	/**
	 * Setter for the data contained in the certificate
	 *
	 * @param data the data of the certificate
	 */
	public void setData(String data)
	{
		this.data = data;
	}

	/**
	 * Setter for the name of the certificate
	 *
	 * @param name the name of the certificate
	 */
	public void setName(String name)
	{
		this.name = name;
	}

	/**
	 * Setter for the password stored in the certificate
	 *
	 * @param password the password of the certificate
	 */
	public void setPassword(String password)
	{
		this.password = password;
	}

	/**
	 * Setter for the version out of the certificate
	 *
	 * @param version the version of the certificate
	 */
	public void setVersion(int version)
	{
		this.version = version;
	}

	/**
	 * Setter for the thumbprint of the certificate
	 *
	 * @param thumbprint the thumbprint of the certificate
	 */
	public void setThumbprint(String thumbprint)
	{
		this.thumbprint = thumbprint;
	}

	/**
	 * Setter for the issuer of the certificate
	 *
	 * @param issuer the issuer of the certificate
	 */
	public void setIssuer(String issuer)
	{
		this.issuer = issuer;
	}

	/**
	 * Setter for the subject of the certificate
	 *
	 * @param subject the subject of the certificate
	 */
	public void setSubject(String subject)
	{
		this.subject = subject;
	}

	/**
	 * Setter for if a certificate is exportable
	 *
	 * @param exportable defines if a certificate is exportable
	 */
	public void setExportable(boolean exportable)
	{
		this.exportable = exportable;
	}

	/**
	 * Setter for if a certificate is enabled
	 *
	 * @param enabled defines if the certificate is enabled
	 */
	public void setEnabled(boolean enabled) { this.enabled = enabled; }

	/**
	 * Setter for the alias of the certificate
	 *
	 * @param alias the alias of the certificate
	 */
	public void setAlias(String alias)
	{
		this.alias = alias;
	}

	/**
	 * Setter for the certificate's store type
	 *
	 * @param storeType certificate's store type
	 */
	public void setStoreType(String storeType)
	{
		this.storeType = storeType;
	}

	/**
	 * Getter for the certificate's alias
	 *
	 * @return the certificate's alias
	 */
	public String getAlias()
	{
		return this.alias;
	}

	/**
	 * Getter for the certificate's data
	 *
	 * @return the certificate data
	 */
	public String getData()
	{
		return this.data;
	}

	/**
	 * Getter for the certificate's decoded data
	 *
	 * @return the certificate data in a decoded state
	 */
	public byte[] getDecodedData()
	{
		// data must hold Base64 text; invalid input makes decode throw IllegalArgumentException.
		return Base64.decode(this.data, Base64.DEFAULT);
	}

	/**
	 * Getter for the certificate's store type
	 *
	 * @return certificate's store type
	 */
	public String getStoreType()
	{
		return this.storeType;
	}

	/**
	 * Getter for the certificate's password
	 *
	 * @return certificate's password
	 */
	public String getPassword()
	{
		return this.password;
	}

	/**
	 * Getter for the certificate's thumbprint
	 *
	 * @return certificate's thumbprint
	 */
	public String getThumbprint()
	{
		return this.thumbprint;
	}

	/**
	 * Getter for the certificate's name
	 *
	 * @return certificate's name
	 */
	public String getName()
	{
		return this.name;
	}

	/**
	 * Getter for the certificate's version
	 *
	 * @return certificate's version
	 */
	public int getVersion()
	{
		return this.version;
	}

	/**
	 * Getter for the certificate's issuer
	 *
	 * @return certificate's issuer
	 */
	public String getIssuer()
	{
		return this.issuer;
	}

	/**
	 * Getter for the certificate's subject
	 *
	 * @return certificate's subject
	 */
	public String getSubject()
	{
		return this.subject;
	}

	/**
	 * Getter for if a certificate is exportable
	 *
	 * @return certificate's exportable status
	 */
	public boolean isExportable()
	{
		return this.exportable;
	}

	/**
	 * Getter for if a certificate is enabled
	 *
	 * @return certificate's enabled status
	 */
	public boolean isEnabled()
	{
		return this.enabled;
	}
}
