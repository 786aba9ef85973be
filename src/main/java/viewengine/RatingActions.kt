/*
 * Picks the first rating-change action from a widget's actions, or null.
 */
package viewengine

import action.Action
import actiontype.RatingChangeAction

fun getRatingChangeAction(actions: List<Action>?): RatingChangeAction? =
    actions?.filterIsInstance<RatingChangeAction>()?.firstOrNull()
