/*
 * Models an account's card-scan status as a timestamp range, a job limit and a list of scan jobs.
 * Each job's type and state are plain Int codes taken from the companion constants.
 */
package play.me.hihello.app.data.models

import androidx.annotation.IntDef
import kotlin.annotation.AnnotationRetention
import kotlin.annotation.Retention

/**
 * Every field has a default, so a no-argument constructor exists.
 */
data class CardScanAccountStatus(val timestamp_range: Long = 0, val jobs: List<HiHelloCardScanJob> = listOf(), val limit: Int = 0) {
    /**
     * The annotation is kept only in source; flag = true lets lint accept job type values combined
     * with bitwise operators.
     */
    @Retention(AnnotationRetention.SOURCE)
    @IntDef(GOOGLE_VISION_SINGLE_IMAGE, HIHELLO_REVIEW_SINGLE_IMAGE, flag = true)
    annotation class JobTypes

    @Retention(AnnotationRetention.SOURCE)
    @IntDef(PROCESSING, COMPLETED, ERROR, NOT_SUBMITTED, flag = true)
    annotation class JobStateType

    /**
     * A job built from defaults is a review job in PROCESSING state with model_version 1.
     */
    data class HiHelloCardScanJob(val id: String = "", val account_id: String = "", @JobTypes val type: Int = HIHELLO_REVIEW_SINGLE_IMAGE,
                                  val contact_id: String? = null, val previous_job_id: String? = null, val next_job_id: String? = null,
                                  val model_version: Int = 1, val created_at: Long = 0, val submitted_at: Long? = 0, val completed_at: Long? = 0,
                                  @JobStateType val state: Int = PROCESSING, val metadata: CardScanJobMetadata = CardScanJobMetadata()) {
        /**
         * Metadata fields default to empty strings, not null.
         */
        data class CardScanJobMetadata(val associated_identity_id: String = "", val storage_uri: String = "")
    }

    companion object {
        //Job State
        const val PROCESSING = 0
        const val COMPLETED = 1
        /**
         * The state codes do not follow declaration order: ERROR is 3 and NOT_SUBMITTED is 2.
         */
        const val ERROR = 3
        const val NOT_SUBMITTED = 2

        //Job Type
        const val SCALE_AI_SINGLE_IMAGE = 0
        const val GOOGLE_VISION_SINGLE_IMAGE = 1
        const val HIHELLO_REVIEW_SINGLE_IMAGE = 2
    }
}
