/*
 * Integer status values from -1 to 4, named by their numbers.
 */
package com.lanrilor.login;

public interface StatusConstants {
  int STATUS_ONE = 1;
  int STATUS_ZERO = 0;
  int STATUS_TWO = 2;
  int STATUS_THREE = 3;
  int STATUS_FOUR = 4;
  int STATUS_NONE = -1;
}
