package play.me.hihello.app.data.room.models

import androidx.annotation.NonNull
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * rowId 0 tells Room to assign a new key on insert. phoneId is not unique here.
 */
@Entity(tableName = "phones")
data class RoomPhone(
    @PrimaryKey(autoGenerate = true)
    @NonNull
    val rowId: Int = 0,
    val phoneId: String,
    var e164: String,
    var display: String,
    var extension: String?,
    var label: String?,
)
