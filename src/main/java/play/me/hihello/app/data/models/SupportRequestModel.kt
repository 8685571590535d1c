/*
 * Bundles a support message with device and app details; subject defaults to empty.
 */
package play.me.hihello.app.data.models

data class SupportRequestModel(
    val supportType: Int,
    val os: String,
    val osVersion: String,
    val model: String,
    val country: String,
    val appVersion: String,
    val message: String,
    val subject: String = "",
)
