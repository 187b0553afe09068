package com.solrator.identityGuard.mobilesc.sdk;

import java.io.Serializable;
import java.util.Objects;

/**
 * The PIN prompt policy when the Smart Credential has protector PIN.
 */
public class PinPromptPolicy implements Serializable {

	private static final long serialVersionUID = -4221435620977648585L;

	/**
	 * Prompt the user for PIN for each transaction.
	 */
	public static final PinPromptPolicy TRANSACTION = new PinPromptPolicy("TRANSACTION");

	/**
	 * Prompt the user for PIN once for the session.
	 */
	public static final PinPromptPolicy SESSION = new PinPromptPolicy("SESSION");

	private final String name;

	/**
	 * This is the lookup table for valueOf; a new constant must be added here too, or valueOf will
	 * not find it.
	 */
	private static final PinPromptPolicy[] values = { PinPromptPolicy.TRANSACTION, PinPromptPolicy.SESSION };

	private PinPromptPolicy(String name) {
		this.name = name;
	}

	/**
	 * Returns the instance of {@link PinPromptPolicy} enum that corresponds to the given string.
	 * 
	 * This method is similar to the {@link Enum#valueOf(Class, String)} method.
	 * 
	 * @param name The name of an instance for which the corresponding constant will be
	 *        returned.
	 * @return The instance of {@link PinPromptPolicy} enum that corresponds to the given string
	 * @throws IllegalArgumentException If this enum type has no constant with the specified name
	 * @throws NullPointerException If the given name is <code>null</code>
	 */
	public static PinPromptPolicy valueOf(String name)
			throws IllegalArgumentException, NullPointerException {
		// A null name throws NullPointerException rather than IllegalArgumentException.
		Objects.requireNonNull(name);
		for (int i = 0; i < PinPromptPolicy.values.length; ++i) {
			// Matching is exact and case-sensitive against the constant's name.
			if (PinPromptPolicy.values[i].toString().equals(name)) {
				return PinPromptPolicy.values[i];
			}
		}
		throw new IllegalArgumentException("No constant found for " + name);
	}

	private Object readResolve() {
		return PinPromptPolicy.valueOf(name);
	}

	/**
	 * Returns the name of this PinPromptPolicy.
	 * 
	 * This method is similar to the {@link Enum#name()} method.
	 * 
	 * @return The name of this PinPromptPolicy
	 */
	@Override
	public String toString() {
		return name;
	}
}
