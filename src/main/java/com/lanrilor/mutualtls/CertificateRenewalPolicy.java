package com.lanrilor.mutualtls;

import java.util.concurrent.TimeUnit;

/**
 * This class defines the policy for renewing/rotating client Mutual TLS authentication certificates.
 */
public class CertificateRenewalPolicy
{
    /**
     * by default, certificate is renewed when certificate has 3 months(90 days, or 7776000000 millis) to expire.
     */
    private static final long DEFAULT_ROTATE_BEFORE_EXP_MILLIS = TimeUnit.DAYS.toMillis(90);

    /**
     * by default, certificate is renewed if it's valid for at least 6 months(180 days, or 15552000000 millis).
     */
    private static final long DEFAULT_MIN_VALIDITY_MILLIS = TimeUnit.DAYS.toMillis(180);

    /**
     * By default, the cert is rotated when 2/3rd of the validity of the cert is expired.
     */
    private static final int DEFAULT_ROTATE_PERCENTAGE = 67;

    private long rotateBeforeExpMillis;
    private int rotatePercentage;
    private long minValidityPeriodMillis;

    /**
     * Builder for the policy, used only in the context of this policy class.
     */
    public static class Builder
    {
        /**
         * Unless changed, each field keeps its default: rotation 90 days before expiry, 67 percent
         * of the validity, and 180 days of minimum validity.
         */
        private long rotateBeforeExpMillis = DEFAULT_ROTATE_BEFORE_EXP_MILLIS;
        private int rotatePercentage = DEFAULT_ROTATE_PERCENTAGE;
        private long minValidityPeriodMillis = DEFAULT_MIN_VALIDITY_MILLIS;

        /**
         * No check is made, so zero, negative or over-100 values pass through unchanged.
         */
        public CertificateRenewalPolicy build()
        {
            return new CertificateRenewalPolicy(this);
        }

        public Builder setMinValidityPeriodMillis(long minValidityPeriodMillis)
        {
            this.minValidityPeriodMillis = minValidityPeriodMillis;
            return this;
        }

        public Builder setRotateBeforeExpMillis(long expMillis)
        {
            rotateBeforeExpMillis = expMillis;
            return this;
        }

        public Builder setRotatePercentage(int rotatePercentage)
        {
            this.rotatePercentage = rotatePercentage;
            return this;
        }
    }

    /**
     * Create a renewal policy from the builder's values.
     * @param builder policy builder.
     */
    private CertificateRenewalPolicy(Builder builder)
    {
        rotateBeforeExpMillis = builder.rotateBeforeExpMillis;
        rotatePercentage = builder.rotatePercentage;
        minValidityPeriodMillis = builder.minValidityPeriodMillis;
    }

    public long getMinValidityPeriodMillis()
    {
        return minValidityPeriodMillis;
    }

    public long getRotateBeforeExpMillis()
    {
        return rotateBeforeExpMillis;
    }

    public float getRotatePercentage()
    {
        // The int is widened to float, so 67 comes back as 67.0 and is not turned into a fraction.
        return rotatePercentage;
    }

    /**
     * Defined by rotateBeforeExpMillis and rotatePercentage.
     * @param o object to check the equality of.
     * @return true if the object is of same class and the policy parameter matches.
     */
    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }

        if (o == null || getClass() != o.getClass())
        {
            return false;
        }

        CertificateRenewalPolicy that = (CertificateRenewalPolicy) o;
        // minValidityPeriodMillis is not compared, so two policies that differ only in it count as
        // equal.
        return rotateBeforeExpMillis == that.rotateBeforeExpMillis
                && rotatePercentage == that.rotatePercentage;
    }

    @Override
    public int hashCode()
    {
        // Folds the long into an int the same way Long.hashCode does, and leaves out
        // minValidityPeriodMillis to match equals().
        return 31 * (int) (rotateBeforeExpMillis ^ (rotateBeforeExpMillis >>> 32))
                + rotatePercentage;
    }

    @Override
    public String toString()
    {
        return "CertificateRenewalPolicy{" +
                "rotateCertBeforeExpMillis=" + rotateBeforeExpMillis +
                ", minCertValidityPeriodMillis=" + minValidityPeriodMillis +
                ", rotatePercentage=" + rotatePercentage +
                '}';
    }
}
