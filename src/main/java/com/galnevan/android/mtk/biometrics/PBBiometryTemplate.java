package com.galnevan.android.mtk.biometrics;

/**
 * Biometric template kinds a verification can use.
 */
public class PBBiometryTemplate {

	public enum PBBiometryTemplateType {
		PBBiometryTemplateTypeISOCompactCard
	}
}
