/*
 * Carries a single required id string and no other fields.
 */
package play.me.hihello.app.data.models.api.identity

data class CopyCardRequest(val id: String)
