/*
 * Holds certificate definitions with an identifier and name; the fields are protected and have no
 * setters, so only subclasses or same-package code fill them.
 */
package com.lanrilor.sdk.profile;

import com.lanrilor.bizlib.model.CertificateDefinition;

import java.util.List;

public class ProfileCertificateInfo
{
    protected List<CertificateDefinition> certificates;
    protected String identifier;
    protected String name;

    public ProfileCertificateInfo()
    {
        certificates = null;
    }

    public List<CertificateDefinition> getCertificates()
    {
        return certificates;
    }

    public String getName()
    {
        return name;
    }

    public String getIdentifier()
    {
        return identifier;
    }
}
