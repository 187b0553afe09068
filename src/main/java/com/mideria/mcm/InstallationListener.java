package com.mideria.mcm;

/**
 * Hears when the screen that installs an identity finishes, with its result code.
 */
public interface InstallationListener {
    void installationActivityFinished(int resultCode);
}
