/*
 * Single-method callback interface; onComplete takes no arguments and returns nothing.
 */
package com.lanrilor.util;

public interface Callback2
{
    void onComplete();
}
