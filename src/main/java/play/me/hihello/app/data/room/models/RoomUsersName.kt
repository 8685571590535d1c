/*
 * Holds nullable name parts; unlike the classes above, it carries no Entity annotation.
 */
package play.me.hihello.app.data.room.models

data class RoomUsersName(
    var given: String?,
    var middle: String?,
    var family: String?,
    var prefix: String?,
    var suffix: String?,
)
