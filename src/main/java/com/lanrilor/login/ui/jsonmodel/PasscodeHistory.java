/*
 * Wraps the list of stored passcode history entries as a Gson model under the key historyList;
 * PasscodeHistoryManager trims, appends to and reads this list.
 */
package com.lanrilor.login.ui.jsonmodel;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class PasscodeHistory
{
    @SerializedName("historyList")
    public List<String> historyList;

    public PasscodeHistory(final List<String> historyList)
    {
        this.historyList = historyList;
    }

    @Override
    public String toString()
    {
        return "PasscodeHistory{" +
                "historyList=" + historyList +
                '}';
    }
}
