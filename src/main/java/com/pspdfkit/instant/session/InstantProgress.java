/*
 * Immutable snapshot of an integer progress and a completion flag. It has value-based equals,
 * hashCode and toString, so identical snapshots compare and hash alike.
 */
package com.pspdfkit.instant.session;

/**
 * Describes the current status of a progress operation.
 */
public final class InstantProgress {

    private final int currentProgress;
    private final boolean completed;

    /**
     * No range is enforced; any int passed in is stored as is.
     */
    public InstantProgress(int currentProgress, boolean completed) {
        this.currentProgress = currentProgress;
        this.completed = completed;
    }

    /**
     * @return Current progress for an Instant document.
     */
    public int getCurrentProgress() {
        return currentProgress;
    }

    /**
     * @return true if the operation is complete.
     */
    public boolean isCompleted() {
        return completed;
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof InstantProgress)) return false;

        InstantProgress that = (InstantProgress) o;
        // Equal only when both the progress number and the completed flag match.
        return currentProgress == that.currentProgress
                && completed == that.completed;
    }

    @Override
    public int hashCode() {
        // For example, progress 40 that is completed hashes to 31*40+1 = 1241, and the same
        // progress not completed hashes to 1240.
        int result = currentProgress;
        result = 31 * result + (completed ? 1 : 0);
        return result;
    }

    @Override
    public String toString() {
        return "InstantProgress{" +
                "currentProgress=" + currentProgress +
                ", isCompleted=" + completed +
                '}';
    }
}
