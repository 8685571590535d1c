package play.me.hihello.app.presentation.ui.scan.camera

import android.app.Activity
import android.content.Intent

object CameraIntentFactory {
    /** The camera screen; a rescan carries the job it redoes (an empty id is a new scan). */
    fun create(activity: Activity, previousJobId: String?): Intent = Intent(activity, CardScanActivity::class.java).apply {
        if (!previousJobId.isNullOrEmpty()) putExtra("ExtraPreviousJobId", previousJobId)
    }
}
