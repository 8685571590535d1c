/*
 * Share status codes as plain Int compile-time constants, not an enum.
 */
package play.me.hihello.app.data.models

import kotlin.annotation.AnnotationRetention
import kotlin.annotation.Retention

object ShareStatus {
    const val EXCHANGED: Int = 0
    const val IGNORED: Int = 1
    const val PENDING: Int = 2
    const val EXCHANGING: Int = 3

    @Retention(AnnotationRetention.SOURCE)
    annotation class Status
}
