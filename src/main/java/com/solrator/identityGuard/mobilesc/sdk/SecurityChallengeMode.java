package com.solrator.identityGuard.mobilesc.sdk;

import java.io.Serializable;
import java.util.Objects;

/**
 * The mode of the Security Challenge.
 */
public class SecurityChallengeMode implements Serializable {

	private static final long serialVersionUID = -5378873685487472444L;

	/**
	 * Request to authenticate the user.
	 */
	public static final SecurityChallengeMode AUTHENTICATION = new SecurityChallengeMode("AUTHENTICATION");

	/**
	 * Confirm the transaction.
	 */
	public static final SecurityChallengeMode TRANSACTION = new SecurityChallengeMode("TRANSACTION");

	/**
	 * Signing challenge.
	 */
	public static final SecurityChallengeMode SIGNING = new SecurityChallengeMode("SIGNING");

	/**
	 * Anonymous challenge.
	 */
	public static final SecurityChallengeMode ANONOYMOUS = new SecurityChallengeMode("ANONOYMOUS");
	private final String name;

	/**
	 * This is the lookup table for valueOf; a new constant must be added here too, or valueOf will
	 * not find it.
	 */
	private static final SecurityChallengeMode[] values = { SecurityChallengeMode.AUTHENTICATION, SecurityChallengeMode.TRANSACTION, SecurityChallengeMode.SIGNING, SecurityChallengeMode.ANONOYMOUS };

	private SecurityChallengeMode(String name) {
		this.name = name;
	}

	/**
	 * Returns the instance of {@link SecurityChallengeMode} enum that corresponds to the given string.
	 * 
	 * This method is similar to the {@link Enum#valueOf(Class, String)} method.
	 * 
	 * @param name The name of an instance for which the corresponding constant will be
	 *        returned.
	 * @return The instance of {@link SecurityChallengeMode} enum that corresponds to the given string
	 * @throws IllegalArgumentException If this enum type has no constant with the specified name
	 * @throws NullPointerException If the given name is <code>null</code>
	 */
	public static SecurityChallengeMode valueOf(String name)
			throws IllegalArgumentException, NullPointerException {
		// A null name throws NullPointerException rather than IllegalArgumentException.
		Objects.requireNonNull(name);
		for (int i = 0; i < SecurityChallengeMode.values.length; ++i) {
			// Matching is exact and case-sensitive, so the input must use the constant's spelling
			// exactly, "ANONOYMOUS" included.
			if (SecurityChallengeMode.values[i].toString().equals(name)) {
				return SecurityChallengeMode.values[i];
			}
		}
		throw new IllegalArgumentException("No constant found for " + name);
	}

	/**
	 * Checks this instance of {@link SecurityChallengeMode} enum for equality with an Object.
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

		SecurityChallengeMode that = (SecurityChallengeMode) object;

		return this.name != null ? this.name.equals(that.name) : that.name == null;
	}

	/**
	 * Returns a hash code value of this instance of {@link SecurityChallengeMode} enum.
	 * 
	 * This method is similar to the {@link Enum#hashCode()} method.
	 * 
	 * @return A hash code value of this instance of {@link SecurityChallengeMode} enum.
	 */
	@Override
	public int hashCode() {
		// Matches equals: equal names give equal hash codes, and a null name gives 0.
		return this.name != null ? this.name.hashCode() : 0;
	}

	/**
	 * Returns the name of this SecurityChallengeMode.
	 * 
	 * This method is similar to the {@link Enum#name()} method.
	 * 
	 * @return The name of this SecurityChallengeMode
	 */
	@Override
	public String toString() {
		return name;
	}
}
