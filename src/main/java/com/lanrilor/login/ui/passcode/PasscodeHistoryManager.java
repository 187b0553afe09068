/*
 * Keeps a bounded, oldest-first list of past passcode entries and checks a passcode against it.
 * The list is the same one held by the PasscodeHistory it was built from, so trimming and
 * additions change that object too, and toPasscodeHistory wraps that same list for saving.
 */
package com.lanrilor.login.ui.passcode;

import android.content.Context;

import com.lanrilor.keymanagement.unifiedpin.contract.UnifiedPinComponent;
import com.lanrilor.login.ui.jsonmodel.PasscodeHistory;

import java.util.List;

import org.json.JSONArray;

public class PasscodeHistoryManager
{
    private static final String TAG = "SDKPasscodeHistory";
    private static final String SEPARATOR = " ";

    private List<String> historyList;
    private int historyLimit;

    public PasscodeHistoryManager(final PasscodeHistory passcodeHistory, final int historyLimit)
    {
        historyList = passcodeHistory.historyList;
        this.historyLimit = historyLimit;
        // Keeps at most historyLimit - 1 entries so that the next addPasscode fills the list to
        // exactly historyLimit; with limit 3 and 5 stored entries, the three oldest are removed,
        // leaving 2.
        trimHistory(this.historyLimit - 1);
    }

    private void trimHistory(final int fitToSize)
    {
        // A limit of 1 or less gives a size of 0 or below, which empties the list.
        if (fitToSize <= 0)
        {
            historyList.clear();
        }
        else
        {
            while (fitToSize < historyList.size())
            {
                historyList.remove(0);
            }
        }
    }

    public void addPasscode(String passcode)
    {

        if (historyLimit <= 0)
        {
            return;
        }

        // Drops the oldest entries until one slot is free; with limit 3 and 3 entries, one is
        // removed before the append.
        while (historyList.size() >= historyLimit)
        {
            historyList.remove(0);
        }

        historyList.add(passcode);
    }

    public boolean isPasscodeInHistory(byte[] passcode, final Context context)
    {
        if (historyLimit > 0 && ((UnifiedPinComponent) context).getKeyManager().decrypt(passcode) != null)
        {
            return true;
        }
        // each entry holds the salt and the hash separated by a space
        for (String entry : historyList)
        {
            // Each entry must contain the space separator; an entry without it makes
            // saltAndHash[1] throw ArrayIndexOutOfBoundsException.
            String[] saltAndHash = entry.split(SEPARATOR);
            String salt = saltAndHash[0];
            String hash = saltAndHash[1];
            if (((UnifiedPinComponent) context).getKeyManager().verifyCredentials(passcode, salt, hash))
            {
                return true;
            }
        }
        return false;
    }

    public String toJsonString()
    {
        return new JSONArray(historyList).toString();
    }

    public PasscodeHistory toPasscodeHistory()
    {
        return new PasscodeHistory(historyList);
    }
}
