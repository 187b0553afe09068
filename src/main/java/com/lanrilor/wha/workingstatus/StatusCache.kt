package com.lanrilor.wha.workingstatus

/**
 * Defines an interface for accessing and managing the user's working status.
 */
interface StatusCache {

    /**
     * Retrieves the current working status.
     *
     * @return The stored working status, or null if there is none.
     */
    fun get(): WorkingStatus?

    /**
     * Saves the provided working status for the current user.
     *
     * @param status The new working status to save.
     */
    fun persist(status: WorkingStatus)

    /**
     * Clears the working status for the current user.
     *
     */
    fun clear()
}
