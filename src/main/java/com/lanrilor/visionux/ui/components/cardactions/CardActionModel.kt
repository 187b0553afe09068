package com.lanrilor.visionux.ui.components.cardactions

/**
 * A plain mutable holder. Nothing here ties the primary flag to the list position that
 * CardActionViewModel reads by ordinal.
 */
data class CardActionModel(

    // Represents the unique identifier
    var id: String,

    // Determines if the identifier represents the primary action
    var primary: Boolean,

    // The label to display on the button
    var label: String,

    // The label to display upon action completion in the button
    var completedLabel: String,

    // Indicates whether Multi-Factor Authentication (MFA) is required
    var mfaRequired: Boolean
)
