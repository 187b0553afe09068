/*
 * Decides whether the passcode currently set, described by its PasscodeMetadata, still satisfies a
 * given PasscodePolicy; with no metadata it reports the passcode as valid and its mode as -1.
 */
package com.lanrilor.login.ui.passcode;

import com.lanrilor.login.PasscodePolicy;
import com.lanrilor.login.ui.jsonmodel.PasscodeMetadata;

public class PasscodeRules
{
    private PasscodeMetadata metadata;

    public PasscodeRules(final PasscodeMetadata metadata)
    {
        this.metadata = metadata;
    }

    public PasscodeMetadata getMetadata()
    {
        return metadata;
    }

    public int getPasscodeMode()
    {
        return metadata != null ? metadata.passcodeMode : -1;
    }

    public boolean isPasscodeValid(final PasscodePolicy policy)
    {
        boolean result = true;
        if (metadata != null)
        {
            int passHistMode = metadata.passcodeMode;
            boolean passAllowSimple = metadata.allowSimple;
            int passLength = metadata.length;
            long passSetDate = metadata.setTime;
            long passMaxAge = policy.getMaxPasscodeAge();
            int passComplexChars = metadata.complexCharsNumber;
            long timeSinceCreation = System.currentTimeMillis() - passSetDate;
            // Counts whole days only, at 86,400,000 ms per day, so a passcode set 36 hours ago
            // counts as 1 day.
            int daysSinceCreation = (int) (timeSinceCreation / (86400 * 1000));
            // Breaking any one rule fails the check. A max age of 0 or below turns the age rule
            // off, and with a max age of 1 the 36-hour example above fails.
            if ((passHistMode == 1 && policy.getPasscodeMode() != 1) ||
                    (passAllowSimple && !policy.isAllowSimple()) ||
                    (passLength < policy.getMinPasscodeLength()) ||
                    (passMaxAge > 0 && daysSinceCreation >= passMaxAge) ||
                    (passComplexChars < policy.getMinComplexChars()))
                result = false;
        }
        return result;
    }
}
