/*
 * Three comparison outcomes; only Changed carries a ChangeSet.
 */
package com.lanrilor.privacy.changeNotification

sealed class DiffResult {
    class Unchanged: DiffResult()
    class Empty: DiffResult()
    class Changed(val changes: ChangeSet): DiffResult()
}
