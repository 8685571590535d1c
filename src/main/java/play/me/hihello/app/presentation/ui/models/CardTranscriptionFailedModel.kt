/*
 * A deep-link outcome with no data, so one shared instance serves every use.
 */
package play.me.hihello.app.presentation.ui.models

object CardTranscriptionFailedModel : DeepLinkModel()
