/*
 * Translates failure codes such as "90409-8" into check names and check names into numeric codes,
 * using two fixed private maps. Both lookups are exact-key and return null on a miss. The maps are
 * not inverses of each other: "90409-8" maps to "xposed", but "xposed" maps back to 90409.
 */
package com.lanrilor.core.security.cdd

/**
 * Class is used to map between failure codes and failure names
 *
 */
object ErrorCodeMapper {
    /**
     * The key must include the dash suffix, so "90101" alone returns null.
     */
    @JvmStatic
    fun getNameForCode(error: String): String? = codeToName[error]


    /**
     * Returns a code with no suffix; "magisk" gives 90422 even though "90413-2" also names magisk.
     */
    @JvmStatic
    fun getCodeForName(description: String): Int? = nameToCode[description]


    /**
     * Many-to-one: for example, eight codes map to "installedPackages".
     */
    private val codeToName = mapOf(
        "90101-1" to "superUserScan",
        "90201-1" to "roSecureFlag",
        "90101-2" to "superUserFilePath",
        "90300-1" to "writableFilePaths",
        "90414-1" to "superUser",
        "90401-1" to "installedPackages",
        "90402-1" to "installedPackages",
        "90403-1" to "installedPackages",
        "90404-1" to "installedPackages",
        "90405-1" to "installedPackages",
        "90406-1" to "installedPackages",
        "90407-1" to "installedPackages",
        "90421-1" to "installedPackages",
        "90408-1" to "maliciousFiles",
        "90409-1" to "maliciousFiles",
        "90409-2" to "maliciousFiles",
        "90409-3" to "maliciousFiles",
        "90409-4" to "maliciousFiles",
        "90409-5" to "maliciousFiles",
        "90409-6" to "maliciousFiles",
        "90409-9" to "maliciousFiles",
        "90409-7" to "maliciousFiles",
        "90413-1" to "superUser",
        "90409-8" to "xposed",
        "90413-2" to "magisk",
        "90411-1" to "superUser",
        "90412-1" to "superUser",
        "90422-1" to "magisk",
        "90423-1" to "magisk"
    )


    /**
     * Holds one numeric code per name.
     */
    private val nameToCode = mapOf(
        "superUserScan" to 90101,
        "roSecureFlag" to 90201,
        "superUserFilePath" to 90101,
        "writableFilePaths" to 90300,
        "superUser" to 90414,
        "installedPackages" to 90401,
        "maliciousFiles" to 90408,
        "xposed" to 90409,
        "magisk" to 90422
    )
}
