/*
 * Static argument checks that throw IllegalArgumentException with a fixed message on failure.
 */
package com.lanrilor.core;

public class Preconditions
{
  public static void requireNonNull(Object o)
  {
    if (o == null) {
      throw new IllegalArgumentException("Argument can not be null.");
    }
  }

  public static void requireNonEmpty(String nonNullString)
  {
    requireNonNull(nonNullString);
    // Only the exact empty string fails; a string of spaces passes.
    if ("".equals(nonNullString)) {
      throw new IllegalArgumentException("Argument can not be empty.");
    }
  }

  public static void requirePositive(long number)
  {
    // Zero fails as well as negative numbers; 1 is the smallest accepted value.
    if (number <= 0L) {
      throw new IllegalArgumentException("Argument must be positive.");
    }
  }
}
