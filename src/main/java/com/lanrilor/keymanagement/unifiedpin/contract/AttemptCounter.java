package com.lanrilor.keymanagement.unifiedpin.contract;

/**
 * Responsible for maintaining the number of consecutive failed attempts.
 *
 */
public interface AttemptCounter {

    /**
     * Zeros out the number of attempts
     */
    void reset();

    /**
     * Fetches the number of attempts performed or null if unable to retrieve it
     *
     * @return Integer value for the number of attempts or null if unable to retrieve it
     */
    Integer getAttemptsOrNull();

    /**
     * Unlike getAttemptsOrNull, always returns a number; the init tasks call it on failure without
     * using the result.
     */
    int getAttempts();
}
