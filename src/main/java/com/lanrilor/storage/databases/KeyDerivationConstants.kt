package com.lanrilor.storage.databases

/*
 * Iteration counts for SQLCipher key derivation.
 */

const val SQLCIPHER_ITERATION_COUNT_V3 = 64000

/**
 * Used for SQLCipher 4 databases; version 3 ones use the lower count above.
 */
const val SQLCIPHER_ITERATION_COUNT_V4 = 256000
