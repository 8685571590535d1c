/*
 * Declares a class with no properties or members, so every instance carries no data.
 */
package play.me.hihello.app.data.models.api

class EmptyResponse
