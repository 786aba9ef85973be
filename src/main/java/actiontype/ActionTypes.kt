/*
 * These are the action kinds that InAppDismisser tells apart by type.
 */
package actiontype

import action.Action

// Ends the in-app: its view is removed.
class FinishableAction : Action()

// Carries content, such as the chosen rating icon's.
class ContentAction(content: String) : Action() {
    /**
     * Read-only from outside; updateContent is the only way to replace it.
     */
    var content: String = content
        private set

    fun updateContent(content: String) {
        this.content = content
    }
}

// Runs its own list when a rating changes.
class RatingChangeAction(val actionList: List<Action>) : Action()
