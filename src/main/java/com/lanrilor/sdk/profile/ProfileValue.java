/*
 * Pairs an int type with a string value; type starts at -1 and value at null until the setters
 * run.
 */
package com.lanrilor.sdk.profile;

public class ProfileValue
{
    private int type;
    private String value;

    public ProfileValue()
    {
        type = -1;
        value = null;
    }

    public String getValue()
    {
        return value;
    }
    public int getType()
    {
        return type;
    }

    public void setValue(String value)
    {
        this.value = value;
    }

    public void setType(int type)
    {
        this.type = type;
    }
}
