package com.mideria;

/**
 * Handed to the host while it shows provisioning help; the host calls it when the user is done.
 */
public interface IReturnHelpDone {
    void helpDone();
}
