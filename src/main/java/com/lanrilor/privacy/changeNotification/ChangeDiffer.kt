package com.lanrilor.privacy.changeNotification

/**
 * Generates a list of added and removed
 * [MainItem] objects in the parameters
 * based on the key provided by [MainItem]
 */

class ChangeDiffer<T : MainItem> constructor(val request: Request<T>) {

    /**
     * Finds the change list of the new items from the old items.  If there are no changes, this will return null
     */
    val diff: ChangeList?
        get() {
            // With no old list, every new item counts as added; with no new list, every old item
            // counts as removed.
            val oldItems = request.oldItems ?: return ChangeList.create(request.newItems, null)
            val newItems = request.newItems ?: return ChangeList.create(null, request.oldItems)

            val oldKeys = oldItems.map { it.key }
            val newKeys = newItems.map { it.key }


            //added and removed of main objects
            val keysToAdd = newKeys.minus(oldKeys)
            val keysToRemove = oldKeys.minus(newKeys)

            val addedObjects = newItems.filter { keysToAdd.contains(it.key) }
            val removedObjects = oldItems.filter { keysToRemove.contains(it.key) }

            //items carry no sub items to compare
            if (newItems.lastOrNull()?.changes == null) {
                return ChangeList.create(addedObjects, removedObjects)
            }

            //items present in both lists

            val oldSet = oldItems.toMutableSet()
            val newSet = newItems.toMutableSet()

            oldSet.removeAll { o -> keysToRemove.contains(o.key) }
            newSet.removeAll { o -> keysToAdd.contains(o.key) }

            val matchedDiff = diffMatched(oldSet.toList(), newSet.toList())

            val newDiffAdded = addedObjects.plus(matchedDiff?.added ?: listOf())
            val newDiffRemoved = removedObjects.plus(matchedDiff?.removed ?: listOf())

            return ChangeList.create(newDiffAdded, newDiffRemoved)
        }


    private fun diffMatched(oldItems: List<MainItem>, newItems: List<MainItem>): ChangeList? {


        // Both sides are sorted by key so zip pairs equal keys position by position; after
        // removing added and removed keys both lists hold the same key set.
        val oldList = oldItems.let { list ->
            list.sortedBy {
                it.key
            }
        }

        val newList = newItems.let {
            it.sortedBy { it.key }
        }


        val toCompare = oldList.zip(newList).filter {
            it.first.key == it.second.key
        }

        val results = toCompare.map {
            val oldChanges = it.first.changes?.toSet() ?: setOf()
            val newChanges = it.second.changes?.toSet() ?: setOf()

            val itemAdded = newChanges.minus(oldChanges).toList()
            val itemsRemoved = oldChanges.minus(newChanges).toList()

            // This mutates the passed-in items: the old item receives the added sub-items and the
            // new item the removed ones, and an item with nothing in its delta is dropped.
            it.first.apply { changes = itemAdded }.takeIf { itemAdded.isNotEmpty() } to
                    it.second.apply { changes = itemsRemoved }.takeIf { itemsRemoved.isNotEmpty() }
        }


        val sorted = results.unzip()

        val added = sorted.first.filterNotNull().toList()
        val removed = sorted.second.filterNotNull().toList()

        return ChangeList.create(added, removed)
    }


    /**
     * Request for diff contains the items to compare
     */
    data class Request<T> (
        val oldItems: List<T>?,
        val newItems: List<T>?)
}
