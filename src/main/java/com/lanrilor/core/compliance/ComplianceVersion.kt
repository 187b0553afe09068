/*
 * Parses dotted version strings into lists of integers, orders them numerically part by part, and
 * decides compliance by comparing a policy version against the device version under a policy
 * operator. Operators are read as describing the non-compliant case.
 */
package com.lanrilor.core.compliance

import com.lanrilor.core.compliance.policymodel.Operators

/**
 * logcat constant
 */
private const val TAG = "ComplianceVersion"

internal class ComplianceVersion @Throws(ComplianceException::class) constructor(
        private val versionString: String) : Comparable<ComplianceVersion> {

    /**
     * Filled once by init, but compareTo can later pad it with zeros in place.
     */
    private val versionArray = arrayListOf<Int>()

    init {
        // Parsing stops at the first part that is negative or not a number
        for (part in versionString.split(".")) {
            try {
                // The value is added before the sign check, so a negative part is kept as the last
                // element. For example, "1.-2.3" parses to [1, -2], while "1.2b.3" parses to [1].
                versionArray.add(part.toInt())
                if (part.toInt() < 0) {
                    break
                }
            } catch (exception: NumberFormatException) {
                break
            }
        }
    }

    /**
     * The shorter list is padded with zeros, so "1.2" and "1.2.0" compare equal. The padding stays
     * in whichever object was shorter, whether this one or the other.
     */
    override fun compareTo(other: ComplianceVersion): Int {
        var compare = 0
        when {
            versionArray.size > other.versionArray.size -> repeat(versionArray.size - other.versionArray.size) {
                other.versionArray.add(0)
            }
            versionArray.size < other.versionArray.size -> repeat(other.versionArray.size - versionArray.size) {
                versionArray.add(0)
            }
        }

        // The first differing part decides the result. For example, [1, 2] against [1, 10] gives
        // 2.compareTo(10), which is negative; if every part matches, the result is 0.
        versionArray.forEachIndexed { index, thisVersion ->
            compare = thisVersion.compareTo(other.versionArray[index])
            if (compare != 0) {
                return compare
            }
        }

        return compare
    }

    companion object {
        /**
         * Check if a version is compliant
         * @param currentVersion the version on device
         * @param policyVersion version from policy
         * @param versionOperator support for less_than, is, greater_than, etc
         * @return is compliant
         */
        @Throws(ComplianceException::class)
        fun isCompliant(currentVersion: ComplianceVersion, policyVersion: ComplianceVersion,
                        versionOperator: Operators, shouldMatchStringsForEquality: Boolean): Boolean {
            // A positive value means the policy version is higher than the device version.
            val compare = policyVersion.compareTo(currentVersion)
            // The operator describes the non-compliant case, so the version is compliant when it does not hold
            val isCompliant = when (versionOperator) {
                // With policy 5.0 and device 4.2, compare is positive, so the device counts as
                // less than the policy and is not compliant. With device 5.0, compare is 0 and the
                // device is compliant.
                Operators.LESS_THAN -> compare <= 0
                Operators.LESS_THAN_OR_EQUAL_TO -> compare < 0
                // With string matching, "1.0" and "1.0.0" differ as text, so the device is
                // compliant under IS. Numerically they compare equal, so without string matching
                // it is not.
                Operators.IS -> ((shouldMatchStringsForEquality && (policyVersion.versionString != currentVersion.versionString))
                        || (!shouldMatchStringsForEquality && (compare != 0)))
                Operators.IS_NOT -> ((shouldMatchStringsForEquality && (policyVersion.versionString == currentVersion.versionString))
                        || (!shouldMatchStringsForEquality && (compare == 0)))
                Operators.GREATER_THAN_OR_EQUAL_TO -> compare > 0
                Operators.GREATER_THAN -> compare >= 0
                else -> throw ComplianceException("Unknown operator found")
            }

            // Logs both raw version strings rather than the parsed lists.
            ComplianceLogger.logDebug(TAG, "isVersionCompliant currentVersion:" +
                    "${currentVersion.versionString} policyVersion:${policyVersion.versionString} operator:" +
                    "$versionOperator isCompliant:$isCompliant")
            return isCompliant
        }
    }
}
