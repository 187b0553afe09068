/*
 * Maps the native client-validity code to an enum: 0 is NotEstablished, 1 is Valid, and any other
 * value is Invalid.
 */
package com.mideria.mcm;

enum ClientValidity
{
  NotEstablished(0),
  Valid(1),
  Invalid(2);

  private final int value;

  ClientValidity(int value)
  {
   this.value = value;
  }

  public int getValue()
  {
    return value;
  }

  public static ClientValidity currentValidity()
  {
    int value = getClientValidity();

    ClientValidity result;

    if (value == NotEstablished.getValue())
    {
      result = NotEstablished;
    }
    else if (value == Valid.getValue())
    {
      result = Valid;
    }
    else
    {
      result = Invalid;
    }

    return result;
  }

  private static native int getClientValidity();
}
