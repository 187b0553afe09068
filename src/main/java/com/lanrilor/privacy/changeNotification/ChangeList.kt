package com.lanrilor.privacy.changeNotification

/**
 * Contains the change list which is the added delta
 * and removed delta between the older and newer items
 */
data class ChangeList(val added: List<MainItem>?, val removed: List<MainItem>?) {

    companion object {
        /**
         * Normalises empty lists to null and returns null when both sides are empty, so callers
         * can treat null as "no change", e.g. create(listOf(), null) gives null.
         */
        fun create(added: List<MainItem>?, removed: List<MainItem>?): ChangeList? {
            return if ((added == null || added.isEmpty()) && (removed == null || removed.isEmpty())) {
                null
            } else if (added == null || added.isEmpty()) {
                ChangeList(null, removed)
            } else if (removed == null || removed.isEmpty()) {
                ChangeList(added, null)
            } else {
                ChangeList(added, removed)
            }
        }
    }
}
