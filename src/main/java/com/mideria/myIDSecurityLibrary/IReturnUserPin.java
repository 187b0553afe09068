/*
 * Responder that returns the PIN and reports whether this is the first attempt and how many
 * remain.
 */
package com.mideria.myIDSecurityLibrary;

public interface IReturnUserPin {
    void setResult(String theUserPinValue);
    boolean isFirstAttempt();
    Integer attemptsRemaining();
}
