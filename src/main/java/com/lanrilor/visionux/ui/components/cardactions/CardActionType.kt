package com.lanrilor.visionux.ui.components.cardactions

/**
 * Reordering these constants changes which entry of actionList each action reads, because lookup
 * is by ordinal.
 */
enum class CardActionType {
    // Fixed actions of this component; the ordinal is the index into the action list
    PRIMARY_ACTION,
    SECONDARY_ACTION,
    BOTTOM_SHEET
}
