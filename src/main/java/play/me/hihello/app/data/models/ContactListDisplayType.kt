/*
 * Two layouts for showing the contact list: list or grid.
 */
package play.me.hihello.app.data.models

enum class ContactListDisplayType() {
    LIST,
    GRID
}
