/*
 * Requests a new scan job; only the identity id and storage URI are required.
 */
package play.me.hihello.app.data.models.api.cardscanjob

data class CreateCardScanJobRequest(
    val associated_identity_id: String,
    val storage_uri: String,
    val previous_job_id: String? = null,
    val private_note: String? = null
)
