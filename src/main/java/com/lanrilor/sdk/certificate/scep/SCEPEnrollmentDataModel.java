/*
 * Holds the parameters a SCEP enrollment needs: an enrollment URL, challenge, subject and
 * alternative names, key usage flags, key size and key type. Instances can only be made through
 * the nested Builder. The Builder takes the URL, challenge and subject name as required values and
 * defaults the rest, and the getters return the values exactly as they were given.
 */
package com.lanrilor.sdk.certificate.scep;

import androidx.annotation.NonNull;

/**
 * Data Model that holds the Required parameters for SCEP Enrollment
 */
public class SCEPEnrollmentDataModel {

    private String enrollmentUrl;
    private String challenge;
    private String subjectName;
    private String subjectAlternativeName;
    private int keyUsageFlags;
    private int keySize;
    private String keyType;

    /**
     * Private, so every instance comes from Builder.build.
     */
    private SCEPEnrollmentDataModel(String enrollmentUrl, String challenge, String subjectName, String subjectAlternativeName, int keyUsageFlags, int keySize, String keyType) {
        this.enrollmentUrl = enrollmentUrl;
        this.challenge = challenge;
        this.subjectName = subjectName;
        this.subjectAlternativeName = subjectAlternativeName;
        this.keyUsageFlags = keyUsageFlags;
        this.keySize = keySize;
        this.keyType = keyType;
    }

    public @NonNull String getChallenge() {
        return challenge;
    }

    public @NonNull String getEnrollmentUrl() {
        return enrollmentUrl;
    }

    public int getKeySize() {
        return keySize;
    }

    public String getKeyType() {
        return keyType;
    }

    public @NonNull int getKeyUsageFlags() {
        return keyUsageFlags;
    }

    public @NonNull
    String getSubjectAlternativeName() {
        return subjectAlternativeName;
    }

    public @NonNull String getSubjectName() {
        return subjectName;
    }

    /**
     * Defaults are an empty alternative name, key usage flags 0, key size 2048 and key type "RSA".
     * Each setter returns the same builder so calls can be chained.
     */
    public static class Builder {

        private String enrollmentUrl;
        private String challenge;
        private String subjectName;
        private String subjectAlternativeName = "";
        private int keyUsageFlags = 0;
        private int keySize = 2048;
        private String keyType = "RSA";

        /**
         * The three required values can be set only here; no setter changes them afterwards.
         */
        public Builder(String enrollmentUrl, String challenge, String subjectName) {
            this.enrollmentUrl = enrollmentUrl;
            this.challenge = challenge;
            this.subjectName = subjectName;
        }

        public Builder setSubjectAlternativeName(String subjectAlternativeName) {
            this.subjectAlternativeName = subjectAlternativeName;
            return this;
        }

        public Builder setKeyUsageFlags(int keyUsageFlags) {
            this.keyUsageFlags = keyUsageFlags;
            return this;
        }

        public Builder setKeySize(int keySize) {
            this.keySize = keySize;
            return this;
        }

        public Builder setKeyType(String keyType) {
            this.keyType = keyType;
            return this;
        }

        /**
         * Each call makes a new model from the builder's current values, so setter calls made
         * later do not affect models that were already built.
         */
        public SCEPEnrollmentDataModel build() {
            return new SCEPEnrollmentDataModel(enrollmentUrl, challenge, subjectName, subjectAlternativeName, keyUsageFlags, keySize, keyType);
        }
    }
}
