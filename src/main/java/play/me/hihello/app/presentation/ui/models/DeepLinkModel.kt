/*
 * Closed base type for deep-link outcomes, such as transcription success or failure.
 */
package play.me.hihello.app.presentation.ui.models

sealed class DeepLinkModel
