/*
 * Four contact-list orders: by last or first name, or by recency either way.
 */
package play.me.hihello.app.data.models

enum class ContactListSortType {
    ALPHABETICAL_LASTNAME,
    ALPHABETICAL_FIRSTNAME,
    CHRONOLOGICAL_RECENT_FIRST,
    CHRONOLOGICAL_RECENT_LAST
}
