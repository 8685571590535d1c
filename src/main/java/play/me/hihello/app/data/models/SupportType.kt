/*
 * Maps each support category to three Android string resource IDs: an input hint, a screen title
 * and a message subject.
 */
package play.me.hihello.app.data.models

import play.me.hihello.app.R

enum class SupportType(val hint: Int, val title: Int, val subject: Int) {
    SUPPORT(
        R.string.support_support_hint,
        R.string.support_support_title,
        R.string.support_support_subject
    ),
    FEEDBACK(
        R.string.support_feedback_hint,
        R.string.support_feedback_title,
        R.string.support_feedback_subject
    );
}
