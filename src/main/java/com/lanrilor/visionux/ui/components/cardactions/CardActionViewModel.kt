package com.lanrilor.visionux.ui.components.cardactions

import androidx.lifecycle.ViewModel

/***********************************************************
* CardActionViewModel class for managing data, business logic, and custom actions in a card action view.
***********************************************************/
class CardActionViewModel(
    var actionList: List<CardActionModel>,
    var onCardActionClick: (CardActionType) -> Unit) :
    ViewModel() {

    /**************************************************************************************
     * Function: [findAction] Finds the card action at the position of the provided action type.
     * @param actionNumber The type of card action.
     * @return CardActionModel if found
     */
    private fun findAction(actionNumber: CardActionType): CardActionModel? {
       // getOrNull gives null instead of throwing when the list is too short. For example, a
       // two-item list has no entry for BOTTOM_SHEET (ordinal 2).
       return actionList.getOrNull(actionNumber.ordinal)
    }

    /**************************************************************************************
     * Function: [getActionLabel] Retrieves the action label based on the provided action type.
     * @param actionNumber The type of card action.
     * @return The action label.
     */
    fun getActionLabel(actionNumber: CardActionType): String {
        // A missing action yields an empty label, so the button can still render without a crash.
        return findAction(actionNumber)?.label ?: ""
    }

    /**************************************************************************************
     * Function: [performAction] Performs the specified card action.
     * @param actionNumber The type of card action.
     */
    fun performAction(actionNumber: CardActionType) {
        // Invokes whatever callback is current. It does not check that actionList holds an entry
        // for this type.
        onCardActionClick(actionNumber)
    }

    /**************************************************************************************
     * Function: [updateActions] Updates the card actions and callback listener on card action view
     * @param actionList List of actions to be perform.
     * @param onCardActionClick Callback listener to perform actions.
     */
    fun updateActions(
        actionList: List<CardActionModel>,
        onCardActionClick: (CardActionType) -> Unit
    ) {
        // Both fields are replaced together, so later label lookups and clicks use the new list
        // and callback as a pair.
        this.actionList = actionList
        this.onCardActionClick = onCardActionClick
    }


}
