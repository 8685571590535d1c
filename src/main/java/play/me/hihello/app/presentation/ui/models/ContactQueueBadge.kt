/*
 * Badge state: a visibility value and the count to show.
 */
package play.me.hihello.app.presentation.ui.models

data class ContactQueueBadge(
    val visibility: Int,
    val count: Int
)
