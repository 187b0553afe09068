package com.solrator.identityGuard.mobilesc.sdk;

import java.io.Serializable;
import java.util.Objects;

/**
 * The types of responses that can be returned back to the smart credential server when being challenged.
 */
public class ChallengeResponse implements Serializable {

    /**
     * Serial version UID.
     */
    private static final long serialVersionUID = 3815914518179973477L;

    /**
     * Confirms a challenge from the smart credential server.
     */
    public static final ChallengeResponse CONFIRM;
    /**
     * Cancels a challenge from the smart credential server.
     */
    public static final ChallengeResponse CANCEL;
    /**
     * Mark a challenge from the smart credential server as a concern.
     */
    public static final ChallengeResponse CONCERN;

    /**
     * Returned back if there was an error loading a challenge. Can be used to
     * cancel and mark a challenge as a concern.
     */
    public static final ChallengeResponse ERROR;

    /**
     * A list of all possible values.
     */
    private static final ChallengeResponse[] VALUES;

    /**
     * Initialize common data.
     */
    static {
        // Four fixed instances act as an enum; the private constructor blocks any others, so
        // identity comparison works within one class loader.
        CONFIRM = new ChallengeResponse("CONFIRM");
        CONCERN = new ChallengeResponse("CONCERN");
        CANCEL = new ChallengeResponse("CANCEL");
        ERROR = new ChallengeResponse("ERROR");
        // valueOf searches this array, so a constant left out of it can never be looked up by
        // name.
        VALUES = new ChallengeResponse[]{CONFIRM, CANCEL, CONCERN, ERROR};
    }

    /**
     * The value to be returned in response to a challenge from the smart
     * credential server.
     */
    private final String value;

    /**
     * Creates a new ChallengeResponse with the specified value.
     *
     * @param value The action to take upon a challenge.
     */
    private ChallengeResponse(final String value) {
        this.value = value;
    }

    /**
     * Gets the challenge response that matches the given name. Case sensitive.
     *
     * @param name The name of the challenge response to match.
     * @return The challenge response that matches the specified name.
     * @throws java.lang.IllegalArgumentException If an invalid name is passed in.
     * @throws java.lang.NullPointerException     If the name is null.
     */
    public static ChallengeResponse valueOf(final String name) throws IllegalArgumentException, NullPointerException {
        Objects.requireNonNull(name);
        for (int i = 0; i < VALUES.length; ++i) {
            // The match is on the stored value string, which must stay equal to the constant's
            // name for valueOf to round-trip with toString.
            if (VALUES[i].toString().equals(name)) {
                return VALUES[i];
            }
        }

        // Wasn't found.
        throw new IllegalArgumentException("No constant found for " + name);
    }

    private Object readResolve() {
        for (int i = 0; i < VALUES.length; ++i) {
            if (VALUES[i].value.equals(value)) {
                return VALUES[i];
            }
        }
        return this;
    }

    /**
     * Gets the type of this challenge response as a string.
     *
     * @return The string value of this type.
     */
    @Override
    public String toString() {
        return value;
    }
}
