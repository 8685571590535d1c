package play.me.hihello.app.data.repository

import play.me.hihello.app.data.api.ApiService
import play.me.hihello.app.data.models.CardScanAccountStatus
import play.me.hihello.app.data.models.FirebaseCallResult
import play.me.hihello.app.data.models.api.FirebaseRequest
import play.me.hihello.app.data.models.api.cardscanjob.CardScanJobResponseDataModel
import play.me.hihello.app.data.models.api.cardscanjob.CreateCardScanJobRequest

/**
 * Card scans: FirebaseSuccess/FirebaseError. Scans left are the status's limit less its jobs made
 * within timestamp_range; a job asked for beyond that is FirebaseError(HttpException 429).
 */
class ScanRepository(private val api: ApiService) {

    suspend fun getStatus(): FirebaseCallResult<CardScanAccountStatus> = firebaseCall { api.getCardScanStatus(EMPTY).result }

    /** The new job; its contact_id names the contact that holds the scanned image. */
    suspend fun createJob(request: CreateCardScanJobRequest): FirebaseCallResult<CardScanJobResponseDataModel.CardScanJob> =
        firebaseCall { api.createCardScanJob(FirebaseRequest(request)).result.job }

    suspend fun requestMoreScans(): FirebaseCallResult<CardScanAccountStatus> = firebaseCall { api.requestMoreScans(EMPTY).result }
}
