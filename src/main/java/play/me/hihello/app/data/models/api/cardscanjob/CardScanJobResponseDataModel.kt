/*
 * Wraps one card scan job record in a single job field.
 */
package play.me.hihello.app.data.models.api.cardscanjob

data class CardScanJobResponseDataModel(
    val job: CardScanJob
) {
    /**
     * Every field is required except metadata, which falls back to an empty map when not given.
     */
    data class CardScanJob(
        val id: String,
        val account_id: String,
        val type: Int,
        val model_version: Int,
        val contact_id: String,
        val previous_job_id: String,
        val created_at: Long,
        val submitted_at: Long,
        val completed_at: Long,
        val state: Int,
        val metadata: Map<String, Any> = mapOf()
    )
}
