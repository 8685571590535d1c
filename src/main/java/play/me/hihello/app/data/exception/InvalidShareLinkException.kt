/*
 * Exception type with no message or cause, for unusable share links.
 */
package play.me.hihello.app.data.exception

class InvalidShareLinkException: Exception() {
}
