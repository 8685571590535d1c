package play.me.hihello.app.data.room.models

import androidx.annotation.NonNull
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * rowId 0 means Room assigns the key; urlId may repeat.
 */
@Entity(tableName = "urls")
data class RoomUrl(
    @PrimaryKey(autoGenerate = true)
    @NonNull
    val rowId: Int = 0,
    val urlId: String,
    var uri: String,
    var text: String,
    var label: String,
)
