/*
 * Holds scan screen state: the available count as text, whether the card scan button is enabled, a
 * visibility value and one entry per scan job.
 */
package play.me.hihello.app.presentation.ui.models

import android.net.Uri
import androidx.annotation.DrawableRes

data class ScanModel(
        val availableCount: String,
        val enableCardScanButton: Boolean,
        val wantMoreVisibility: Int,
        val cardScanModels: List<CardScanModel>) {
    /**
     * The uri may be null, and textDrawable defaults to 0.
     */
    data class CardScanModel(
            val jobId: String,
            val uri: Uri?,
            val text: String,
            @DrawableRes val textDrawable: Int = 0)
}
