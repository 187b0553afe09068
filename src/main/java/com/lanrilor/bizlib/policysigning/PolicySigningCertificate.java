/*
 * Holds the policy-signing certificate reply that Gson fills from JSON, matching each field to the
 * key in its SerializedName rather than the field name; callers only read it back through the
 * getters.
 */
package com.lanrilor.bizlib.policysigning;

import com.google.gson.annotations.SerializedName;

public class PolicySigningCertificate
{
  private static final String CERT_TYPE = "Cert";
  private static final String PFX_TYPE = "Pfx";

  @SerializedName("X509Chain")
  private String[] x509Chain;

  @SerializedName("X509ContentType")
  private String  x509ContentType;

  @SerializedName("Certificate")
  private String  certificate;

  @SerializedName("CertificateStringEncoding")
  private String  certificateStringEncoding;

  /**
   * Gson builds the object through the public no-argument constructor, so this initializer runs
   * first and a reply without the ContainsCertificate key reads as false.
   */
  @SerializedName("ContainsCertificate")
  private boolean containsCertificate = false;

  public String getCertificate()
  {
    return certificate;
  }

  public String getCertificateStringEncoding()
  {
    return certificateStringEncoding;
  }

  public boolean isContainsCertificate()
  {
    return containsCertificate;
  }

  public String[] getX509Chain()
  {
    return x509Chain;
  }

  public String getX509ContentType() {return x509ContentType;}

  /**
   * Constructor
   */
  public PolicySigningCertificate()
  {
  }

}
