package com.solrator.identityGuard.mobilesc.sdk;

import java.util.Objects;

/**
 * The PIN rules value indicates the PIN rule setting for the specific rule.
 */
public class PinRulesValue {

	/**
	 *  The PIN rule is not allowed in a Smart Credential PIN.
	 */
	public static final PinRulesValue NOT_ALLOWED = new PinRulesValue("NOT_ALLOWED");

	/**
	 * The PIN rule is allowed in a Smart Credential PIN.
	 */
	public static final PinRulesValue ALLOWED = new PinRulesValue("ALLOWED");

	/**
	 * The PIN rule is required in a Smart Credential PIN.
	 */
	public static final PinRulesValue REQUIRED = new PinRulesValue("REQUIRED");

	private final String name;

	/**
	 * This is the lookup table for valueOf; a new constant must be added here too, or valueOf will
	 * not find it.
	 */
	private static final PinRulesValue[] values = { PinRulesValue.NOT_ALLOWED, PinRulesValue.ALLOWED, PinRulesValue.REQUIRED };

	private PinRulesValue(String name) {
		this.name = name;
	}

	/**
	 * Returns the instance of {@link PinRulesValue} enum that corresponds to the given string.
	 * 
	 * This method is similar to the {@link Enum#valueOf(Class, String)} method.
	 * 
	 * @param name The name of an instance for which the corresponding constant will be
	 *        returned.
	 * @return The instance of {@link PinRulesValue} enum that corresponds to the given string
	 * @throws IllegalArgumentException If this enum type has no constant with the specified name
	 * @throws NullPointerException If the given name is <code>null</code>
	 */
	public static PinRulesValue valueOf(String name)
			throws IllegalArgumentException, NullPointerException {
		// A null name throws NullPointerException rather than IllegalArgumentException.
		Objects.requireNonNull(name);
		for (int i = 0; i < PinRulesValue.values.length; ++i) {
			// Matching is exact and case-sensitive against the constant's name.
			if (PinRulesValue.values[i].toString().equals(name)) {
				return PinRulesValue.values[i];
			}
		}
		throw new IllegalArgumentException("No constant found for " + name);
	}

	/**
	 * Returns the name of this PinRulesValue.
	 * 
	 * This method is similar to the {@link Enum#name()} method.
	 * 
	 * @return The name of this PinRulesValue
	 */
	@Override
	public String toString() {
		return name;
	}
}
