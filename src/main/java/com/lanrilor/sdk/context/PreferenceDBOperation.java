/*
 * One staged preference write: either a set carrying a value, or a delete with no value.
 * SecurePreferencesImpl queues these and commits each as a content provider insert or delete.
 */
package com.lanrilor.sdk.context;

class PreferenceDBOperation
{
    public final String key;
    public final int operation;
    public final String value;

    public static final int OPERATION_SET = 1;
    public static final int OPERATION_DELETE = 2;


    public PreferenceDBOperation(String key, int operation, String value)
    {
        this.key = key;
        this.operation = operation;
        this.value = value;
    }


    @Override
    public String toString()
    {
        String opName;
        switch (operation)
        {
            case OPERATION_SET:
                opName = "SET";
                break;
            case OPERATION_DELETE:
                opName = "DELETE";
                break;
            default:
                // Unknown operation codes print an empty name; the value is never printed.
                opName = "";
        }
        return "PreferenceDBOperation{" +
                "key=" + key +
                ", operation=" + opName +
                '}';
    }
}
