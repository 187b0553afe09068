/*
 * Turns a boolean into the bit text "1" or "0"; the static helper wraps the value in an instance
 * and returns its toString.
 */
package com.mideria.card;

public class BooleanText {
  
  /**
   * The no-argument constructor leaves this true, so it prints "1".
   */
  private boolean value = true;
  
  public BooleanText() {    
  }
  
  public BooleanText(boolean aValue) {
    value = aValue;
  }
  
  /** 1 for true, 0 for false */
  public static String toBitString(boolean value) {
    return new BooleanText(value).toString();
  }
  
  /** 1 for true, 0 for false */
  @Override
  public String toString() {
    return value ? "1" : "0"; 
  }
  
}
