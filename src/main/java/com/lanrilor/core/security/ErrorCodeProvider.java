/*
 * Supplies a list of integer error codes to any caller.
 */
package com.lanrilor.core.security;

import java.util.List;

public interface ErrorCodeProvider {
    List<Integer> getErrorCodes();
}
