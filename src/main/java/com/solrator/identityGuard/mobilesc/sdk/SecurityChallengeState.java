package com.solrator.identityGuard.mobilesc.sdk;

import java.io.Serializable;
import java.util.Objects;

/**
 * The state of the security challenge.
 */
public class SecurityChallengeState implements Serializable {

	private static final long serialVersionUID = 387017368533457388L;

	/**
	 * The challenge has been polled from the server.
	 */
	public static final SecurityChallengeState POLLED = new SecurityChallengeState("POLLED");

	/**
	 * The challenge has been fetched.
	 */
	public static final SecurityChallengeState FETCHED = new SecurityChallengeState("FETCHED");

	/**
	 * The challenge has been completed.
	 */
	public static final SecurityChallengeState COMPLETED = new SecurityChallengeState("COMPLETED");

	private final String name;

	/**
	 * This is the lookup table for valueOf; a new constant must be added here too, or valueOf will
	 * not find it.
	 */
	private static final SecurityChallengeState[] values = { SecurityChallengeState.POLLED, SecurityChallengeState.FETCHED, SecurityChallengeState.COMPLETED };

	private SecurityChallengeState(String name) {
		this.name = name;
	}

	/**
	 * Returns the instance of {@link SecurityChallengeState} enum that corresponds to the given string.
	 * 
	 * This method is similar to the {@link Enum#valueOf(Class, String)} method.
	 * 
	 * @param name The name of an instance for which the corresponding constant will be
	 *        returned.
	 * @return The instance of {@link SecurityChallengeState} enum that corresponds to the given string
	 * @throws IllegalArgumentException If this enum type has no constant with the specified name
	 * @throws NullPointerException If the given name is <code>null</code>
	 */
	public static SecurityChallengeState valueOf(String name)
			throws IllegalArgumentException, NullPointerException {
		// A null name throws NullPointerException rather than IllegalArgumentException.
		Objects.requireNonNull(name);
		for (int i = 0; i < SecurityChallengeState.values.length; ++i) {
			// Matching is exact and case-sensitive against the constant's name.
			if (SecurityChallengeState.values[i].toString().equals(name)) {
				return SecurityChallengeState.values[i];
			}
		}
		throw new IllegalArgumentException("No constant found for " + name);
	}

	/**
	 * Checks this instance of {@link SecurityChallengeState} enum for equality with an Object.
	 * 
	 * This method is similar to the {@link Enum#equals(Object)} method.
	 * 
	 * @param object The object to be compared to this for equality
	 * @return <code>true</code> if this is equal to the object; <code>false</code>
	 *      otherwise.
	 */
	@Override
	public boolean equals(Object object) {
		// Equality is by name, so a deserialized copy equals the constant even though it is a
		// different instance.
		if (this == object) return true;
		// The exact-class check keeps instances of subclasses from being equal to these constants.
		if (object == null || this.getClass() != object.getClass()) return false;

		SecurityChallengeState that = (SecurityChallengeState) object;

		return this.name != null ? this.name.equals(that.name) : that.name == null;
	}

	/**
	 * Returns a hash code value of this instance of {@link SecurityChallengeState} enum.
	 * 
	 * This method is similar to the {@link Enum#hashCode()} method.
	 * 
	 * @return A hash code value of this instance of {@link SecurityChallengeState} enum.
	 */
	@Override
	public int hashCode() {
		// Matches equals: equal names give equal hash codes, and a null name gives 0.
		return this.name != null ? this.name.hashCode() : 0;
	}

	/**
	 * Returns the name of this SecurityChallengeState.
	 * 
	 * This method is similar to the {@link Enum#name()} method.
	 * 
	 * @return The name of this SecurityChallengeState
	 */
	@Override
	public String toString() {
		return name;
	}
}
