package com.lanrilor.sdk.profile;

import java.util.Map;
import java.util.Set;

/**
 * Callback that receives a loaded profile together with its settings.
 */
public interface ProfileCallback
{

    /**
     * @param profile the loaded profile
     * @param setting settings of the profile
     *
     */
    void onProfileLoaded(Profile profile, Map<String, Set<String>> setting);

}
