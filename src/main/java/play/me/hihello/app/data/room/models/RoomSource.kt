package play.me.hihello.app.data.room.models

import androidx.annotation.NonNull
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * rowId 0 means Room assigns the key; sourceId may repeat.
 */
@Entity(tableName = "sources")
data class RoomSource(
    @PrimaryKey(autoGenerate = true)
    @NonNull
    val rowId: Int = 0,
    val sourceId: String,
    val source: Int
)
