/*
 * Table names for the two SSL pinning failure Room tables.
 */
package com.lanrilor.certpinning

object SSLPinningTables {
    const val FAILURE_HOST_TABLE = "sslPinningFailureHostTable"
    const val FAILURE_TIME_TABLE = "sslPinningFailureTimeTable"
}
